/*
 * Robolectric tests that drive ExpenseDetails through its form and receipts tabs, both online and
 * after offline(). Each test starts with home(), which signs in and syncs the org into the local
 * database. The tests then check three things: the screen, the local tables (synced rows through
 * saved, queued rows through pending) and the org from PsaOrg.get(). Helpers find the two tab
 * fragments by tag and drive the options menu through item and select. pickReport answers the
 * report picker directly. idle runs posted work after each step so the next check sees its effect.
 */
package com.peldeto.psaexpenseoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/** J12 the expense screen and J13 its receipts tab. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseDetailsTest extends PsaTestSupport {

	/**
	 * pickReport answers with the Acme draft report for DRAFT and with the Globex report for any
	 * other id. An online save against SUBMITTED is refused by the org.
	 */
	static final String DRAFT = "a0R000000000001", SUBMITTED = "a0R000000000002";

	/**
	 * Offline, a new expense saved with a report is queued as ToSync. One saved with no report is
	 * also queued, but as Error with a message; reopening it shows the message, and cancel drops
	 * it from the queue.
	 */
	@Test
	public void newExpenseSavedOfflineIsQueuedAndWithoutAReportInError() {
		PSAExpenseHome home = home();
		offline();
		ExpenseDetails d = newExpense(home).get();
		View f = form(d);
		// A new expense has nothing pending, so its cancel control stays hidden.
		assertEquals(View.GONE, f.findViewById(R.id.cancelpending).getVisibility());
		pickReport(d, DRAFT);
		assertEquals("Acme Corporation", text(f, R.id.exp_acc_value));
		choose(f, R.id.exp_type_values, "Auto Mileage");
		assertEquals(View.GONE, f.findViewById(R.id.r1).getVisibility());
		assertEquals(View.VISIBLE, f.findViewById(R.id.r3).getVisibility());
		assertEquals(View.VISIBLE, f.findViewById(R.id.r4).getVisibility());
		choose(f, R.id.exp_unitofmeasure_values, "Kilometer");
		// The date field opens a DatePickerDialog. idle lets it show before it is fetched as the
		// latest dialog, and again after OK so the chosen date reaches the form.
		f.findViewById(R.id.exp_date_value).performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2026, Calendar.MARCH, 7);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		setText(f, R.id.exp_distance_value, "12");
		setText(f, R.id.exp_desc_value, "Client visit");
		// Saving offline closes the screen and leaves the row in the queue, keyed only by external
		// id because no server id exists yet.
		select(d, "Save Expense");
		assertTrue(d.isFinishing());
		Expense q = pending(d.externalId, null);
		assertEquals("ToSync", q.getStatus());
		assertEquals(DRAFT, q.getExprepId());
		// The stored forms differ from what was typed: the date becomes "2026-03-07" and the
		// distance 12 becomes "12.0". The billable flag comes from the draft report's answer.
		assertEquals("2026-03-07", q.getDate());
		assertEquals("12.0", q.getDistance());
		assertEquals("Kilometer", q.getRateunit());
		assertEquals("true", q.getIsBillable());
		assertEquals("Client visit", q.getDescription());

		// A second expense saved with no report still closes its screen.
		ExpenseDetails bare = newExpense(home).get();
		select(bare, "Save Expense");
		assertTrue(bare.isFinishing());
		q = pending(bare.externalId, null);
		assertEquals("Error", q.getStatus());
		assertEquals("Select an expense report.", q.getError());
		// Opened again from the list: the error shows, and cancel drops the unsynced expense.
		ExpenseDetails again = open("", bare.externalId).get();
		assertEquals("Select an expense report.", text(form(again), R.id.errormessage));
		cancelPending(again);
		// The lookup still returns an object after cancel, but with null fields, so the test
		// checks the status for null rather than the object.
		assertNull(pending(bare.externalId, null).getStatus());
	}

	/**
	 * Online, a save goes straight to the org and the local row reads Saved. When the org refuses
	 * a save on a submitted report, the screen is rebuilt with the org's error and the typed
	 * description kept.
	 */
	@Test
	public void onlineSaveLandsInTheOrgAndARefusedOneComesBackWithTheOrgsError() {
		PSAExpenseHome home = home();
		ExpenseDetails d = newExpense(home).get();
		pickReport(d, DRAFT);
		setText(form(d), R.id.exp_amount_value, "20");
		setText(form(d), R.id.exp_desc_value, "Client lunch");
		select(d, "Save Expense");
		assertTrue(d.isFinishing());
		ExpenseDetail inOrg = inOrg("Client lunch");
		assertEquals(DRAFT, inOrg.getExpenseReport());
		assertEquals(20.0, inOrg.getExpenseAmount(), 0);
		// The local synced row is found by the server id the org assigned.
		assertEquals("Saved", saved(inOrg.getExpenseId()).getStatus());

		ActivityController<ExpenseDetails> refused = newExpense(home);
		d = refused.get();
		pickReport(d, SUBMITTED);
		setText(form(d), R.id.exp_desc_value, "Late taxi");
		select(d, "Save Expense");
		// A refused save leaves a new activity instance in the controller, so the screen is
		// fetched again instead of reusing d.
		ExpenseDetails shown = refused.get();
		assertNotSame(d, shown);
		assertFalse(shown.isFinishing());
		View f = form(shown);
		assertTrue(text(f, R.id.errormessage).contains("Globex Rollout - February is submitted"));
		assertEquals("Late taxi", text(f, R.id.exp_desc_value));
		assertNull(inOrg("Late taxi"));
	}

	/**
	 * An offline edit of a synced expense marks the synced row Modified and queues a ToSync copy
	 * by server id. Cancel restores Saved, drops the copy and removes the receipt stored locally
	 * in between.
	 */
	@Test
	public void editingASyncedExpenseOfflineQueuesItAndCancelBringsBackTheSyncedOne() {
		home();
		offline();
		String id = "a0E000000000002";
		ExpenseDetails d = open(id, "").get();
		View f = form(d);
		assertEquals("EXP-0002", text(f, R.id.exp_num_value));
		assertEquals("Airport taxi to the client office", text(f, R.id.exp_desc_value));
		assertEquals("Mar 05 2024", text(f, R.id.exp_date_value));
		// A synced expense's report field is not clickable.
		assertFalse(f.findViewById(R.id.exp_rep_value).isClickable());
		assertEquals(View.GONE, f.findViewById(R.id.cancelpending).getVisibility());
		setText(f, R.id.exp_amount_value, "40");
		select(d, "Save Expense");
		assertTrue(d.isFinishing());
		assertEquals("Modified", saved(id).getStatus());
		Expense q = pending(null, id);
		assertEquals("ToSync", q.getStatus());
		assertEquals("40.0", q.getAmount());
		assertEquals("2024-03-05", q.getDate());

		PSADbHelper dbHelper = db();
		// A receipt is stored for the expense through the helper, so the cancel below can be seen
		// to remove it.
		dbHelper.insertAttachment(ReceiptsTest.receipt(id, 100, 100), true);
		dbHelper.close();
		ExpenseDetails again = open(id, "").get();
		// Reopening shows the queued amount, not the synced one.
		assertEquals("40.0", text(form(again), R.id.exp_amount_value));
		cancelPending(again);
		assertEquals("Saved", saved(id).getStatus());
		assertNull(pending(null, id).getStatus());
		dbHelper = db();
		assertTrue(dbHelper.getLocalAttachmentsForId(id).isEmpty());
		dbHelper.close();
	}

	/**
	 * An expense on a submitted report opens read-only: Save is disabled and does nothing, and no
	 * receipt can be captured. An expense deleted offline also gets a disabled Save.
	 */
	@Test
	public void anExpenseOnASubmittedReportOrDeletedIsReadOnly() {
		home();
		ExpenseDetails d = open("a0E000000000003", "").get();
		assertFalse(item(d, "Save Expense").isEnabled());
		assertFalse(form(d).findViewById(R.id.exp_type_values).isClickable());
		// The disabled item is still delivered to the activity, which must ignore it and stay
		// open.
		select(d, "Save Expense");
		assertFalse(d.isFinishing());
		tab(d, 1);
		assertFalse(item(d, "Capture Receipt").isEnabled());

		// Deleted offline as the list does: Modified, with a Deleted copy queued.
		offline();
		String id = "a0E000000000001";
		PSADbHelper dbHelper = db();
		dbHelper.updateExpenseStatus(id, "Modified");
		// ExpenseDetailWrap turns the synced row back into an ExpenseDetail. insertExpense then
		// queues it with true, as local() in ExpenseListTest queues its rows.
		dbHelper.insertExpense(ExpenseDetailWrap.getExpenseDetail(dbHelper.getExpenseForId(id)), true);
		dbHelper.updateSyncExpenseStatus(id, "Deleted");
		dbHelper.close();
		assertFalse(item(open(id, "").get(), "Save Expense").isEnabled());
	}

	/**
	 * Covers capture from the camera and from the gallery, opening a thumbnail in ViewGallery, and
	 * saving two receipts online. It then deletes one receipt online, where it leaves the org at
	 * once, and one offline, where it leaves at the next save and is forgotten locally at the next
	 * sync.
	 */
	@Test
	public void receiptsTabCapturesShowsOpensAndDeletesReceipts() throws Exception {
		PSAExpenseHome home = home();
		// Capture needs mounted external storage. In the Capture Receipt dialog, item 0 leads to
		// answerCamera and item 1 to answerPicker.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ExpenseDetails d = newExpense(home).get();
		tab(d, 1);
		select(d, "Capture Receipt");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ReceiptsTest.answerCamera(d, ReceiptsTest.picture(300, 400), 0);
		select(d, "Capture Receipt");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ReceiptsTest.answerPicker(d, ReceiptsTest.picture(200, 100), ExifInterface.ORIENTATION_ROTATE_90);
		GridView grid = grid(d);
		assertEquals(2, grid.getAdapter().getCount());

		ReceiptsTest.thumbnail(grid, 1).performClick();
		Intent view = shadowOf(d).getNextStartedActivity();
		assertEquals(ViewGallery.class.getName(), className(view));
		ViewGallery v = Robolectric.buildActivity(ViewGallery.class, view).setup().get();
		// The viewer shows the gallery picture 100 wide. That is the height of the 200 by 100
		// picture, whose EXIF tag turns it a quarter turn.
		assertEquals(100, ReceiptsTest.shown(v).getWidth());
		// Opened from the expense screen, the viewer has no Assign item.
		assertNull(item(v, "Assign"));

		tab(d, 0);
		pickReport(d, DRAFT);
		setText(form(d), R.id.exp_desc_value, "Two receipts");
		select(d, "Save Expense");
		assertTrue(d.isFinishing());
		String id = inOrg("Two receipts").getExpenseId();
		assertEquals(2, PsaOrg.get().getAttachments(id).size());

		ExpenseDetails again = open(id, "").get();
		tab(again, 1);
		grid = grid(again);
		// Online, the delete removes the receipt from the org and from the grid at once.
		deleteReceipt(grid, 0);
		assertEquals(1, PsaOrg.get().getAttachments(id).size());
		assertEquals(1, grid.getAdapter().getCount());
		offline();
		// Offline, the delete is only recorded locally as a deleted attachment for the expense.
		deleteReceipt(grid, 0);
		PSADbHelper dbHelper = db();
		assertEquals(1, dbHelper.getDeletedAttachmentForExp(id).length);
		dbHelper.close();
		View tabView = again.getSupportFragmentManager().findFragmentByTag(ExpenseDetails.TAG_RECEIPTS).getView();
		assertEquals(View.VISIBLE, tabView.findViewById(R.id.relativelayout1).getVisibility());
		// The receipt deleted offline leaves the org with the expense's next save.
		assertEquals(1, PsaOrg.get().getAttachments(id).size());
		// A connected Wi-Fi network is given to the connectivity shadow so that the next save
		// takes the online path.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
		tab(again, 0);
		select(again, "Save Expense");
		assertTrue(again.isFinishing());
		assertTrue(PsaOrg.get().getAttachments(id).isEmpty());
		// With no receipts left, the synced row's photo flag reads "false".
		assertEquals("false", saved(id).getIsPhoto());
		// The next sync reports the removal, so the device forgets the receipt.
		home();
		dbHelper = db();
		assertEquals(0, dbHelper.getDeletedAttachmentForExp(id).length);
		dbHelper.close();
	}

	/**
	 * A camera capture must reach the expense even when the screen is destroyed while the camera
	 * runs. The photo is written to the camera intent's EXTRA_OUTPUT path, and the screen is
	 * rebuilt from its saved Bundle before the result arrives.
	 */
	@Test
	public void aCameraReceiptReachesTheExpenseWhenItsScreenWasRecreatedMeanwhile() throws Exception {
		home();
		offline();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<ExpenseDetails> controller = open("a0E000000000002", "");
		tab(controller.get(), 1);
		select(controller.get(), "Capture Receipt");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		Bundle saved = new Bundle();
		// The Bundle filled here is the only state handed to the rebuilt screen.
		controller.pause().stop().saveInstanceState(saved).destroy();
		ReceiptsTest.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()),
				ReceiptsTest.picture(300, 400), 0);
		// The camera's result reaches a new screen, as after the process was ended meanwhile.
		controller = Robolectric.buildActivity(ExpenseDetails.class, controller.getIntent()).create(saved).start()
				.restoreInstanceState(saved).postCreate(saved);
		// The result is delivered after restoreInstanceState and postCreate but before resume, the
		// order Android uses for a recreated activity. Data is null, so the receipt can only be
		// found through the saved state and the written file.
		controller.get().onActivityResult(10, Activity.RESULT_OK, null);
		controller.resume().visible();
		tab(controller.get(), 1);
		assertEquals(1, grid(controller.get()).getAdapter().getCount());
	}

	/**
	 * Long-presses a thumbnail (which must be handled), confirms the dialog, then runs the posted
	 * work.
	 */
	static void deleteReceipt(GridView grid, int position) {
		assertTrue(ReceiptsTest.thumbnail(grid, position).performLongClick());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	// ---- driving the screens ----

	/** Signs in and opens home online, which syncs the org into the local database. */
	PSAExpenseHome home() {
		signIn();
		PSAExpenseHome home = Robolectric.buildActivity(PSAExpenseHome.class).setup().get();
		// Lets the sync started during setup finish before tests read the database.
		idle();
		return home;
	}

	/** Taps home's New button and opens the screen it starts. */
	static ActivityController<ExpenseDetails> newExpense(PSAExpenseHome home) {
		// press searches the whole window, action bar included, for a view whose text is exactly
		// New.
		press(home, "New");
		return Robolectric.buildActivity(ExpenseDetails.class, shadowOf(home).getNextStartedActivity()).setup();
	}

	/** Opens an expense with the extras a tap on the list's row gives. */
	ActivityController<ExpenseDetails> open(String expenseId, String externalId) {
		// An empty string, not null, marks the missing id. A synced expense passes its server id
		// and "" as external id, matching the intent the list sends.
		Intent intent = new Intent(app, ExpenseDetails.class).putExtra("expenseid", expenseId)
				.putExtra("externalid", externalId).putExtra("isNew", false).putExtra("isToAssign", false)
				.putExtra("backtolist", false).putExtra("isfromgallery", false);
		return Robolectric.buildActivity(ExpenseDetails.class, intent).setup();
	}

	/** Taps the report and answers as the report list does on a tap. */
	static void pickReport(ExpenseDetails d, String reportId) {
		// The report field starts ExpenseReportList for a result, which the test answers directly
		// instead of running that screen.
		form(d).findViewById(R.id.exp_rep_value).performClick();
		Intent pick = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals(ExpenseReportList.class.getName(), className(pick));
		// Any id other than DRAFT gets the Globex answer, which is not billable. The extras mirror
		// the report list's own result as ExpenseListTest reads it.
		boolean draft = DRAFT.equals(reportId);
		shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent()
				.putExtra("report", draft ? "Acme Redesign - March" : "Globex Rollout - February")
				.putExtra("account", draft ? "Acme Corporation" : "Globex Inc.").putExtra("reportid", reportId)
				.putExtra("isbillable", draft).putExtra("projectId", draft ? "a0P000000000001" : "a0P000000000002"));
	}

	/**
	 * Requires the cancel control to be visible, confirms its dialog, and expects the screen to
	 * close.
	 */
	static void cancelPending(ExpenseDetails d) {
		View cancel = form(d).findViewById(R.id.cancelpending);
		assertEquals(View.VISIBLE, cancel.getVisibility());
		cancel.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(d.isFinishing());
	}

	static void tab(ExpenseDetails d, int index) {
		// Tabs switch through the support action bar: the tests use 0 for the form and 1 for the
		// receipts grid.
		d.getSupportActionBar().selectTab(d.getSupportActionBar().getTabAt(index));
		idle();
	}

	static View form(ExpenseDetails d) {
		// Looked up by tag on every call, so it also works on the new instance after the screen is
		// rebuilt.
		return d.getSupportFragmentManager().findFragmentByTag(ExpenseDetails.TAG_DETAILS).getView();
	}

	static GridView grid(ExpenseDetails d) {
		View tab = d.getSupportFragmentManager().findFragmentByTag(ExpenseDetails.TAG_RECEIPTS).getView();
		return (GridView) tab.findViewById(R.id.GridView01);
	}

	/** Taps a picker field and the entry in the list dialog it opens. */
	static void choose(View form, int field, String entry) {
		form.findViewById(field).performClick();
		// Entries are matched by String.valueOf of each adapter item. After the click the field
		// must show the entry, and fail names an entry that is missing.
		ListView lv = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < lv.getCount(); i++) {
			if (entry.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
				lv.performItemClick(null, i, i);
				assertEquals(entry, text(form, field));
				return;
			}
		}
		fail(entry);
	}

	/** A button of the screen (or of its action bar) by its exact text. */
	static void press(Activity a, String label) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches any view that contains the label, ignoring case, so
		// contentEquals keeps only an exact match.
		a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
				v.performClick();
				idle();
				return;
			}
		}
		fail(label);
	}

	/** The options menu item with this title, as the action bar builds it; null when absent. */
	static MenuItem item(Activity a, String title) {
		// A fresh RoboMenu is filled through onCreatePanelMenu on each call. The result is null
		// when no item has the title.
		RoboMenu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	static void select(Activity a, String title) {
		// The item is sent even when disabled, which the read-only test relies on.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(a, title));
		idle();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void setText(View v, int id, String text) {
		((TextView) v.findViewById(id)).setText(text);
	}

	/** The synced row (Expense table). */
	Expense saved(String id) {
		PSADbHelper dbHelper = db();
		Expense exp = dbHelper.getExpenseForId(id);
		dbHelper.close();
		return exp;
	}

	/** The queued row (Sync table), by external id or by server id. */
	Expense pending(String externalId, String id) {
		PSADbHelper dbHelper = db();
		// The helper takes the external id first, then the server id; either may be null.
		Expense exp = dbHelper.getExpenseFromToSync(externalId, id);
		dbHelper.close();
		return exp;
	}

	/**
	 * Returns the first org expense whose description matches exactly, or null when none does,
	 * which the refused-save check relies on.
	 */
	static ExpenseDetail inOrg(String description) {
		for (ExpenseDetail e : PsaOrg.get().getExpenses()) {
			if (description.equals(e.getDescription())) {
				return e;
			}
		}
		return null;
	}
}
