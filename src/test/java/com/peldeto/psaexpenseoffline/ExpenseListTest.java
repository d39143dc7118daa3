/*
 * Robolectric tests of ExpenseList (its sections, filter dropdown, long-press delete and undelete,
 * and batch assignment of expenses with no report) and of ExpenseReportList. Each test signs in
 * and syncs through home(), may add queued rows with local(), then opens the list. Rows are built
 * straight from the adapter, skipping the pull header at position 0. Results are checked on the
 * list's views, in the local tables and in the org from PsaOrg.get(). list() builds the options
 * menu once into the menu field, which later checks read after the list changes state.
 */
package com.peldeto.psaexpenseoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldeto.psaexpenseoffline.wrapper.Expense;
import com.sforce.soap.MobileExpenseOfflineAPI.ExpenseDetail;
import com.sforce.soap.MobileExpenseOfflineAPI.PsaOrg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/**
 * J8 expense list, J9 delete and undelete, J10 batch-assign, J11 report picker. The list is opened
 * from home's Expenses button after a sync of the stand-in org (Taxi Mar 05 and Airfare Mar 04 on
 * the Draft report 1, Business Meals in EUR on the Submitted report 2). List positions run one
 * ahead of the rows: RefreshListview's pull header is position 0.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpenseListTest extends PsaTestSupport {

	/**
	 * Both assigned rows must land on this report.
	 */
	private static final String DRAFT = "a0R000000000001";
	/**
	 * Filled once by list() and kept by the activity, so later title changes such as Add to Edit
	 * show in it without rebuilding.
	 */
	private RoboMenu menu;

	/**
	 * With one queued photo expense on the draft report and one queued with no report, the list
	 * shows To Synchronize, Error and Synchronized in that order, each header followed by its
	 * rows.
	 */
	@Test
	public void listShowsSectionsAndRowsAndOpensExpenses() {
		PSAExpenseHome home = home();
		ExpenseDetail photo = local("Hotel in Boston", DRAFT, true);
		local("Parking", null, false);
		ExpenseList list = list(home).get();

		assertEquals("To Synchronize", text(row(list, 1), R.id.list_item_section_text));
		assertEquals("Hotel in Boston", text(row(list, 2), R.id.expense_desc));
		assertEquals(R.drawable.sync, icon(row(list, 2), R.id.badge_img));
		assertEquals(R.drawable.receipt, icon(row(list, 2), R.id.receipt));
		assertEquals("Error", text(row(list, 3), R.id.list_item_section_text));
		assertEquals(R.drawable.warning, icon(row(list, 4), R.id.badge_img));
		assertEquals("Synchronized", text(row(list, 5), R.id.list_item_section_text));
		View taxi = row(list, 6);
		assertEquals("Mar 05, 2024", text(taxi, R.id.expense_date));
		assertEquals("Airport taxi to the client office", text(taxi, R.id.expense_desc));
		assertEquals("$", text(taxi, R.id.expense_currency_symbol));
		// Amounts split at the decimal point: 35.50 shows as "35" and ".50". The symbol follows
		// the currency: $ here, € for the EUR row.
		assertEquals("35", text(taxi, R.id.expense_amount));
		assertEquals(".50", text(taxi, R.id.expense_amount_decimal));
		assertEquals(R.drawable.expenses_taxi, icon(taxi, R.id.expense_type_img));
		// A synced expense with no receipt and nothing pending shows the blank drawable in both
		// icon slots.
		assertEquals(R.drawable.blank, icon(taxi, R.id.receipt));
		assertEquals(R.drawable.blank, icon(taxi, R.id.badge_img));
		assertEquals(R.drawable.expenses_airfare, icon(row(list, 7), R.id.expense_type_img));
		View meals = row(list, 8);
		assertEquals("€", text(meals, R.id.expense_currency_symbol));
		assertEquals("58", text(meals, R.id.expense_amount));
		assertEquals(".20", text(meals, R.id.expense_amount_decimal));

		// A synced row opens by server id with an empty external id; a queued row passes its
		// external id.
		tap(list, 6);
		Intent synced = shadowOf(list).getNextStartedActivity();
		assertEquals(ExpenseDetails.class.getName(), className(synced));
		assertEquals("a0E000000000002", synced.getStringExtra("expenseid"));
		assertEquals("", synced.getStringExtra("externalid"));
		tap(list, 2);
		assertEquals(photo.getExternalId(), shadowOf(list).getNextStartedActivity().getStringExtra("externalid"));
		// Item 0 is Add on the unfiltered list and starts a new expense.
		shadowOf(list).clickMenuItem(0);
		assertTrue(shadowOf(list).getNextStartedActivity().getBooleanExtra("isNew", false));
	}

	@Test
	public void pullToRefreshSyncs() {
		ExpenseList list = list(home()).get();
		PsaOrg.get().removeExpense("a0E000000000001");
		pull((ListView) list.findViewById(R.id.expenselistview));
		// The 1 is the pull header; the 3 are the Synchronized section and the two expenses left.
		assertEquals(1 + 3, rows(list).getCount());
		assertEquals("Team dinner", text(row(list, 3), R.id.expense_desc));
	}

	/**
	 * Filters show no section headers. Item 2 keeps rows with a photo and item 3 those without.
	 * Item 4 keeps the To Synchronize row, item 5 the Error row, and item 6 rows with no report.
	 * With no matching rows, item 6 leaves Add in place. Once Parking qualifies, it turns Add into
	 * Edit, and item 1 turns it back.
	 */
	@Test
	public void filtersShowJustTheirRows() {
		PSAExpenseHome home = home();
		local("Hotel in Boston", DRAFT, true);
		ExpenseList list = list(home).get();
		filter(list, 6);
		assertRows(list);
		assertEquals("Add", menu.getItem(0).getTitle());

		local("Parking", null, false);
		filter(list, 2);
		// The button takes the chosen filter's label, compared here after trim.
		assertEquals("Receipt", list.buttonShowDropDown.getText().toString().trim());
		assertRows(list, "Hotel in Boston");
		filter(list, 3);
		assertRows(list, "Parking", "Airport taxi to the client office", "Flight to Boston", "Team dinner");
		filter(list, 4);
		assertRows(list, "Hotel in Boston");
		filter(list, 5);
		assertRows(list, "Parking");
		filter(list, 6);
		assertRows(list, "Parking");
		assertEquals("Edit", menu.getItem(0).getTitle());
		filter(list, 1);
		assertEquals("Expenses", list.buttonShowDropDown.getText().toString().trim());
		assertRows(list, "To Synchronize", "Hotel in Boston", "Error", "Parking", "Synchronized",
				"Airport taxi to the client office", "Flight to Boston", "Team dinner");
		assertEquals("Add", menu.getItem(0).getTitle());
	}

	/**
	 * Online, a long press on a queued row warns of permanent deletion and removes the row
	 * locally. On a synced row it deletes from the org, then from the local table.
	 */
	@Test
	public void longPressOnlineDeletesOnTheServerThenLocally() {
		PSAExpenseHome home = home();
		ExpenseDetail local = local("Hotel in Boston", DRAFT, false);
		ExpenseList list = list(home).get();
		assertTrue(shadowOf(longPress(list, 2)).getMessage().toString().contains("permanently delete"));
		confirm();
		// A missing queued row comes back as an object with null fields, hence the null external
		// id check.
		assertNull(stored(null, local.getExternalId()).getExternalId());

		// With the queued row gone, position 2 now holds the taxi.
		longPress(list, 2);
		confirm();
		assertNull(PsaOrg.get().getExpense("a0E000000000002"));
		assertNull(saved("a0E000000000002").getExternalId());
		assertRows(list, "Synchronized", "Flight to Boston", "Team dinner");
	}

	/**
	 * An offline delete marks the synced row Modified and queues a Deleted copy, which moves it
	 * under To Synchronize with the deleted badge. A second long press offers Undelete, which
	 * restores Saved and drops the copy.
	 */
	@Test
	public void offlineDeleteQueuesADeletedCopyAndUndeleteRestoresIt() {
		PSAExpenseHome home = home();
		offline();
		ExpenseList list = list(home).get();
		assertTrue(shadowOf(longPress(list, 2)).getMessage().toString().startsWith("This will delete"));
		confirm();
		assertEquals("Modified", saved("a0E000000000002").getStatus());
		assertEquals("Deleted", stored("a0E000000000002", null).getStatus());
		assertEquals("To Synchronize", text(row(list, 1), R.id.list_item_section_text));
		assertEquals(R.drawable.deleted, icon(row(list, 2), R.id.badge_img));

		assertEquals("Undelete Expense", shadowOf(longPress(list, 2)).getTitle());
		confirm();
		assertEquals("Saved", saved("a0E000000000002").getStatus());
		assertNull(stored("a0E000000000002", null).getExternalId());
		assertRows(list, "Synchronized", "Airport taxi to the client office", "Flight to Boston", "Team dinner");
	}

	@Test
	public void anExpenseOnASubmittedReportOffersNoDelete() {
		ExpenseList list = list(home()).get();
		assertEquals("Team dinner", text(row(list, 4), R.id.expense_desc));
		// Team dinner is on the submitted report, so the press opens no dialog and longPress
		// returns null.
		assertNull(longPress(list, 4));
	}

	/**
	 * Filter 6 and menu item 0 start selection, rows 1 and 2 are picked, and Assign opens the
	 * report picker, whose real result is fed back. Both expenses must then be on the draft report
	 * in the org, the queue must be empty, and the list must be back to All with Add.
	 */
	@Test
	public void batchAssignSetsTheReportAndPushesOnline() {
		PSAExpenseHome home = home();
		local("Parking", null, false);
		local("Lunch", null, false);
		ActivityController<ExpenseList> controller = list(home);
		ExpenseList list = controller.get();
		filter(list, 6);
		shadowOf(list).clickMenuItem(0);
		tap(list, 1);
		tap(list, 2);
		assign(list);

		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(ExpenseReportList.class.getName(), className(pick));
		// The report list runs for real; position 1, its first report after the pull header, is
		// tapped to make the result.
		ExpenseReportList reports = Robolectric.buildActivity(ExpenseReportList.class, pick).setup().get();
		tap((ListView) reports.findViewById(R.id.expensereportlist), 1);
		// The list is stopped before the result arrives and restarted after it, the order Android
		// uses when a started activity returns.
		controller.pause().stop();
		shadowOf(list).receiveResult(pick, shadowOf(reports).getResultCode(), shadowOf(reports).getResultIntent());
		controller.restart().resume();
		idle();

		assertEquals("Expenses", list.buttonShowDropDown.getText().toString().trim());
		assertEquals("Add", menu.getItem(0).getTitle());
		assertEquals("Synchronized", text(row(list, 1), R.id.list_item_section_text));
		int onDraft = 0;
		for (ExpenseDetail e : PsaOrg.get().getExpenses()) {
			if (DRAFT.equals(e.getExpenseReport()) && ("Parking".equals(e.getDescription()) || "Lunch".equals(e.getDescription()))) {
				onDraft++;
			}
		}
		assertEquals(2, onDraft);
		PSADbHelper dbHelper = db();
		assertEquals(0, dbHelper.expenseCountInToSync());
		dbHelper.close();
	}

	/**
	 * Offline, assigning queues the row as ToSync with the report's id and account. Nothing new
	 * reaches the org, which keeps its three expenses.
	 */
	@Test
	public void batchAssignOfflineQueuesTheRows() {
		PSAExpenseHome home = home();
		ExpenseDetail parking = local("Parking", null, false);
		offline();
		ExpenseList list = list(home).get();
		filter(list, 6);
		shadowOf(list).clickMenuItem(0);
		tap(list, 1);
		assign(list);
		Intent report = new Intent().putExtra("report", "Acme Redesign - March").putExtra("reportid", DRAFT)
				.putExtra("account", "Acme Corporation").putExtra("projectId", "a0P000000000001");
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, report);

		Expense queued = stored(null, parking.getExternalId());
		assertEquals("ToSync", queued.getStatus());
		assertEquals(DRAFT, queued.getExprepId());
		assertEquals("Acme Corporation", queued.getAccount());
		assertEquals(3, PsaOrg.get().getExpenses().size());
	}

	/**
	 * Assign with nothing selected shows a No Expense Selected alert and starts no picker.
	 */
	@Test
	public void assignWithNothingSelectedSaysSo() {
		PSAExpenseHome home = home();
		local("Parking", null, false);
		ExpenseList list = list(home).get();
		filter(list, 6);
		shadowOf(list).clickMenuItem(0);
		assign(list);
		assertEquals("No Expense Selected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	/**
	 * A pull on the report list resyncs reports, so the draft's new status reaches the local
	 * table. A tap returns the report's name, account, id, billable flag and project id, then
	 * closes the screen.
	 */
	@Test
	public void reportListShowsLocalReportsAndReturnsTheTappedOne() {
		home();
		ExpenseReportList reports = Robolectric.buildActivity(ExpenseReportList.class).setup().get();
		ListView lv = (ListView) reports.findViewById(R.id.expensereportlist);
		PsaOrg.get().setReportStatus(DRAFT, "Submitted");
		pull(lv);
		PSADbHelper dbHelper = db();
		Cursor cur = dbHelper.getReportList();
		// Column 7 of the report cursor holds the status, and this check needs the draft report in
		// the first row.
		cur.moveToFirst();
		assertEquals("Submitted", cur.getString(7));
		cur.close();
		dbHelper.close();

		// The pull header plus two reports.
		assertEquals(1 + 2, lv.getCount());
		View globex = lv.getAdapter().getView(2, null, lv);
		assertEquals("Globex Rollout - February", text(globex, R.id.report_name));
		assertEquals("Globex ERP Rollout", text(globex, R.id.report_project));
		assertEquals("Globex ERP Rollout - Analyst", text(globex, R.id.report_assignment));
		tap(lv, 2);
		Intent result = shadowOf(reports).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(reports).getResultCode());
		assertEquals("Globex Rollout - February", result.getStringExtra("report"));
		assertEquals("Globex Inc.", result.getStringExtra("account"));
		assertEquals("a0R000000000002", result.getStringExtra("reportid"));
		// Defaulting to true means the check passes only if the extra is present and false.
		assertFalse(result.getBooleanExtra("isbillable", true));
		assertEquals("a0P000000000002", result.getStringExtra("projectId"));
		assertTrue(reports.isFinishing());
	}

	// ---- driving the screens ----

	/** Signs in and opens home online, which syncs the org into the local database. */
	private PSAExpenseHome home() {
		signIn();
		PSAExpenseHome home = Robolectric.buildActivity(PSAExpenseHome.class).setup().get();
		idle();
		return home;
	}

	/** Taps home's Expenses button and opens the list it starts; the menu is built after onResume. */
	private ActivityController<ExpenseList> list(PSAExpenseHome home) {
		ArrayList<View> found = new ArrayList<View>();
		home.getWindow().getDecorView().findViewsWithText(found, "Expenses", View.FIND_VIEWS_WITH_TEXT);
		// Takes the first view containing Expenses; the intent must not be in assign mode.
		found.get(0).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertFalse(intent.getBooleanExtra("isToAssign", true));
		ActivityController<ExpenseList> controller = Robolectric.buildActivity(ExpenseList.class, intent).setup();
		idle();
		menu = new RoboMenu(controller.get());
		controller.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return controller;
	}

	/** A queued expense with the empty report status that the expense screen stores for a new one. */
	private ExpenseDetail local(String description, String reportId, boolean photo) {
		// The detail from queue() is changed before insertion with true, which the tests then find
		// as a queued row.
		ExpenseDetail detail = queue(description, reportId);
		detail.setExpStatus("");
		detail.setIsPhotoAttached(photo);
		PSADbHelper dbHelper = db();
		dbHelper.insertExpense(detail, true);
		dbHelper.close();
		return detail;
	}

	/** Opens the filter button's dropdown and taps item n (1 All ... 6 No Expense Report). */
	private void filter(ExpenseList list, int n) {
		list.buttonShowDropDown.performClick();
		assertTrue(list.popupWindow.isShowing());
		// Dropdown item n sits at popup position n - 1, and the popup must close after the pick.
		tap((ListView) list.popupWindow.getContentView(), n - 1);
		assertFalse(list.popupWindow.isShowing());
	}

	/** Clicks the action mode's Assign item, as shown in the action bar. */
	private static void assign(ExpenseList list) {
		// idle first, so that the action mode started by the menu click has put Assign in the
		// action bar before it is searched.
		idle();
		ArrayList<View> found = new ArrayList<View>();
		list.getWindow().getDecorView().findViewsWithText(found, "Assign", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		idle();
	}

	/** Drags the list down 400 px (a 200 px pull header, past the threshold) and lets go. */
	private static void pull(ListView lv) {
		long t = SystemClock.uptimeMillis();
		// Every event keeps the same down time t, with event times 10 ms apart. The drag goes from
		// y 10 through 200 to 410.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 410, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 410, 0));
		idle();
	}

	private static ListView rows(ExpenseList list) {
		return (ListView) list.findViewById(R.id.expenselistview);
	}

	private static View row(ExpenseList list, int position) {
		ListView lv = rows(list);
		// Rows are built afresh from the adapter with no convert view, so each call shows the
		// current data.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static void tap(ExpenseList list, int position) {
		tap(rows(list), position);
	}

	private static void tap(ListView lv, int position) {
		// The click gets a freshly built row, its position and the adapter's item id; idle then
		// runs what the click posted.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getItemIdAtPosition(position));
		idle();
	}

	/** Long-presses a row; returns the dialog it opened, or null. */
	private static AlertDialog longPress(ExpenseList list, int position) {
		// Clearing earlier dialogs makes a press that opens none give null instead of a stale
		// dialog.
		ShadowAlertDialog.reset();
		ListView lv = rows(list);
		// The listener is called directly, with the position also passed as the id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(list, position), position, position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Descriptions, or section titles, of the list's rows in order. */
	private static void assertRows(ExpenseList list, String... expected) {
		ListView lv = rows(list);
		// One more than expected for the pull header, which is why rows are read from i + 1.
		assertEquals(expected.length + 1, lv.getCount());
		for (int i = 0; i < expected.length; i++) {
			View row = row(list, i + 1);
			// Section rows have no expense_desc view, so their title view is read instead.
			int id = row.findViewById(R.id.expense_desc) != null ? R.id.expense_desc : R.id.list_item_section_text;
			assertEquals(expected[i], text(row, id));
		}
	}

	private Expense saved(String id) {
		PSADbHelper dbHelper = db();
		Expense exp = dbHelper.getExpenseForId(id);
		dbHelper.close();
		return exp;
	}

	/**
	 * The arguments are server id then external id, the reverse of the helper's order.
	 */
	private Expense stored(String id, String externalId) {
		PSADbHelper dbHelper = db();
		Expense exp = dbHelper.getExpenseFromToSync(externalId, id);
		dbHelper.close();
		return exp;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int icon(View row, int id) {
		// Drawables are compared by the resource id the shadow recorded when they were created.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
