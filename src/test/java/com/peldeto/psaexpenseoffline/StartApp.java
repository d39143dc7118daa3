/*
 * Walks the app's start-up as a user would and prints each screen reached, rather than asserting.
 * follow() builds the activity an intent names, lets the main looper run, prints its title, and
 * for home its buttons and synced counts, then takes the next started intent until none is left.
 * The first start has an empty database and passes through the preference screen, where a host is
 * chosen and Login ticked; the second start finds the stored token.
 */
package com.peldeto.psaexpenseoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, as the README says: launches PSASplash and follows the app's own
 * routing, printing each screen it reaches. Run on its own with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends PsaTestSupport {

	@Test
	public void start() throws Exception {
		System.out.println("== First start");
		PreferenceOptional prefs = (PreferenceOptional) follow(new Intent(app, PSASplash.class));
		System.out.println("   choosing Production and ticking Login");
		((ListPreference) prefs.getPreferenceScreen().findPreference("listPref")).setValue("1");
		idle();
		((CheckBoxPreference) prefs.getPreferenceScreen().findPreference("checkboxPref")).setChecked(true);
		idle();
		// The intent that the preference screen started after Login was ticked.
		follow(shadowOf(prefs).getNextStartedActivity());
		System.out.println("== Second start, with the stored token and a network");
		follow(new Intent(app, PSASplash.class));
	}

	/** Shows the screen for the intent and each screen it goes on to; returns the last one. */
	private Activity follow(Intent intent) throws Exception {
		Activity activity = null;
		while (intent != null) {
			// asSubclass throws ClassCastException if the intent names a class that is not an
			// Activity.
			Class<? extends Activity> screen = Class.forName(className(intent)).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(screen, intent).setup().get();
			idle();
			System.out.println("-> " + screen.getSimpleName() + describe(activity));
			// The splash's next intent is polled for up to five seconds; other screens are read
			// once, and the loop ends when a screen starts nothing.
			intent = activity instanceof PSASplash ? nextStarted() : shadowOf(app).getNextStartedActivity();
		}
		return activity;
	}

	private String describe(Activity activity) {
		StringBuilder text = new StringBuilder();
		// A screen without a title adds nothing here.
		if (activity.getTitle() != null) {
			text.append(" \"").append(activity.getTitle()).append("\"");
		}
		if (activity instanceof PSAExpenseHome) {
			buttons(activity.getWindow().getDecorView(), text);
			PSADbHelper dbHelper = db();
			// Counts the synced reports and the expenses stored with status "Saved".
			text.append(", synced: ").append(dbHelper.getReportList().getCount()).append(" reports, ")
					.append(dbHelper.getExpenseInfoList("Saved", 0).getCount()).append(" expenses");
			dbHelper.close();
		}
		return text.toString();
	}

	/**
	 * Depth-first walk that appends each button's label in child order; other leaf views add
	 * nothing.
	 */
	private static void buttons(View view, StringBuilder text) {
		if (view instanceof Button) {
			text.append(" [").append(((Button) view).getText()).append("]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				buttons(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
