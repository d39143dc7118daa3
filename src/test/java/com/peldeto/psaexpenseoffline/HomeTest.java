/*
 * Robolectric tests of the home screen: the badge of unsynced expenses, the options-menu plug icon
 * following connectivity broadcasts, the sync that a reconnect triggers, logging out, and the
 * connectivity receiver's lifetime. Each test first seeds the database or sign-in state through
 * the PsaTestSupport helpers, then builds PSAExpenseHome and reads its views, menu, dialogs or
 * registered receivers. The options menu is filled by calling onCreatePanelMenu on a RoboMenu, so
 * item 0's icon and click can be checked directly.
 */
package com.peldeto.psaexpenseoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J4 home and J5 log out. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends PsaTestSupport {

	@Test
	public void badgeCountsUnsyncedExpenses() {
		// The counts below assume home starts with no active network, so the queued rows stay
		// local and unsynced.
		offline();
		for (int i = 0; i < 3; i++) {
			queue("ride " + i, "a0R000000000001");
		}
		ActivityController<PSAExpenseHome> controller = Robolectric.buildActivity(PSAExpenseHome.class).setup();
		TextView badge = (TextView) controller.get().findViewById(R.id.BadgeView);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
		// At a count of 3 the badge uses badge_one; at 10, below, it uses badge_two.
		assertEquals(R.drawable.badge_one, shadowOf(badge.getBackground()).getCreatedFromResId());
		for (int i = 3; i < 10; i++) {
			queue("ride " + i, "a0R000000000001");
		}
		// The seven rows queued after set-up are only shown after a pause and resume, which makes
		// home read the count again.
		controller.pause().resume();
		assertEquals("10", badge.getText().toString());
		assertEquals(R.drawable.badge_two, shadowOf(badge.getBackground()).getCreatedFromResId());
	}

	@Test
	public void plugFollowsConnectivityAndReconnectSyncs() {
		// A stored token lets the later reconnect sync; going offline afterwards makes home start
		// with the unplugged icon.
		signIn();
		offline();
		PSAExpenseHome home = Robolectric.buildActivity(PSAExpenseHome.class).setup().get();
		RoboMenu menu = new RoboMenu(home);
		home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertEquals(R.drawable.unplug, shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId());

		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The active network is set before the broadcast, so a receiver that asks
		// ConnectivityManager sees the same wifi as the extra.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		// Runs what the receiver posted to the main looper; AsyncTasks already run inline through
		// the executor set in freshApp.
		idle();
		assertEquals(R.drawable.plug, shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId());
		PSADbHelper dbHelper = db();
		// Reports in the database show that the reconnect ran a sync.
		assertTrue(dbHelper.getReportList().getCount() > 0);
		dbHelper.close();

		// The shadow's active network is left as wifi, so only the broadcast's extra says the link
		// is gone.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		idle();
		assertEquals(R.drawable.unplug, shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId());
	}

	@Test
	public void logoutDeletesTheDatabaseAndReturnsToSplash() {
		offline();
		queue("unsynced", "a0R000000000001");
		PSAExpenseHome home = Robolectric.buildActivity(PSAExpenseHome.class).setup().get();
		home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(home));
		// Menu item 0 opens a choice dialog whose item 0 leads to a confirmation that warns about
		// the unsynced row queued above.
		shadowOf(home).clickMenuItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("unsynchronized expense records"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(home.isFinishing());
		assertFalse(app.getDatabasePath("PSA.sqlite").exists());
		assertEquals(PSASplash.class.getName(), className(shadowOf(home).getNextStartedActivity()));
	}

	@Test
	public void leavingHomeUnregistersTheConnectivityReceiverOnce() {
		offline();
		Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		ActivityController<PSAExpenseHome> controller = Robolectric.buildActivity(PSAExpenseHome.class).setup();
		// While home lives, exactly one receiver answers CONNECTIVITY_ACTION.
		assertEquals(1, shadowOf(app).getReceiversForIntent(connectivity).size());
		controller.pause().stop().destroy();
		assertTrue(shadowOf(app).getReceiversForIntent(connectivity).isEmpty());

		// Second round: the logout path runs before destroy; on Android a second
		// unregisterReceiver of one receiver throws IllegalArgumentException, so reaching the
		// empty list shows the two paths do not both unregister.
		controller = Robolectric.buildActivity(PSAExpenseHome.class).setup();
		controller.get().startNewActivityAfterLogout();
		controller.pause().stop().destroy();
		assertTrue(shadowOf(app).getReceiversForIntent(connectivity).isEmpty());
	}
}
