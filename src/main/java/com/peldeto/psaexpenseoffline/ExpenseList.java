/*
 * Shows the locally stored expenses in a pull-to-refresh list and lets the user open, delete,
 * undelete or attach a gallery receipt to them, or assign several to an expense report at once.
 * onResume opens the database helper, fills listViewArray through getExpenseFromDB with status and
 * filter pairs, and wraps it in an ExpenseListAdapter. The dropdown listener and recreate() later
 * clear and refill that same list and notify the adapter. Click handlers store the chosen
 * expense's ids in fields, and the confirmation dialogs and the two AsyncTasks read them.
 * isEditing and isBatchAssign decide which menu item appears and what a tap does.
 */
package com.peldeto.psaexpenseoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.peldeto.psaexpenseoffline.wrapper.Attachment;
import com.peldeto.psaexpenseoffline.wrapper.Expense;
import com.sforce.android.soap.partner.Salesforce;
import com.sforce.soap.MobileExpenseOfflineAPI.ExpAttach;
import com.sforce.soap.MobileExpenseOfflineAPI.ExpenseAttachment;
import com.sforce.soap.MobileExpenseOfflineAPI.SoapConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExpenseList extends SherlockActivity {
	/**
	 * Pull-to-refresh list; recreate() ends its refreshing state once the rows are rebuilt.
	 */
	private RefreshListview lv;
	/**
	 * Shared helper that is opened and closed around each use; onResume closes it at the end, so
	 * dialog handlers and onPostExecute reopen it before touching the database.
	 */
	public PSADbHelper dbHelper;
	public ProgressDialog dialog;
	int selected = 0;
	int mPrevTotalItemCount = 0;
	Boolean isLoading = false;
	// Dropdown
	PopupWindow popupWindow;
	Button buttonShowDropDown;
	private View dropDownView;
	ArrayList<Expense> expenseList;
	/**
	 * False until a dropdown entry is chosen; while true, onResume and recreate() rebuild the list
	 * for filterMenuSelectedID instead of the default three sections.
	 */
	Boolean isFromFilter = false;
	// selection from menu
	public int filterMenuSelectedID;
	// List items
	ArrayList<ListViewHeader> listViewArray;
	ExpenseListAdapter exAdapter;
	/**
	 * Gallery attachment loaded when Assign is tapped; AssignAttachment reads it from its
	 * background thread.
	 */
	Attachment AssignAttach;
	Boolean isAssign;
	byte[] assignImage;
	/**
	 * expenseId is the server id and is null for rows that were never synchronized; externalId is
	 * the local id. Taps and long presses set these, the dialogs and tasks read them, and error
	 * holds the text that the tasks show in their failure alerts.
	 */
	String imageName, externalId, expenseId, expenseStatus, AttachExtId, error;
	ActionMode mMode;
	// batch association
	protected static final int REPORTSELECTEDFOR_BATCH_ASSOCIATION = 0;
	/**
	 * With isBatchAssign set, a tap toggles a row's selection instead of opening it. isEditing
	 * makes the menu offer Edit instead of Add while rows exist.
	 */
	boolean isBatchAssign = false, isEditing = false;
	private Menu menuInstance;
	/**
	 * External ids of the rows selected in batch mode; they are kept after the action mode ends so
	 * onActivityResult can write the chosen report into each one.
	 */
	List<String> selectedIDSForBatchAssociation = new ArrayList<String>();
	/**
	 * Row views painted as selected on newer platforms; onDestroyActionMode repaints them white
	 * and clears this list.
	 */
	List<View> selectedIDSForBatchAssociationView = new ArrayList<View>();

	protected ApplicationData appData;

	/**
	 * Reloads listViewArray from the database for the current filter after a delete, undelete or
	 * sync. Every branch except filter 6 also leaves edit and batch mode. For example, with filter
	 * 4 only "ToSync" rows are read with filterindex 4, so no section headers are added.
	 */
	public void recreate() {
		listViewArray.clear();
		if (isFromFilter) {
			if (filterMenuSelectedID == 1) {
				isEditing = false;
				isBatchAssign = false;
				getExpenseFromDB("ToSync", 0);
				getExpenseFromDB("Error", 0);
				getExpenseFromDB("Saved", 0);
			} else if (filterMenuSelectedID == 2) {
				isEditing = false;
				isBatchAssign = false;
				getExpenseFromDB("receipt", 2);
				getExpenseFromDB("Saved", 2);
			} else if (filterMenuSelectedID == 3) {
				isEditing = false;
				isBatchAssign = false;
				getExpenseFromDB("NoReceipt", 3);
				getExpenseFromDB("Saved", 3);
			} else if (filterMenuSelectedID == 4) {
				isEditing = false;
				isBatchAssign = false;
				getExpenseFromDB("ToSync", 4);
			} else if (filterMenuSelectedID == 5) {
				isEditing = false;
				isBatchAssign = false;
				getExpenseFromDB("Error", 5);
			} else if (filterMenuSelectedID == 6) {
				getExpenseFromDB("NoExpenseReport", 6);
				// With filter 6 the menu is redrawn only when no rows remain, so that the Edit
				// item gives way to Add.
				if (listViewArray.size() <= 0) {
					onCreateOptionsMenu(menuInstance);
				}
			}
		} else {
			isEditing = false;
			isBatchAssign = false;
			getExpenseFromDB("ToSync", 0);
			getExpenseFromDB("Error", 0);
			getExpenseFromDB("Saved", 0);
			onCreateOptionsMenu(menuInstance);
		}
		// exAdapter is still null before the first onResume has built it.
		if (exAdapter != null)
			exAdapter.notifyDataSetChanged();
		// Clears the pull-to-refresh indicator if the list is showing it.
		if (lv.isRefreshing)
			lv.completeRefreshing();
	}

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		Log.v("Inside on create========== ", "");
		// The theme is set before super.onCreate so it applies to the views created for this
		// activity.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			setTheme(R.style.Theme_Sherlock_Light);
		else
			setTheme(R.style.Theme_PSATheme);
		super.onCreate(savedInstanceState);
		setTitle("");
		appData = (ApplicationData) getApplicationContext();
		// Get assign parameters
		Bundle extras = getIntent().getExtras();
		// Requires extras on the launching intent; isAssign is unboxed by later checks, so
		// "isToAssign" must be present.
		isAssign = (Boolean) extras.get("isToAssign");
		AttachExtId = extras.getString("imageExtId");
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Label information for dropdown
		List<String> filterItems = new ArrayList<String>();
		// Each entry is "label::id". The popup adapter splits on "::", so "Error      ::5" shows
		// "Error      " and tags its row "5", which becomes filterMenuSelectedID.
		filterItems.add("All      ::1");
		filterItems.add("Receipt      ::2");
		filterItems.add("No-Receipt      ::3");
		filterItems.add("To Synchronize    ::4");
		filterItems.add("Error      ::5");
		filterItems.add("No Expense Report      ::6");
		// Array of popup contents
		popUpContents = new String[filterItems.size()];
		filterItems.toArray(popUpContents);
		// Initialize dropdown menu
		popupWindow = popupWindowDropdown();
		View inflatedView = getLayoutInflater().inflate(
				R.layout.filter_dropdown, null);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Spinner spin = (Spinner) inflatedView.findViewById(R.id.spinner1);
			spin.setBackgroundColor(Color.TRANSPARENT);
		}

		buttonShowDropDown = (Button) inflatedView
				.findViewById(R.id.buttonShowDropDown);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			buttonShowDropDown.setBackgroundResource(R.drawable.filter);
		// Keeps the first two characters of the dimension text, so a value such as "18.0sp" gives
		// 18. The value must start with two digits or parseInt throws NumberFormatException.
		String titleTextSize = getResources().getString(R.dimen.DropDownTextSize)
				.substring(0,2);
		int dimension = Integer.parseInt(titleTextSize);
		buttonShowDropDown.setTextSize(dimension);
		buttonShowDropDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.buttonShowDropDown:
					popupWindow.showAsDropDown(v, 0, 0);
					break;
				}
			}
		});
		actionBar.setCustomView(inflatedView);
		// Ensures the first onResume loads the default "ToSync", "Error" and "Saved" sections.
		isFromFilter = false;
		
	}

	// Popup ListItem Listener
	public class DropdownItemListener implements AdapterView.OnItemClickListener {
		/**
		 * Applies the tapped filter. It records the row view in dropDownView for onActivityResult,
		 * relabels the button, and stores the tag as filterMenuSelectedID. It then clears and
		 * reloads the list and redraws the menu. Only filter 6 sets isEditing, so only that view
		 * offers Edit to start batch assignment.
		 */
		public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
			dropDownView = v;
			Context mContext = v.getContext();
			ExpenseList listActivity = (ExpenseList) mContext;
			Animation fadeInAnimation = AnimationUtils.loadAnimation(
					v.getContext(), android.R.anim.fade_in);
			// A 10 ms fade gives brief tap feedback before the popup closes.
			fadeInAnimation.setDuration(10);
			v.startAnimation(fadeInAnimation);
			listActivity.popupWindow.dismiss();
			String selectedItemText = ((TextView) v).getText().toString();
			listActivity.buttonShowDropDown.setText(selectedItemText);
			filterMenuSelectedID = Integer.valueOf(v.getTag().toString());
			isFromFilter = true;
			switch (Integer.valueOf(v.getTag().toString())) {

			case 1:// "All",
				// "All" relabels the button as "Expenses" and loads with filterindex 0, the only
				// index that adds section headers.
				listActivity.buttonShowDropDown.setText("Expenses      ");
				listViewArray.clear();
				getExpenseFromDB("ToSync", 0);
				getExpenseFromDB("Error", 0);
				getExpenseFromDB("Saved", 0);
				isEditing = false;
				onCreateOptionsMenu(menuInstance);
				break;
			case 2:// "Receipt",
				listViewArray.clear();
				getExpenseFromDB("receipt", 2);
				getExpenseFromDB("Saved", 2);
				isEditing = false;
				onCreateOptionsMenu(menuInstance);
				break;
			case 3:// "No-Receipt",
				listViewArray.clear();
				getExpenseFromDB("NoReceipt", 3);
				getExpenseFromDB("Saved", 3);
				isEditing = false;
				onCreateOptionsMenu(menuInstance);
				break;
			case 4:// "To Synchronize",
				listViewArray.clear();
				getExpenseFromDB("ToSync", 4);
				isEditing = false;
				onCreateOptionsMenu(menuInstance);
				break;
			case 5:// "Error"
				listViewArray.clear();
				getExpenseFromDB("Error", 5);
				isEditing = false;
				onCreateOptionsMenu(menuInstance);
				break;
			case 6:// "No Expense Report",
				listViewArray.clear();
				getExpenseFromDB("NoExpenseReport", 6);
				isEditing = true;
				onCreateOptionsMenu(menuInstance);

				break;
			}
			if (exAdapter != null)
				exAdapter.notifyDataSetChanged();
		}
	}

	// Build the filter dropdown menu
	public PopupWindow popupWindowDropdown() {

		// Sizes the popup to 60% of the screen width, so a 1080-pixel-wide display gives 1080 -
		// 432 = 648; the popup's height wraps its content.
		WindowManager wm = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		width -= (int) (0.4 * width);
		height -= (int) (0.63 * height);
		PopupWindow popupWindow = new PopupWindow(this);
		ListView listView = new ListView(this);
		listView.setAdapter(popupListAdapter(popUpContents));
		listView.setBackgroundColor(Color.parseColor("#E8E8E8"));
		listView.setOnItemClickListener(new DropdownItemListener());
		// A focusable popup receives the touches on its list rows.
		popupWindow.setFocusable(true);
		popupWindow.setWidth(width);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(listView);
		return popupWindow;
	}

	// Array Adapter for Filter Dropdown
	private ArrayAdapter<String> popupListAdapter(String[] popupListArray) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, popupListArray) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Builds a new TextView on every call and does not reuse convertView. Each entry
				// must contain "::", otherwise itemArr[1] throws ArrayIndexOutOfBoundsException.
				String[] itemArr = getItem(position).split("::");
				String text = itemArr[0];
				String id = itemArr[1];

				TextView listItem = new TextView(ExpenseList.this);
				listItem.setText(text);
				listItem.setTag(id);
				listItem.setTextSize(18);
				listItem.setPadding(10, 10, 0, 10);
				listItem.setTextColor(Color.BLACK);
				return listItem;
			}
		};

		return adapter;
	}

	// Array of String(popup contents)
	String[] popUpContents;

	@SuppressWarnings("deprecation")
	protected void onResume() {
		super.onResume();
		
		appData.setCurrentActivity(this);
		int appStatus=appData.getAppStatus();
		if (1==appStatus) 
		{
			
			if (isNetworkAvailable()) 
			{
				
			new PSABackgroundSync().initiateSync(this, null);
			}
			else 
			{
				AlertDialog.Builder ConnectivityError=new AlertDialog.Builder(this);
				ConnectivityError.setTitle("No Internet Connection Found.");
				ConnectivityError.setMessage("The Expenses App is in offline mode. Expenses will not be synchronized with PSA until an internet connection is available and the Expenses App is in online mode.").setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.cancel();
					}
				});
					AlertDialog delalert = ConnectivityError.create();
					delalert.show();
			}
			appData.setAppStatus(0);
			TimerSync.startTimer(getApplicationContext());
		}
		dbHelper = new PSADbHelper(this);
		dbHelper.open();
		listViewArray = new ArrayList<ListViewHeader>();
		setContentView(R.layout.expenselist);
		lv = (RefreshListview) findViewById(R.id.expenselistview);
		// A pull starts a sync only when a network is connected; isFromList marks the sync as
		// started from this list.
		lv.setOnRefreshListener(new RefreshListview.OnRefreshListener() {

			public void onRefresh(RefreshListview listView) {
				if (isNetworkAvailable()) {
					PSABackgroundSync sync = new PSABackgroundSync();
					sync.isFromList = true;
					sync.initiateSync(getApplicationContext(), null);
				}
			}
		});

		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Filter 1 needs no clear because listViewArray was just created empty.
		if (isFromFilter) {

			if (filterMenuSelectedID == 1) {
				getExpenseFromDB("ToSync", 0);
				getExpenseFromDB("Error", 0);
				getExpenseFromDB("Saved", 0);
			} else if (filterMenuSelectedID == 2) {
				listViewArray.clear();
				getExpenseFromDB("receipt", 2);
				getExpenseFromDB("Saved", 2);
			} else if (filterMenuSelectedID == 3) {
				listViewArray.clear();
				getExpenseFromDB("NoReceipt", 3);
				getExpenseFromDB("Saved", 3);
			} else if (filterMenuSelectedID == 4) {
				listViewArray.clear();
				getExpenseFromDB("ToSync", 4);
			} else if (filterMenuSelectedID == 5) {
				listViewArray.clear();
				getExpenseFromDB("Error", 5);
			} else if (filterMenuSelectedID == 6) {
				listViewArray.clear();
				getExpenseFromDB("NoExpenseReport", 6);
				isEditing = true;
				onCreateOptionsMenu(menuInstance);

			}
		} else {
			getExpenseFromDB("ToSync", 0);
			getExpenseFromDB("Error", 0);
			getExpenseFromDB("Saved", 0);
		}
		exAdapter = new ExpenseListAdapter(this, listViewArray);
		exAdapter.notifyDataSetChanged();
		lv.setAdapter(exAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {

				// Positions are one ahead of listViewArray indexes, so tapped position 1 reads
				// index 0.
				ListViewHeader i = listViewArray.get(position - 1);
				// Check item at header can't be clickable
				if (!isBatchAssign) {
					if (i instanceof NewExpenseItem) {
						NewExpenseItem ei = (NewExpenseItem) i;

						// In assign mode a tap on an expense whose report is not "Submitted"
						// starts the Assign action mode and records its ids; exAdapter.pos
						// highlights that row. Taps on submitted expenses do nothing.
						if (isAssign) {
							if (!ei.repStatus.equalsIgnoreCase("Submitted")) {
								mMode = startActionMode(new ActionModeExpenseReport());
								expenseId = ei.id;
								externalId = ei.externaleId;
								exAdapter.pos = position - 1;
								exAdapter.notifyDataSetChanged();
							}
						} else {
							Intent expenseDetails = new Intent(ExpenseList.this,
									ExpenseDetails.class);
							String idVal = ei.id;
							// Unsynchronized expenses have no server id, so details open by
							// external id with "expenseid" left empty; synchronized ones open the
							// other way round.
							if (idVal == null) {
								idVal = ei.externaleId;
								expenseDetails.putExtra("externalid", idVal);
								expenseDetails.putExtra("expenseid", "");
							} else {
								expenseDetails.putExtra("expenseid", idVal);
								expenseDetails.putExtra("externalid", "");
							}
							expenseDetails.putExtra("isNew", false);
							expenseDetails.putExtra("isToAssign", false);
							expenseDetails.putExtra("backtolist", false);
							expenseDetails.putExtra("isfromgallery", false);
							startActivity(expenseDetails);

						}

					}
				} else {
					NewExpenseItem ei = (NewExpenseItem) i;
					// Newer platforms paint the tapped view directly and keep it for later
					// repainting; older ones record the id in the adapter's indexOfSelectedItem
					// and let the adapter repaint on notify. Both keep
					// selectedIDSForBatchAssociation in step.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
						// A tap toggles membership: a selected id is removed and the row turns
						// white, otherwise it is added and turns blue. The empty-list branch
						// always adds.
						if (selectedIDSForBatchAssociation.size() > 0) {
							if (selectedIDSForBatchAssociation
									.contains(ei.externaleId)) {
								selectedIDSForBatchAssociation
										.remove(ei.externaleId);
								selectedIDSForBatchAssociationView.remove(view);
								view.setBackgroundColor(Color
										.parseColor("#FFFFFF"));
								view.setSelected(false);
							} else {

								selectedIDSForBatchAssociation
										.add(ei.externaleId);
								selectedIDSForBatchAssociationView.add(view);
								view.setBackgroundColor(Color
										.parseColor("#99CCFF"));
								view.setSelected(true);
							}
						} else {
							selectedIDSForBatchAssociation.add(ei.externaleId);
							selectedIDSForBatchAssociationView.add(view);
							view.setBackgroundColor(Color.parseColor("#99CCFF"));
							view.setSelected(true);
						}
					} else {
						if (exAdapter.indexOfSelectedItem.size() > 0) {
							if (exAdapter.indexOfSelectedItem
									.contains(ei.externaleId)) {
								exAdapter.indexOfSelectedItem
										.remove(ei.externaleId);
								selectedIDSForBatchAssociation
										.remove(ei.externaleId);
							} else {
								exAdapter.indexOfSelectedItem
										.add(ei.externaleId);
								selectedIDSForBatchAssociation
										.add(ei.externaleId);
							}
						} else {
							exAdapter.indexOfSelectedItem.add(ei.externaleId);
							selectedIDSForBatchAssociation.add(ei.externaleId);
						}
						exAdapter.notifyDataSetChanged();
					}

				}

			}
		});
		if (!isAssign) {
			// Long press is offered only outside assign mode. A "Deleted" expense asks to
			// undelete, one whose report is not "Submitted" asks to delete, and a submitted one
			// gets no dialog. Each expense row returns true and section headers return false.
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> parent,
						View view, final int position, long id) {
					Boolean result = false;
					ListViewHeader i = listViewArray.get(position - 1);
					// Check item at header can't be clickable
					expenseId = null;
					externalId = null;
					expenseStatus = null;
					if (i instanceof NewExpenseItem) {
						NewExpenseItem ei = (NewExpenseItem) i;
						Log.v("psa", "get onItem LongClick position= "
								+ (position - 1));
						expenseId = ei.id;
						externalId = ei.externaleId;
						expenseStatus = ei.status;
						if (ei.status.equalsIgnoreCase("Deleted")) {
							undoDeleteExpense();
						} else if (!ei.repStatus.equalsIgnoreCase("Submitted"))
							deleteExpense();

						result = true;
					}
					return result;
				}
			});
		}
		dbHelper.close();
	}

	/**
	 * Uses the expenseId stored by the long press: it sets the local status back to "Saved", calls
	 * deleteExpenseFromSync in "undelete" mode, and then reloads the list.
	 */
	public void undoDeleteExpense() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ExpenseList.this);

		builder.setTitle("Undelete Expense").setMessage("This will undo deletion of the expense. "
						+ "Do you want to undelete the expense?").setCancelable(
						false).setPositiveButton("Undelete",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dbHelper.open();

								dbHelper
										.updateExpenseStatus(expenseId, "Saved");
								dbHelper.deleteExpenseFromSync(expenseId,
										"undelete");
								dbHelper.close();
								recreate();
							}
						}).setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * The prompt text depends on connectivity at build time, and connectivity is checked again on
	 * confirm. Online, an expense with a server id is deleted through DeleteExpense, and one
	 * without a server id is removed only from the sync table. Offline, a "Saved" expense is
	 * marked "Modified" and copied into the sync table, then its sync status is set to "Deleted"
	 * for a later sync; one already queued is only marked "Deleted".
	 */
	public void deleteExpense() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ExpenseList.this);
		if (isNetworkAvailable())
			builder.setMessage("This will permanently delete the expense from the Expenses App. Do you want to delete the expense?");
		else
			builder.setMessage("This will delete the expense. Do you want to delete the expense?");
		builder.setTitle("Delete Expense").setCancelable(false)
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dbHelper.open();

								if (isNetworkAvailable()) {
									if (expenseId != null) {
										// The click handler closes the shared helper right after
										// starting the task; the list reloads in onPostExecute.
										new DeleteExpense().execute();
									} else {
										dbHelper.deleteExpenseFromSync(externalId,
												"ResponseGetExpense");
										recreate();
									}

								} else {
									if (expenseId != null) {
										if (expenseStatus
												.equalsIgnoreCase("Saved")) {
											dbHelper.updateExpenseStatus(
													expenseId, "Modified");
											Expense exp = dbHelper
													.getExpenseForId(expenseId);
											dbHelper
													.insertExpense(
															ExpenseDetailWrap
																	.getExpenseDetail(exp),
															true);
											dbHelper.updateSyncExpenseStatus(
													expenseId, "Deleted");
										} else {
											dbHelper.updateSyncExpenseStatus(
													expenseId, "Deleted");
										}
									} else {
										dbHelper
												.deleteExpenseFromSync(
														externalId,
														"ResponseGetExpense");
									}
									recreate();
								}
								dbHelper.close();

								dialog.dismiss();
							}
						}).setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Appends rows for one status and filter without clearing, so callers clear listViewArray
	 * first. A section header is added only when filterindex is 0 and the cursor has rows, so
	 * "All" shows grouped sections and the other filters show a flat list.
	 */
	public void getExpenseFromDB(String status, int filterindex) {
		Cursor cur;
		// "Saved" rows come from getExpenseInfoList and every other status from getToSyncExpenses.
		// Both cursors are read by the same positions: 0 external id, 1 number, 2 server id, 4
		// type, 5 amount, 6 currency, 7 description, 18 photo flag, 20 status, 21 report status.
		if (status.equalsIgnoreCase("Saved")) {
			cur = dbHelper.getExpenseInfoList(status, filterindex);
		} else {
			cur = dbHelper.getToSyncExpenses(status, filterindex);
		}

		if (cur.moveToFirst()) {
			if (filterindex == 0) {
				if (status.equalsIgnoreCase("Error")) {
					listViewArray
							.add(new ListViewSectionHeader("Error"));
				} else if (status.equalsIgnoreCase("ToSync"))
					listViewArray.add(new ListViewSectionHeader(
							"To Synchronize"));
				else if (status.equalsIgnoreCase("Saved"))
					listViewArray.add(new ListViewSectionHeader(
							"Synchronized"));
			}

			do {
				Expense exp = new Expense();
				Log.v("Expense 1 ===== ", "" + cur.getString(1));
				Log.v("Expense 1 ===== ", "" + cur.getString(2));
				exp.setNumber(cur.getString(1));
				// Column 3 holds the date as yyyy-MM-dd; it is shown as a short month name, day
				// and year.
				String str = cur.getString(3);
				SimpleDateFormat dfSource = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat dfMonth = new SimpleDateFormat("MMM dd, yyyy");
				Date date = null;
				try {
					date = dfSource.parse(str);
					Log.v("Date format1=====", "" + date);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}

				String newdate = dfMonth.format(date);
				Log.v("Date format2=====", "" + newdate);
				exp.setDate(newdate);
				exp.setExternalId(cur.getString(0));
				exp.setId(cur.getString(2));
				exp.setAmount(cur.getString(5));
				exp.setCurrency(cur.getString(6));
				exp.setType(cur.getString(4));
				exp.setDescription(cur.getString(7));
				exp.setIsPhoto(cur.getString(18));
				exp.setStatus(cur.getString(20));
				exp.setRepStatus(cur.getString(21));
				listViewArray.add(new NewExpenseItem(exp.getNumber(), exp
						.getDate(), exp.getExternalId(), exp.getId(), exp
						.getAmount(), exp.getCurrency(), exp.getType(), exp
						.getDescription(), exp.getIsPhoto(), exp.getStatus(),
						exp.getRepStatus()));
			} while (cur.moveToNext());
		}
		cur.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.v("Inside on create option menu========== ", "");
		menuInstance = menu;
		if (isAssign) {
			Log.v("psa", "");
		} else {
			if (isEditing) {
				if (listViewArray.size() > 0) {
					menu.clear();
					// Items added by title alone get item id 0, which is the case that
					// onOptionsItemSelected handles.
					menu.add("Edit")
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				} else {
					menu.clear();
					menu.add("Add").setIcon(R.drawable.ic_add_new_white)
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				}

			} else {
				menu.clear();
				menu.add("Add").setIcon(R.drawable.ic_add_new_white)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Item 0 is Edit or Add, depending on what onCreateOptionsMenu last showed. Edit enters
		// batch mode with empty selections and starts the action mode; Add opens an empty
		// ExpenseDetails. Nothing happens in assign mode.
		case 0:
			if (!isAssign) {
				if (isEditing) {
					if (listViewArray.size() > 0) {
						isBatchAssign = true;
						isEditing = false;
						selectedIDSForBatchAssociation.clear();
						exAdapter.indexOfSelectedItem.clear();
						startActionMode(new ActionModeExpenseReport());
					} else {

						Intent inte = new Intent(this, ExpenseDetails.class);
						inte.putExtra("isNew", true);
						inte.putExtra("isToAssign", false);
						inte.putExtra("backtolist", false);
						inte.putExtra("isfromgallery", false);
						startActivity(inte);
					}
				} else {
					Intent inte = new Intent(this, ExpenseDetails.class);
					inte.putExtra("isNew", true);
					inte.putExtra("isToAssign", false);
					inte.putExtra("backtolist", false);
					inte.putExtra("isfromgallery", false);
					startActivity(inte);
				}
			}
			break;
		case android.R.id.home:
			if (isAssign) {
				finish();
				return true;
			} else {
				finish();
				return true;
			}
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Serves both the single receipt assignment and batch report assignment; onActionItemClicked
	 * chooses between them by isBatchAssign. Ending the mode sets isEditing, repaints the views
	 * selected on newer platforms, and clears the adapter's selection on older ones.
	 * selectedIDSForBatchAssociation survives, so the ids reach onActivityResult.
	 */
	private final class ActionModeExpenseReport implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add("Assign").setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			isBatchAssign = false;
			isEditing = true;
			for (View v : selectedIDSForBatchAssociationView) {
				v.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
			selectedIDSForBatchAssociationView.clear();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				exAdapter.indexOfSelectedItem.clear();
				exAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Single assignment loads the gallery attachment by AttachExtId. If online and the
			// expense has a server id, AssignAttachment uploads it and closes the activity itself.
			// Otherwise the attachment is stored locally against the server or external id, the
			// expense's photo flag is set and it is re-queued in the sync table, and the offline
			// server-id case also marks it "Modified". The activity then finishes.
			if (!isBatchAssign) {
				dbHelper.open();
				AssignAttach = dbHelper
						.getAttachmentFromGallery(AttachExtId);
				AssignAttach.setExternalId(AttachExtId);

				if (isNetworkAvailable()) {
					if (expenseId != null && !expenseId.equalsIgnoreCase("")) {
						new AssignAttachment().execute();
						dbHelper.close();
					} else {
						AssignAttach.setExpId(externalId);
						dbHelper.insertAttachment(AssignAttach, true);
						Expense exp = dbHelper.getExpenseFromToSync(externalId,
								null);
						exp.setIsPhoto("true");
						dbHelper.insertExpense(
								ExpenseDetailWrap.getExpenseDetail(exp), true);
						dbHelper.close();
						finish();
					}
				} else {
					if (expenseId != null && !expenseId.equalsIgnoreCase("")) {
						AssignAttach.setExpId(expenseId);
					} else {
						AssignAttach.setExpId(externalId);
					}

					dbHelper.insertAttachment(AssignAttach, true);
					if (expenseId != null && !expenseId.equalsIgnoreCase("")) {
						Expense exp = dbHelper.getExpenseForId(expenseId);
						dbHelper.updateExpenseStatus(expenseId, "Modified");
						exp.setIsPhoto("true");
						dbHelper.insertExpense(
								ExpenseDetailWrap.getExpenseDetail(exp), true);
					} else {
						Expense exp = dbHelper.getExpenseFromToSync(externalId,
								null);
						exp.setIsPhoto("true");

						dbHelper.insertExpense(
								ExpenseDetailWrap.getExpenseDetail(exp), true);
					}
					dbHelper.close();
					finish();
				}
			} else {
				// Batch assignment needs at least one selection. It ends the action mode and asks
				// ExpenseReportList for the report, which is handled in onActivityResult.
				if (selectedIDSForBatchAssociation.size() > 0) {
					isBatchAssign = false;
					isEditing = false;
					mode.finish();
					Intent intent = new Intent(ExpenseList.this,
							ExpenseReportList.class);
					startActivityForResult(intent,
							REPORTSELECTEDFOR_BATCH_ASSOCIATION);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ExpenseList.this);
					builder.setTitle("No Expense Selected");
					builder.setMessage("Select one or more expenses to assign to an Expense Report then tap ASSIGN.")
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog delalert = builder.create();
					delalert.show();
				}
			}
			Log.v("psa", "select item================");
			// Returns false on every path.
			return false;
		}
	}

	/**
	 * Deletes the expense with server id expenseId on the server, shows a progress dialog
	 * meanwhile, and on success deletes the local row by the id the service returned before
	 * reloading; otherwise it shows the extracted error.
	 */
	private class DeleteExpense extends AsyncTask<Void, Void, String> {

		protected void onPreExecute() {
			dialog = ProgressDialog.show(ExpenseList.this, "", "Deleting...",
					true);
		}

		@Override
		protected String doInBackground(Void... arg0) {

			SoapConnection sc;
			String id = null;
			// Its own helper, as in AssignAttachment: the click handler closes the activity's one.
			PSADbHelper dbHelper = new PSADbHelper(getApplicationContext());
			try {
				ConnectorConfig cfg = new ConnectorConfig();
				dbHelper.open();
				// The server URL is element 1 of selectAllCredentials() here, while AssignAttachment
				// reads element 0 of getInstanceUrl().
				String serverurl = dbHelper.selectAllCredentials().get(1);
				cfg.setServiceEndpoint(serverurl
						+ "/services/Soap/class/pse/MobileExpenseOfflineAPI");
				cfg.setRequestHeader("Accept-Encoding", "gzip");
				cfg.setCompression(true);
				sc = new SoapConnection(cfg);
				try {
					// If reading the session id throws NullPointerException, Salesforce is
					// initialized and the call tried once more; a second failure falls to the
					// outer catch.
					sc.setSessionHeader(Salesforce.getMeMySessionId());
				} catch (NullPointerException e) {
					Salesforce.init(getApplicationContext());
					sc.setSessionHeader(Salesforce.getMeMySessionId());
				}
				id = sc.deleteExpense(expenseId);
				dbHelper.close();
			} catch (Exception e) {
				dbHelper.close();
				e.printStackTrace();
				Log.v("psa", "" + e.getMessage());
				String message = e.getMessage() != null ? e.getMessage() : e.toString();
				// Keeps the text between the first ':' and "(pse)" or "Class". For a message
				// "Fault: Expense locked (pse)" the alert shows " Expense locked ". Other messages
				// are shown whole.
				if (message.contains("(pse)"))
					error = message.substring(message.indexOf(":") + 1,
							message.indexOf("(pse)"));
				else if (message.contains("Class"))
					error = message.substring(message.indexOf(":") + 1,
							message.indexOf("Class"));
				else
					error = message;
			}
			return id;
		}

		protected void onPostExecute(String result) {
			dialog.dismiss();
			if (result != null) {
				// Reopens the activity's helper, which the click handler closed.
				dbHelper.open();
				String expId[] = { result };
				dbHelper.deleteExpense(expId);
				dbHelper.close();
				recreate();
			} else {
				AlertDialog.Builder builder1 = new AlertDialog.Builder(
						ExpenseList.this);
				builder1.setTitle("PSA Expenses");
				builder1.setMessage(error).setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();

									}
								});
				AlertDialog delalert = builder1.create();
				delalert.show();
			}
		}

	}

	/**
	 * Uploads the gallery attachment's bytes, name and content type to the expense with server id
	 * expenseId. On success it stores the attachment under the returned attachment and expense
	 * ids, removes the local gallery copy, and sets the expense's photo flag. Success closes the
	 * activity at once, and failure closes it after the alert's OK.
	 */
	private class AssignAttachment extends
			AsyncTask<Void, Void, ExpAttach> {

		protected void onPreExecute() {
			dialog = new ProgressDialog(ExpenseList.this);
			dialog.setMessage("Attaching Receipt");
			dialog.setIndeterminate(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected ExpAttach doInBackground(
				Void... arg0) {

			ExpAttach attach = null;
			SoapConnection sc;
			PSADbHelper dbHelper = new PSADbHelper(getApplicationContext());
			try {
				ConnectorConfig cfg = new ConnectorConfig();
				dbHelper.open();
				String serverurl = dbHelper.getInstanceUrl().get(0);
				cfg.setServiceEndpoint(serverurl
						+ "/services/Soap/class/pse/MobileExpenseOfflineAPI");
				cfg.setRequestHeader("Accept-Encoding", "gzip");
				cfg.setCompression(true);
				// Connection attempts give up after 20000 ms, that is 20 seconds.
				cfg.setConnectionTimeout(20000);
				try {
					sc = new SoapConnection(cfg);
				} catch (ConnectionException e) {
					e.printStackTrace();
					dbHelper.close();
					error = e.getMessage();
					return attach;
				}

				try {
					sc.setSessionHeader(Salesforce.getMeMySessionId());
				} catch (NullPointerException e) {
					Salesforce.init(getApplicationContext());
					sc.setSessionHeader(Salesforce.getMeMySessionId());
				}

				ExpenseAttachment expAtt = new ExpenseAttachment();
				expAtt.setBody(AssignAttach.getData());
				expAtt.setFileName(AssignAttach.getName());
				expAtt.setContentType(AssignAttach.getType());
				ExpAttach response = sc.assignAttachment(expenseId, expAtt);
				AssignAttach.setId(response.getAttachId());
				AssignAttach.setExpId(response.getExpenseId());
				dbHelper.insertAttachment(AssignAttach, false);
				dbHelper.deleteLocalAttachment(AttachExtId);
				dbHelper.updateIsPhoto(response.getExpenseId(), true);
				dbHelper.close();
				attach = response;
			} catch (Exception e) {
				dbHelper.close();
				String message = e.getMessage() != null ? e.getMessage() : e.toString();
				if (message.contains("(pse)"))
					error = message.substring(message.indexOf(":") + 1,
							message.indexOf("(pse)"));
				else if (message.contains("Class"))
					error = message.substring(message.indexOf(":") + 1,
							message.indexOf("Class"));
				else
					error = message;

			}
			return attach;
		}

		protected void onPostExecute(ExpAttach response) {
			dialog.dismiss();
			if (response == null) {
				AlertDialog.Builder builder1 = new AlertDialog.Builder(
						ExpenseList.this);
				builder1.setTitle("PSA Expenses");
				builder1.setMessage(error).setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										finish();
									}
								});
				AlertDialog delalert = builder1.create();
				delalert.show();
			} else {
				finish();
			}

		}

	}

	/**
	 * Used before network work starts and to choose the delete prompt text.
	 */
	public boolean isNetworkAvailable() {

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();

		// Only a connected active network counts.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();

	}

	// Expense report chosen for batch association
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REPORTSELECTEDFOR_BATCH_ASSOCIATION:
			if (resultCode == Activity.RESULT_OK) {
				isEditing=false;
				// dropDownView is the row view saved by the dropdown listener; its context is used
				// to reach this activity's button.
				ExpenseList listActivity = (ExpenseList) dropDownView
						.getContext();
				listActivity.buttonShowDropDown.setText("Expenses      ");
				onCreateOptionsMenu(menuInstance);
				filterMenuSelectedID = 1;
				String reportName = data.getStringExtra("report");
				String expenseAccount = data.getStringExtra("account");
				String reportId = data.getStringExtra("reportid");
				String projectID = data.getStringExtra("projectId");
				String isError = "false";
				PSADbHelper dbHelper = new PSADbHelper(getApplicationContext());
				dbHelper.open();
				for (String externalID : selectedIDSForBatchAssociation) {
					dbHelper.updateExpenseReportForBatchAssociation(externalID,
							reportName, reportId, expenseAccount, projectID,
							isError);
					dbHelper.updateSyncExpenseStatus(externalID,"ToSync");
				}

				dbHelper.close();
				selectedIDSForBatchAssociation.clear();
				if (isNetworkAvailable()) {
					PSABackgroundSync sync = new PSABackgroundSync();
					sync.isBatchAssociation = true;
					sync.initiateSync(getApplicationContext(), this);
				}
			}
			break;
		}
	}
	@Override
	protected void onUserLeaveHint() 
	{
		super.onUserLeaveHint();
		// The sync timer stops unless checkAppStatus() names this package.
		if (!appData.checkAppStatus().equalsIgnoreCase("com.peldeto.psaexpenseoffline")) 
		{
			TimerSync.stopTimer("ExpenseList");
		}
	}
}
