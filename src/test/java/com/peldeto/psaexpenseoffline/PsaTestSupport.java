package com.peldeto.psaexpenseoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sforce.soap.MobileExpenseOfflineAPI.ExpenseDetail;
import com.sforce.soap.MobileExpenseOfflineAPI.PsaOrg;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Shared set-up of the app's tests: the reachability probe answered on this machine, a fresh org,
 * a fresh database and AsyncTasks that run as soon as they are started.
 */
public abstract class PsaTestSupport {

	private static HttpServer probe;
	protected ApplicationData app;

	@BeforeClass
	public static void startProbe() throws IOException {
		if (probe == null) {
			probe = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			probe.createContext("/", exchange -> {
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			});
			probe.start();
			System.setProperty("psa.reachability.url", "http://127.0.0.1:" + probe.getAddress().getPort() + "/");
		}
	}

	@Before
	public void freshApp() {
		app = (ApplicationData) RuntimeEnvironment.getApplication();
		app.setSyncStatus(0);
		app.setAppStatus(0);
		PsaOrg.reset();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, PSAExpenseHome.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	protected void offline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	protected PSADbHelper db() {
		PSADbHelper dbHelper = new PSADbHelper(app);
		dbHelper.open();
		return dbHelper;
	}

	/** Stores a login host and a refresh token as a sign-in would. */
	protected void signedIn(String token) {
		PSADbHelper dbHelper = db();
		dbHelper.insertUrl("login.salesforce.com");
		dbHelper.insertRefreshTocken(token, "https://login.salesforce.com");
		dbHelper.close();
	}

	/** Chooses the production host and signs in through the app's sign-in screen. */
	protected void signIn() {
		PSADbHelper dbHelper = db();
		if (dbHelper.getCountUrl() == 0) {
			dbHelper.insertUrl("login.salesforce.com");
		}
		dbHelper.close();
		Robolectric.buildActivity(SforceOAuthLogin.class).setup();
		shadowOf(app).getNextStartedActivity();
	}

	/** Queues an expense offline as the expense screen does, on the given report. */
	protected ExpenseDetail queue(String description, String reportId) {
		ExpenseDetail detail = new ExpenseDetail();
		detail.setExternalId(UUID.randomUUID().toString());
		GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		date.clear();
		date.set(2026, Calendar.DECEMBER, 1);
		detail.setExpenseDate(date);
		detail.setExpenseType("Taxi");
		detail.setExpenseAmount(12.5);
		detail.setCurrencyIsoCode("USD");
		detail.setDescription(description);
		detail.setExpenseReport(reportId);
		detail.setExpStatus("");
		PSADbHelper dbHelper = db();
		dbHelper.insertExpense(detail, true);
		dbHelper.close();
		return detail;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity that the app started, waiting up to five seconds for it. */
	protected Intent nextStarted() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			idle();
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(100);
		}
		return null;
	}

	protected static String className(Intent intent) {
		return intent.getComponent().getClassName();
	}
}
