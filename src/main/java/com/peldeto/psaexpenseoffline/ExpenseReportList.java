/*
 * Shows the expense reports stored on the device in a pull-to-refresh list and hands the tapped
 * report's details back to the calling activity as its result. Each onResume builds a fresh
 * rep_list through getReportsFromDB, wraps it in a new ExpenseReportAdapter and registers this
 * activity with appData as its current activity. Pulling the list starts a background sync only
 * when a network is connected, and recreate reloads the same list in place and ends the refresh
 * animation. When appData reports status 1, onResume also starts a sync or shows an offline alert,
 * then starts the sync timer.
 */
package com.peldeto.psaexpenseoffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuItem;
import com.peldeto.psaexpenseoffline.wrapper.Report;
import com.sforce.soap.MobileExpenseOfflineAPI.ExpenseReport;

import java.util.ArrayList;

public class ExpenseReportList extends SherlockActivity implements ActionBar.OnNavigationListener{
	ExpenseReport expenseAll[] = null;
	ExpenseReportAdapter exAdapter;
	/**
	 * Pull-to-refresh list whose isRefreshing flag tells recreate whether an animation must be
	 * ended.
	 */
	private RefreshListview lv;

	Intent returnIntent;
	ArrayList<Report> rep_list = null;
	public Dialog dialog;
	ActionMode mMode;
	/**
	 * Reloads data without rebuilding the activity: the existing list is cleared and refilled, so
	 * the adapter already attached sees the new rows through notifyDataSetChanged. The null check
	 * skips the reload if onResume has not yet created the adapter.
	 */
	@Override
	public void recreate() {
		if (exAdapter != null) {
			rep_list.clear();
			getReportsFromDB();
			exAdapter.notifyDataSetChanged();
		}
		
		if (lv.isRefreshing)
			lv.completeRefreshing();
		
	}

	protected ApplicationData appData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			setTheme(R.style.Theme_Sherlock_Light);
		else
			setTheme(R.style.Theme_PSATheme);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.reportlist);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		appData = (ApplicationData) getApplicationContext();
		lv = (RefreshListview) findViewById(R.id.expensereportlist);
		lv.setOnRefreshListener(new RefreshListview.OnRefreshListener(){

			@Override
			public void onRefresh(RefreshListview listView) {
				if (isNetworkAvailable()) {
					PSABackgroundSync sync = new PSABackgroundSync();
		    		// Marks the sync as started from this list before it is launched.
		    		sync.isFromList = true;
					sync.initiateSync(getApplicationContext(), null);
				}
			}
			
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String reportName = null, accountName = null, reportid = null,projectId=null;
				Boolean isbillable = null;
				// the list's first row is the pull-to-refresh header
				for (int i = 0; i < rep_list.size(); i++) {
					// Only the row at position - 1 matches; tapping the header at position 0
					// matches nothing, so every extra returned below is null.
					if (i == (position - 1) ) {
						reportName = rep_list.get(i).getName();
						accountName = rep_list.get(i).getAccount();
						reportid = rep_list.get(i).getId();
						// Boolean.valueOf(String) is true only for the text "true" in any case;
						// null or any other text gives false.
						isbillable = Boolean.valueOf(rep_list.get(i).getIsBillable());
						projectId = rep_list.get(i).getProjectId();
					}
				}
				returnIntent = new Intent();
				returnIntent.putExtra("report", reportName);
				returnIntent.putExtra("account", accountName);
				returnIntent.putExtra("reportid", reportid);
				returnIntent.putExtra("isbillable", isbillable);
				returnIntent.putExtra("projectId", projectId);
				// The selection is delivered as the activity result, so it reaches only a caller
				// that started this screen for a result.
				setResult(RESULT_OK, returnIntent);
				finish();

				

			}

		});


	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// A new list is made on every resume so rows are never appended twice to the previous
		// contents.
		if (rep_list != null)
		{
			rep_list.clear();
			rep_list = null;
		}
		rep_list = new ArrayList<Report>();
		getReportsFromDB();
		
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The adapter is bound to this exact list object; recreate relies on mutating it rather
		// than replacing it.
		exAdapter = new ExpenseReportAdapter(ExpenseReportList.this, rep_list,
				"reports");
		
		lv.setAdapter(exAdapter);
		
		appData.setCurrentActivity(this);
		int appStatus = appData.getAppStatus();
		// Status 1 is handled once: whether or not a network exists, the status is reset to 0 and
		// the timer started, so later resumes skip this block until something sets it to 1 again.
		if (1 == appStatus) {
			if (isNetworkAvailable()) {
				PSABackgroundSync sync = new PSABackgroundSync();
				sync.initiateSync(this,null);
			} else {
				AlertDialog.Builder ConnectivityError = new AlertDialog.Builder(this);
				ConnectivityError.setTitle("No Internet Connection Found.");
				ConnectivityError.setMessage("The Expenses App is in offline mode. Expenses will not be synchronized with PSA until an internet connection is available and the Expenses App is in online mode.")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				AlertDialog delalert = ConnectivityError.create();
				delalert.show();

			}
			appData.setAppStatus(0);
			TimerSync.startTimer(getApplicationContext());
		}

	}
	/**
	 * Shared by the pull-to-refresh handler and onResume to decide whether a sync may start.
	 */
	public boolean isNetworkAvailable(){
		ConnectivityManager connectivityManager 
		      = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		    // True only while the active network is connected.
		    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Navigation events are reported as not handled.
		return false;
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
    	// Both branches finish the activity; only the default branch also passes the item to the
    	// superclass and returns its answer.
    	switch (item.getItemId()) {
            case android.R.id.home:
                 finish();
                break;
            default:
            	finish();
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

	/**
	 * Appends one Report per cursor row to rep_list without clearing it, so callers must clear or
	 * replace the list first. Columns are read by index: 0 name, 1 id, 2 account, 3 project, 4
	 * project id, 5 assignment, 6 billable flag, 7 status. An empty cursor adds nothing, and the
	 * cursor and helper are still closed.
	 */
	public void getReportsFromDB()
	{
		PSADbHelper dbHelper = new PSADbHelper(this);

		dbHelper.open();
		Cursor cur = dbHelper.getReportList();
		if (cur.moveToFirst()) {
			do {
				Report rep = new Report();

				rep.setAccount(cur.getString(2));
				rep.setAssignment(cur.getString(5));
				rep.setId(cur.getString(1));
				rep.setIsBillable(cur.getString(6));
				rep.setName(cur.getString(0));
				rep.setProject(cur.getString(3));
				rep.setProjectId(cur.getString(4));
				rep.setStatus(cur.getString(7));
				rep_list.add(rep);
			} while (cur.moveToNext());

			// Logs each loaded report name for debugging.
			for (int i = 0; i < rep_list.size(); i++)
				Log.v("Expense List ===== ", "" + rep_list.get(i).getName());
		}
		cur.close();
		dbHelper.close();
	}
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// The sync timer is stopped only when checkAppStatus returns something other than this
		// app's package name.
		if(!appData.checkAppStatus().equalsIgnoreCase("com.peldeto.psaexpenseoffline"))
			TimerSync.stopTimer("ExpenseReportList");
	}

}
