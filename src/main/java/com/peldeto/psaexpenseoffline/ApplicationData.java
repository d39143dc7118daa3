/*
 * Keeps app-wide state on the Application object: the current activity, an expense and its ID,
 * synced attachments, and two integer status flags. Screens share data through plain setters and
 * getters, so readers see whatever was set last. checkAppStatus sets the app status from the front
 * task, and isNetworkAvailable reports connectivity.
 */
package com.peldeto.psaexpenseoffline;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.peldeto.psaexpenseoffline.wrapper.Attachment;
import com.peldeto.psaexpenseoffline.wrapper.Expense;

import java.util.List;

public class ApplicationData extends Application {

	public void setAttachments(List<Attachment> attachments) {
		this.syncedAttachments = attachments;
	}

	public List<Attachment> getAttachments() {
		return this.syncedAttachments;
	}

	public void setExpenseID(String expenseID){
		this.expenseID = expenseID;
	}
	public String getExpenseID(){
		return this.expenseID;
	}
	public  Activity getCurrentActivity(){
		return mCurrentActivity;

	}
	public  void setCurrentActivity(Activity currentActivity){
		this.mCurrentActivity = currentActivity;
	}
	
	public int getAppStatus(){
		return mAppStatus;
	}
	
	public void setAppStatus(int appStatus){
		this.mAppStatus = appStatus;
	}

	public int getSyncStatus(){
		return mSyncStatus;
	}
	
	public void setSyncStatus(int synStatus){
		this.mSyncStatus = synStatus;
	}

	public Expense getExpense(){
		return this.mExpense;
	}

	public void setExpense(Expense exp){
		this.mExpense = exp;
	}

	private String expenseID;
	private List<Attachment> syncedAttachments;
	/**
	 * Static, so these two flags belong to the class, not to an instance, and keep their values
	 * for the life of the process. Both start at 0.
	 */
	private static int mAppStatus = 0;
	private static int mSyncStatus = 0;
	private Activity mCurrentActivity;
	private Expense mExpense;
	
	public String checkAppStatus(){
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService (ACTIVITY_SERVICE);
		// Tasks come back most recent first, so element 0 is the task in front.
		List<ActivityManager.RunningTaskInfo> services = activityManager.getRunningTasks(Integer.MAX_VALUE);
		String top = null;
		// check for application is forground or not
		if(services.size() > 0) {
			ActivityManager.RunningTaskInfo info = services.get(0);
			// Status 0 means a package that starts with the app's own prefix is on top, and 1
			// means another app is. For example, with a launcher in front the status becomes 1 and
			// the launcher's package name is returned.
			if(info.topActivity.getPackageName().startsWith("com.peldeto.psaexpenseoffline")){
				setAppStatus(0);
				top = info.topActivity.getPackageName();
			} else {
				setAppStatus(1);
				top = info.topActivity.getPackageName();
			}
		}
		// Null when no task is reported. In that case the status keeps its previous value.
		return top;
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Only a connected active network counts as available.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
