/*
 * Exercises the app's sync in Robolectric by opening the home screen, pulling a list, calling
 * PSABackgroundSync directly or running TimerSync's task, and then reading the local SQLite
 * database and the latest dialog. The server side is the in-process PsaOrg, which tests change
 * before a sync: forgotten sessions, an unavailable service or removed expenses. Faults and
 * altered answers come from the Connection subclass, which sync() puts into the sync's sc field
 * before any queued task runs. Every test signs in first.
 */
package com.peldeto.psaexpenseoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import com.sforce.android.soap.partner.Salesforce;
import com.sforce.soap.MobileExpenseOfflineAPI.ExpenseDetail;
import com.sforce.soap.MobileExpenseOfflineAPI.PsaOrg;
import com.sforce.soap.MobileExpenseOfflineAPI.SoapConnection;
import com.sforce.soap.MobileExpenseOfflineAPI.SyncRequest;
import com.sforce.soap.MobileExpenseOfflineAPI.SyncResponse;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.UUID;

/** J6 sync (from home, the lists' pull to refresh and its error paths) and J7 timer sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends PsaTestSupport {

	/**
	 * Report ids for queued expenses; as the assertions below show, the org accepts expenses under
	 * the first and refuses them under the second because that report is submitted.
	 */
	private static final String DRAFT = "a0R000000000001";
	private static final String SUBMITTED = "a0R000000000002";

	/**
	 * setup() takes the activity through create, start and resume, then idle() lets work posted by
	 * the screen run before the caller asserts.
	 */
	private static void openHome() {
		Robolectric.buildActivity(PSAExpenseHome.class).setup();
		idle();
	}

	/**
	 * A fresh helper is opened for each query, and both cursor and helper are closed, so no
	 * database handle stays open between syncs.
	 */
	private int count(String query) {
		PSADbHelper dbHelper = db();
		Cursor cur = dbHelper.getReadableDatabase().rawQuery(query, null);
		int n = cur.getCount();
		cur.close();
		dbHelper.close();
		return n;
	}

	/**
	 * Gives the first row's columns as strings, or null when the query matches nothing, so callers
	 * that index [0] expect at least one row.
	 */
	private String[] row(String query) {
		PSADbHelper dbHelper = db();
		Cursor cur = dbHelper.getReadableDatabase().rawQuery(query, null);
		String[] values = null;
		if (cur.moveToFirst()) {
			values = new String[cur.getColumnCount()];
			for (int i = 0; i < values.length; i++) {
				values[i] = cur.getString(i);
			}
		}
		cur.close();
		dbHelper.close();
		return values;
	}

	/**
	 * Null when no alert has been shown yet, which syncsBeforeAnyScreenEndWithoutADialog relies
	 * on.
	 */
	private static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void homeOpenFillsTheLocalDatabase() {
		signIn();
		TimeZone zone = TimeZone.getDefault();
		// West of GMT, where a GMT day formatted in local time would be the day before.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			openHome();
		} finally {
			// Restored in finally so the New York zone cannot leak into other tests even if setup
			// throws.
			TimeZone.setDefault(zone);
		}
		// The progress dialog stays the latest dialog after it is dismissed, so its final progress
		// of 100 and hidden state can be checked.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Synchronizing...", shadowOf(progress).getMessage().toString());
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		assertEquals(2, count("select * from Report"));
		assertEquals(2, count("select * from ExpenseLimitType"));
		assertEquals(8, count("select * from Type"));
		assertEquals(2, count("select * from Rateunit"));
		assertEquals(3, count("select * from Currency"));
		assertEquals(3, count("select * from Expense where Status = 'Saved'"));
		// The stored date must be the GMT day of the org's expense, not the local day before it.
		assertEquals("2024-03-04", row("select Date from Expense where Id = 'a0E000000000001'")[0]);
		assertNotNull(row("select LastSyncTime from SyncTime")[0]);
	}

	@Test
	public void queuedExpensesArePushedAndRefusedOnesStayInError() {
		signIn();
		ExpenseDetail taxi = queue("taxi to the client", DRAFT);
		ExpenseDetail late = queue("late claim", SUBMITTED);
		openHome();

		String[] saved = row("select Id, Number, Status from Expense where Externalid = '" + taxi.getExternalId() + "'");
		assertEquals("Saved", saved[2]);
		assertEquals(saved[1], PsaOrg.get().getExpense(saved[0]).getExpenseNumber());
		// Only the refused expense is left in Sync; the accepted one was removed from it once it
		// was pushed.
		assertEquals(1, count("select * from Sync"));

		String[] refused = row("select Iserror, Error, Status from Sync where Externalid = '" + late.getExternalId() + "'");
		assertEquals("true", refused[0]);
		assertEquals("The expense report Globex Rollout - February is submitted, so its expenses cannot be changed.", refused[1]);
		assertEquals("Error", refused[2]);
	}

	@Test
	public void invalidSessionSignsInAgainSilently() {
		signIn();
		String session = Salesforce.getMeMySessionId();
		String token = row("select refreshTocken from table_credential")[0];
		// Makes the current session invalid in the org, so the home sync has to sign in again with
		// the stored refresh token.
		PsaOrg.get().forgetSessions();
		openHome();
		AlertDialog dialog = latestAlert();
		assertTrue(dialog instanceof ProgressDialog && !dialog.isShowing());
		assertNotEquals(session, Salesforce.getMeMySessionId());
		assertEquals(1, count("select * from table_credential"));
		// Signing in again gives a new session but keeps a single credential row with the same
		// refresh token.
		assertEquals(token, row("select refreshTocken from table_credential")[0]);

		// A later sync with no screen must work with the new session.
		new PSABackgroundSync().initiateSync(app, null);
		idle();
		assertEquals(2, count("select * from Report"));
	}

	@Test
	public void missingServiceShowsTheIncompatibleVersionDialog() {
		signIn();
		PsaOrg.get().setServiceAvailable(false);
		openHome();
		assertEquals("Incompatible Version of PSA", shadowOf(latestAlert()).getTitle().toString());
	}

	@Test
	public void unreachableProbeShowsTheErrorDialog() throws Exception {
		signIn();
		String probe = System.getProperty("psa.reachability.url");
		int closedPort;
		// Port 0 asks for a free port; the socket is closed before use, so nothing listens there
		// and the reachability probe fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("psa.reachability.url", "http://127.0.0.1:" + closedPort + "/");
		try {
			openHome();
		} finally {
			System.setProperty("psa.reachability.url", probe);
		}
		assertEquals("No internet connection available. Try again later.", shadowOf(latestAlert()).getMessage().toString());
		// A failed probe stops the sync before anything is pulled.
		assertEquals(0, count("select * from Report"));
	}

	@Test
	public void pullToRefreshOnTheListsSyncs() {
		signIn();
		ExpenseReportList reports = Robolectric.buildActivity(ExpenseReportList.class).setup().get();
		RefreshListview reportList = (RefreshListview) reports.findViewById(R.id.expensereportlist);
		// The report list is empty until the pull starts a sync.
		assertEquals(0, reports.exAdapter.getCount());
		pull(reportList);
		assertEquals(2, reports.exAdapter.getCount());

		// The expense is deleted on the org side, so the next pull must remove the local row and
		// one list row.
		PsaOrg.get().removeExpense("a0E000000000002");
		ExpenseList list = Robolectric.buildActivity(ExpenseList.class, new Intent().putExtra("isToAssign", false)).setup().get();
		RefreshListview expenseList = (RefreshListview) list.findViewById(R.id.expenselistview);
		int rows = expenseList.getAdapter().getCount();
		pull(expenseList);
		assertEquals(rows - 1, expenseList.getAdapter().getCount());
		assertEquals(0, count("select * from Expense where Id = 'a0E000000000002'"));
	}

	/** The org's connection, with the faults or answers that a test sets. */
	private static class Connection extends SoapConnection {
		/**
		 * When set, SyncAllData throws it before calling the org.
		 */
		ConnectionException pullFault;
		/**
		 * When set, saveExpenses throws it before the org sees the request.
		 */
		ConnectionException pushFault;
		/**
		 * When true, every expense in the org's save answer has its amount cleared before the sync
		 * sees it.
		 */
		boolean noAmounts;

		/**
		 * Sends the current session, so calls passed to the superclass reach the org as the
		 * signed-in user.
		 */
		Connection() throws ConnectionException {
			super(new ConnectorConfig());
			setSessionHeader(Salesforce.getMeMySessionId());
		}

		@Override
		public SyncResponse[] SyncAllData(SyncRequest request) throws ConnectionException {
			if (pullFault != null)
				throw pullFault;
			return super.SyncAllData(request);
		}

		@Override
		public SyncResponse saveExpenses(SyncRequest request) throws ConnectionException {
			if (pushFault != null)
				throw pushFault;
			SyncResponse response = super.saveExpenses(request);
			for (ExpenseDetail e : response.getExpense())
				if (noAmounts)
					e.setExpenseAmount(null);
			return response;
		}
	}

	/** Runs a sync over the given connection, one task at a time. */
	private void sync(PSABackgroundSync sync, Activity activity, SoapConnection connection) {
		// AsyncTask work is queued here, not run, so initiateSync returns before any task has used
		// its connection.
		List<Runnable> tasks = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		sync.initiateSync(app, activity);
		// Swapped in after initiateSync and before the first queued task, so every call of this
		// sync goes through the given connection.
		sync.sc = connection;
		// A task may queue more tasks; each runs in order, with idle() between them so results
		// posted to the main looper are handled first.
		while (!tasks.isEmpty()) {
			tasks.remove(0).run();
			idle();
		}
		// Goes back to running tasks inline, which the direct initiateSync plus idle calls in the
		// same tests rely on.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void syncsBeforeAnyScreenEndWithoutADialog() throws Exception {
		// As a timer or reconnect sync while no screen of the app has been shown.
		signIn();
		new PSABackgroundSync().initiateSync(app, null);
		idle();
		assertEquals(2, count("select * from Report"));

		Connection connection = new Connection();
		// A failing push must still set the sync status back to 0.
		connection.pushFault = new ConnectionException("Read timed out");
		sync(new PSABackgroundSync(), null, connection);
		assertEquals(0, app.getSyncStatus());

		// With the device offline and no screen, the sync ends at status 0 and shows no alert.
		offline();
		new PSABackgroundSync().initiateSync(app, null);
		idle();
		assertEquals(0, app.getSyncStatus());
		assertNull(latestAlert());
	}

	@Test
	public void aFaultWithoutAMessageIsShown() throws Exception {
		signIn();
		openHome();
		Connection connection = new Connection();
		// Has no message; the dialog text is the class name, which is what Throwable.toString
		// gives when the message is null.
		connection.pullFault = new ConnectionException();
		sync(new PSABackgroundSync(), null, connection);
		AlertDialog pulled = latestAlert();
		assertEquals("com.sforce.ws.ConnectionException", shadowOf(pulled).getMessage().toString());

		connection.pullFault = null;
		connection.pushFault = new ConnectionException();
		sync(new PSABackgroundSync(), null, connection);
		// The push failure shows a new dialog rather than reusing the pull failure's.
		assertNotSame(pulled, latestAlert());
		assertEquals("com.sforce.ws.ConnectionException", shadowOf(latestAlert()).getMessage().toString());
	}

	@Test
	public void errorDialogsOfAListsSyncAreAnswered() throws Exception {
		signIn();
		openHome();
		ExpenseList list = Robolectric.buildActivity(ExpenseList.class, new Intent().putExtra("isToAssign", false)).setup().get();
		Connection connection = new Connection();
		connection.pushFault = new ConnectionException("pse.PSAException: No Resource record found for your Salesforce user. (pse)");
		sync(new PSABackgroundSync(), null, connection);
		// OK on the fault dialog must close it.
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(latestAlert().isShowing());

		PsaOrg.get().setServiceAvailable(false);
		pull((RefreshListview) list.findViewById(R.id.expenselistview));
		// OK on the incompatible-version dialog deletes the database, finishes the list and starts
		// a view intent.
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(app.getDatabasePath("PSA.sqlite").exists());
		assertTrue(list.isFinishing());
		assertEquals(Intent.ACTION_VIEW, shadowOf(list).getNextStartedActivity().getAction());
	}

	@Test
	public void aRefusedExpenseOnScreenWithNoAmountKeepsItsError() throws Exception {
		signIn();
		PSAExpenseHome home = Robolectric.buildActivity(PSAExpenseHome.class).setup().get();
		idle();
		ExpenseDetail detail = new ExpenseDetail();
		detail.setExternalId(UUID.randomUUID().toString());
		detail.setExpenseDate(new GregorianCalendar());
		detail.setExpenseType("Taxi");
		detail.setExpenseReport(SUBMITTED);
		PSABackgroundSync save = new PSABackgroundSync();
		// Runs the sync as a save from the expense screen, with this detail as the expense being
		// saved.
		save.isFromSave = true;
		save.expenseDetail = detail;
		Connection connection = new Connection();
		// The org's answer carries no amount, yet the refusal message must still reach the app's
		// current expense.
		connection.noAmounts = true;
		sync(save, home, connection);
		assertEquals("The expense report Globex Rollout - February is submitted, so its expenses cannot be changed.",
				app.getExpense().getError());
	}

	private static void pull(RefreshListview listView) {
		// The listener is private, so it is read by reflection and called directly, as a pull
		// gesture would call it; idle() then lets the resulting sync finish.
		RefreshListview.OnRefreshListener listener = ReflectionHelpers.getField(listView, "mListener");
		listener.onRefresh(listView);
		idle();
	}

	@Test
	public void timerTaskSyncsAndARestartReplacesTheTimer() throws Exception {
		signIn();
		openHome();
		PsaOrg.get().removeExpense("a0E000000000002");
		// The timer from the home sync, read before the restart replaces it.
		Timer first = ReflectionHelpers.getStaticField(TimerSync.class, "scheduleSyncTimer");
		TimerSync.startTimer(app);
		TimerSync.stopTimer("SyncTest");
		// java.util.Timer throws IllegalStateException on schedule once cancelled, so this proves
		// that startTimer cancelled the old timer.
		assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
			public void run() {
			}
		}, 1));

		// The task that the timer fires every 15 minutes, run on a thread of its own as the timer would.
		Thread tick = new Thread((Runnable) ReflectionHelpers.callConstructor(Class.forName(TimerSync.class.getName() + "$1")));
		tick.start();
		tick.join();
		idle();
		// The tick's sync must have removed the expense that was deleted on the org side.
		assertEquals(0, count("select * from Expense where Id = 'a0E000000000002'"));
	}
}
