package com.peldeto.psaexpenseoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a background sync every 15 minutes while a network is available. The timer and context are
 * static, so all callers share them.
 */
public class TimerSync {
	private static Timer scheduleSyncTimer;
	public static Context context;
	/**
	 * 15 * 60 * 1000 = 900000 ms, used as both the first delay and the repeat period.
	 */
	private static final long syncIntervals = 15*60*1000; //15 Minutes

	static public void startTimer(Context contextMine) {
		context = contextMine;
		stopTimer("TimerSync");
		scheduleSyncTimer = new Timer(); // Instantiate Timer Object
		// Start running the task on (syncIntervals) minutes
		scheduleSyncTimer.schedule(new TimerTask() {
			// The first run comes one full interval after start. Ticks with no network are
			// skipped, not queued.
			public void run() {
				if(isNetworkAvailable()){
					Log.v("psa", "--------------- INSIDE TIMER CLASS And Executing BackGroundSync For 15 MINUTES -------------");
					PSABackgroundSync psaSync = new PSABackgroundSync();
					psaSync.isFromTimer = true;
					psaSync.initiateSync(context, null);
				}
			}
		}, syncIntervals, syncIntervals);
	}

	static public void stopTimer(String className) {
		if(scheduleSyncTimer != null){
			// A cancelled Timer cannot be scheduled again, so startTimer builds a new one each
			// time.
			scheduleSyncTimer.cancel();
		}
	}

	/**
	 * Needs context set by startTimer first. Any connected active network counts, whether or not it reaches
	 * the internet.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		if(activeNetworkInfo != null && activeNetworkInfo.isConnected()) { // connected to the internet
			return true;
		}
		return false;
	}
}
