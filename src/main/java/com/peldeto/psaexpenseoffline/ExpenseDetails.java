package com.peldeto.psaexpenseoffline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.peldeto.psaexpenseoffline.wrapper.Attachment;
import com.peldeto.psaexpenseoffline.wrapper.Expense;
import com.sforce.soap.MobileExpenseOfflineAPI.ExpenseAttachment;
import com.sforce.soap.MobileExpenseOfflineAPI.ExpenseDetail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * One expense, new or stored: a "Details" tab with ExpenseInfos.ExpenseInfosFragment and a
 * "Receipts" tab with ExpenseReceipts.ExpenseReceiptsFragment. The fragments show the values
 * passed in their arguments; this activity answers their clicks and menu items (Save Expense,
 * Capture Receipt, both id 0), saves, and cancels a pending change.
 *
 * Extras: isNew, or expenseid / externalid (one of them non-empty). After a save the server
 * refused, PSABackgroundSync recreates this activity with the refused expense in
 * ApplicationData.getExpense().
 */
public class ExpenseDetails extends SherlockFragmentActivity {

	static final String TAG_DETAILS = "details";
	static final String TAG_RECEIPTS = "receipts";
	private static final int REPORT_REQUEST = 1;
	private static final int CAMERA_PIC_REQUEST = 10;
	private static final int SELECT_PHOTO = 100;

	protected ApplicationData appData;
	PSADbHelper dbHelper;

	/** True while the expense has no row in Expense or Sync. */
	boolean isNew;
	/** Server id, null until the expense has been synced. */
	String expenseId;
	/** Generated up front for a new expense, so its receipts and the expense meet. */
	String externalId;
	String status = "", repStatus = "", isError = "false", error = "";
	String number, reportName, reportId, account, accountId, projectId, notes, isPhoto;
	/** The val argument of ExpenseInfosFragment; null for an empty form. */
	String[] val;
	ArrayList<String> types, currencies, rateUnits;

	Fragment detailsFragment, receiptsFragment;
	int selectedTab = 0;
	File camfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate, or the views inflate with the old one.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			setTheme(R.style.Theme_Sherlock_Light);
		else
			setTheme(R.style.Theme_PSATheme);
		super.onCreate(savedInstanceState);
		appData = (ApplicationData) getApplicationContext();
		setContentView(R.layout.expense_fragment_stack);
		// A camera result can reach a recreated activity: the file it was asked to write comes back.
		if (savedInstanceState != null && savedInstanceState.getString("camfile") != null)
			camfile = new File(savedInstanceState.getString("camfile"));

		Bundle extras = getIntent().getExtras();
		if (extras == null)
			extras = new Bundle();
		boolean recreated = savedInstanceState != null || extras.getBoolean("recreated");
		// The expense a refused save left behind, shown with the server's error text.
		Expense failed = recreated ? appData.getExpense() : null;
		if (failed != null)
			appData.setExpense(null);

		dbHelper = new PSADbHelper(this);
		dbHelper.open();
		if (failed != null) {
			Expense stored = storedExpense(failed.getId(), failed.getExternalId());
			isNew = stored == null;
			status = stored == null ? "" : emptyIfNull(stored.getStatus());
			load(failed);
			if (stored != null)
				accountId = stored.getAccountId();
			isError = "true";
			error = emptyIfNull(failed.getError());
		} else {
			Expense exp = null;
			if (!extras.getBoolean("isNew")) {
				String id = extras.getString("expenseid");
				String extId = extras.getString("externalid");
				if (id != null && id.length() > 0)
					exp = storedExpense(id, null);
				else if (extId != null && extId.length() > 0)
					exp = storedExpense(null, extId);
			}
			if (exp == null) {
				isNew = true;
				externalId = UUID.randomUUID().toString();
			} else {
				isNew = false;
				status = emptyIfNull(exp.getStatus());
				load(exp);
				isError = "true".equalsIgnoreCase(exp.getIsError()) ? "true" : "false";
				error = emptyIfNull(exp.getError());
			}
		}
		types = picklist(dbHelper.getType(), val == null ? null : val[2], "");
		currencies = picklist(dbHelper.getCurrency(), val == null ? null : val[3], "   ");
		rateUnits = picklist(dbHelper.getRateUnit(), val == null ? null : val[12], "");
		dbHelper.close();
		// Static in the fragment: they would otherwise keep the previous screen's picks.
		ExpenseInfos.ExpenseInfosFragment.ProjectId = projectId;
		ExpenseInfos.ExpenseInfosFragment.bn = null;
		ExpenseInfos.ExpenseInfosFragment.datestring = null;

		setTitle(number != null ? number : "New Expense");
		addFragments(savedInstanceState != null);
		addTabs();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (camfile != null)
			outState.putString("camfile", camfile.getPath());
	}

	/** The pending Sync row of the expense if there is one, else its Expense row, else null. */
	Expense storedExpense(String id, String extId) {
		Expense exp = id != null ? dbHelper.getExpenseFromToSync(null, id) : dbHelper.getExpenseFromToSync(extId, null);
		if (exp.getExternalId() == null && id != null)
			exp = dbHelper.getExpenseForId(id);
		return exp.getExternalId() == null ? null : exp;
	}

	/** Keeps the expense's fields and builds the fragment's val array from them. */
	void load(Expense exp) {
		expenseId = exp.getId();
		externalId = exp.getExternalId() != null ? exp.getExternalId() : UUID.randomUUID().toString();
		number = exp.getNumber();
		reportName = exp.getExprepName();
		reportId = exp.getExprepId();
		account = exp.getAccount();
		accountId = exp.getAccountId();
		projectId = exp.getProjectId();
		notes = exp.getNotes();
		isPhoto = exp.getIsPhoto();
		repStatus = emptyIfNull(exp.getRepStatus());
		val = new String[17];
		val[0] = account;
		val[1] = accountId;
		val[2] = emptyIfNull(exp.getType());
		val[3] = currencyCode(exp.getCurrency());
		val[4] = exp.getDescription();
		val[5] = exp.getDistance();
		val[6] = exp.getAmount();
		val[7] = notes;
		// Non-null fixes the report: an expense the server has keeps its report.
		val[8] = expenseId;
		val[9] = number;
		val[10] = externalId;
		val[11] = reportName;
		val[12] = exp.getRateunit();
		val[13] = "true".equalsIgnoreCase(exp.getIsBillable()) ? "true" : "false";
		val[14] = displayDate(exp.getDate());
		val[15] = reportId;
		val[16] = projectId;
	}

	/**
	 * Both fragments live in simple_fragment, one of them hidden, so switching tabs keeps what was
	 * typed. Fragments the system restored carry their old arguments, so they are replaced.
	 */
	void addFragments(boolean replaceRestored) {
		Bundle detailArgs = new Bundle();
		detailArgs.putStringArray("val", val);
		detailArgs.putStringArrayList("exptype", types);
		detailArgs.putStringArrayList("expcurrency", currencies);
		detailArgs.putStringArrayList("exprateunit", rateUnits);
		detailArgs.putString("isError", isError);
		detailArgs.putString("error", error);
		detailArgs.putString("repStatus", repStatus);
		// The cancel button shows only with an id, for an expense stored on this device.
		detailArgs.putString("ExpId", isNew ? null : (expenseId != null ? expenseId : externalId));
		detailArgs.putString("expStatus", status);
		detailsFragment = new ExpenseInfos.ExpenseInfosFragment();
		detailsFragment.setArguments(detailArgs);

		Bundle receiptArgs = new Bundle();
		receiptArgs.putBoolean("isnew", isNew);
		receiptArgs.putString("repStatus", repStatus);
		receiptArgs.putString("ExpId", expenseId);
		receiptArgs.putString("ExternalId", externalId);
		receiptArgs.putString("expStatus", status);
		receiptArgs.putString("title", number != null ? number : "New Expense");
		receiptsFragment = new ExpenseReceipts.ExpenseReceiptsFragment();
		receiptsFragment.setArguments(receiptArgs);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (replaceRestored) {
			Fragment old = getSupportFragmentManager().findFragmentByTag(TAG_DETAILS);
			if (old != null)
				ft.remove(old);
			old = getSupportFragmentManager().findFragmentByTag(TAG_RECEIPTS);
			if (old != null)
				ft.remove(old);
		}
		ft.add(R.id.simple_fragment, detailsFragment, TAG_DETAILS);
		ft.add(R.id.simple_fragment, receiptsFragment, TAG_RECEIPTS);
		ft.hide(receiptsFragment);
		ft.commit();
	}

	void addTabs() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Two-digit size, read like ExpenseList reads DropDownTextSize.
		int size = Integer.parseInt(getResources().getString(R.dimen.TabTextSize).substring(0, 2));
		String[] names = { "Details", "Receipts" };
		for (int i = 0; i < names.length; i++) {
			TextView label = new TextView(this);
			label.setText(names[i]);
			label.setTextSize(size);
			label.setGravity(Gravity.CENTER);
			final int index = i;
			actionBar.addTab(actionBar.newTab().setText(names[i]).setCustomView(label)
					.setTabListener(new ActionBar.TabListener() {
						public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
							showTab(index);
						}

						public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
						}

						public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
						}
					}), i == selectedTab);
		}
	}

	void showTab(int index) {
		selectedTab = index;
		Fragment shown = index == 0 ? detailsFragment : receiptsFragment;
		Fragment hidden = index == 0 ? receiptsFragment : detailsFragment;
		getSupportFragmentManager().beginTransaction().show(shown).hide(hidden).commit();
		// Done now, so the menu rebuilt next has the shown fragment's item only.
		getSupportFragmentManager().executePendingTransactions();
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();
		appData.setCurrentActivity(this);
		// Back from the background (status 1): sync once, or tell that the app is offline.
		if (1 == appData.getAppStatus()) {
			if (appData.isNetworkAvailable()) {
				new PSABackgroundSync().initiateSync(this, null);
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
				ConnectivityError.create().show();
			}
			appData.setAppStatus(0);
			TimerSync.startTimer(getApplicationContext());
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (!appData.checkAppStatus().equalsIgnoreCase("com.peldeto.psaexpenseoffline"))
			TimerSync.stopTimer("ExpenseDetails");
	}

	boolean isReadOnly() {
		return "Submitted".equalsIgnoreCase(repStatus) || "Deleted".equalsIgnoreCase(status);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		if (item.getItemId() == 0) {
			// Both fragments' items have id 0: the title tells them apart, else the tab shown.
			String title = item.getTitle() == null ? "" : item.getTitle().toString();
			boolean save = title.equals("Save Expense") || (!title.equals("Capture Receipt") && selectedTab == 0);
			if (!item.isEnabled() || isReadOnly())
				return true;
			if (save)
				saveExpense();
			else
				takePhoto();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ---- the form's clicks (android:onClick in expense_info1 / expense_info) ----

	public void selectReport(View view) {
		if (!view.isClickable() || isReadOnly())
			return;
		startActivityForResult(new Intent(this, ExpenseReportList.class), REPORT_REQUEST);
	}

	public void selectType(View view) {
		pick(view, types, false);
	}

	public void selectCurrency(View view) {
		pick(view, currencies, true);
	}

	public void selectUnit(View view) {
		pick(view, rateUnits, false);
	}

	public void selectDate(View view) {
		if (!view.isClickable() || isReadOnly())
			return;
		new ExpenseInfos.ExpenseInfosFragment.DatePickerFragment().show(getSupportFragmentManager(), "datePicker");
	}

	/** A list dialog over the picklist; the choice goes into the clicked text view. */
	void pick(View view, final List<String> items, final boolean code) {
		if (!view.isClickable() || isReadOnly() || items.isEmpty())
			return;
		final TextView target = (TextView) view;
		String[] entries = items.toArray(new String[items.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setAdapter(new ExpenseInfos.ExpenseInfosFragment.CustomArrayAdapter<String>(this, entries),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String chosen = items.get(which);
						target.setText(code ? currencyCode(chosen) : chosen);
						updateMileageRows();
					}
				});
		builder.create().show();
	}

	/** Amount row, or distance and unit rows for a type the project's limits rate by distance. */
	void updateMileageRows() {
		View vw = detailsFragment.getView();
		if (vw == null)
			return;
		boolean auto = false;
		if (projectId != null) {
			String type = ((TextView) vw.findViewById(R.id.exp_type_values)).getText().toString();
			dbHelper.open();
			auto = dbHelper.isAutoMileage(projectId, type);
			dbHelper.close();
		}
		vw.findViewById(R.id.r1).setVisibility(auto ? View.GONE : View.VISIBLE);
		vw.findViewById(R.id.r3).setVisibility(auto ? View.VISIBLE : View.GONE);
		vw.findViewById(R.id.r4).setVisibility(auto ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for the fragments' own requests are routed by the super class.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REPORT_REQUEST) {
			if (resultCode == RESULT_OK && data != null && data.getStringExtra("report") != null)
				reportPicked(data);
		} else if (requestCode == CAMERA_PIC_REQUEST) {
			// A camera given EXTRA_OUTPUT may return no data; the file tells whether it took one.
			if (camfile != null && camfile.exists()) {
				storeReceipt(BitmapFactory.decodeFile(camfile.getPath()), Uri.fromFile(camfile));
				camfile.delete();
				camfile.getParentFile().delete();
				camfile.getParentFile().getParentFile().delete();
				camfile = null;
			}
		} else if (requestCode == SELECT_PHOTO && data != null && data.getData() != null) {
			Uri imageUri = data.getData();
			InputStream imageStream = null;
			try {
				imageStream = getContentResolver().openInputStream(imageUri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (imageStream != null) {
				storeReceipt(BitmapFactory.decodeStream(imageStream), imageUri);
				try {
					imageStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	void reportPicked(Intent data) {
		reportName = data.getStringExtra("report");
		account = data.getStringExtra("account");
		reportId = data.getStringExtra("reportid");
		projectId = data.getStringExtra("projectId");
		boolean billable = data.getBooleanExtra("isbillable", false);
		View vw = detailsFragment.getView();
		if (vw != null) {
			((TextView) vw.findViewById(R.id.exp_rep_value)).setText(reportName);
			((TextView) vw.findViewById(R.id.exp_acc_value)).setText(account);
			((CheckBox) vw.findViewById(R.id.exp_billable_value)).setChecked(billable);
			// newBundle keeps the pick for a rebuilt view and sets whether billable may change.
			Bundle b = new Bundle();
			b.putString("report", reportName);
			b.putString("account", account);
			b.putString("type", text(vw, R.id.exp_type_values));
			b.putString("currencytype", text(vw, R.id.exp_currency_values));
			b.putString("rateunit", text(vw, R.id.exp_unitofmeasure_values));
			b.putBoolean("isbillable", billable);
			ExpenseInfos.ExpenseInfosFragment.newBundle(b);
		}
		ExpenseInfos.ExpenseInfosFragment.ProjectId = projectId;
		if (val != null) {
			val[0] = account;
			val[11] = reportName;
			val[13] = String.valueOf(billable);
			val[15] = reportId;
			val[16] = projectId;
		}
		updateMileageRows();
	}

	// ---- Save ----

	/** The form as an Expense. */
	Expense formExpense() {
		View vw = detailsFragment.getView();
		String amount = text(vw, R.id.exp_amount_value).trim();
		String distance = text(vw, R.id.exp_distance_value).trim();
		if (amount.length() == 0)
			amount = "0.00";
		Expense exp = new Expense();
		exp.setExternalId(externalId);
		exp.setId(expenseId);
		exp.setNumber(number);
		exp.setDate(storedDate(text(vw, R.id.exp_date_value)));
		exp.setType(text(vw, R.id.exp_type_values));
		String currency = text(vw, R.id.exp_currency_values).trim();
		exp.setCurrency(currency.length() == 0 ? null : currency);
		exp.setAmount(amount);
		exp.setDistance(distance.length() == 0 ? null : distance);
		exp.setDescription(text(vw, R.id.exp_desc_value));
		exp.setNotes(notes);
		exp.setRateunit(text(vw, R.id.exp_unitofmeasure_values));
		exp.setExprepName(reportName);
		exp.setExprepId(reportId);
		exp.setAccount(account);
		exp.setAccountId(accountId);
		exp.setProjectId(projectId);
		exp.setIsBillable(String.valueOf(((CheckBox) vw.findViewById(R.id.exp_billable_value)).isChecked()));
		exp.setIsError("false");
		exp.setRepStatus(repStatus);
		return exp;
	}

	void saveExpense() {
		if (detailsFragment.getView() == null)
			return;
		Expense exp = formExpense();
		String key = expenseId != null ? expenseId : externalId;
		dbHelper.open();
		List<Attachment> local = dbHelper.getLocalAttachmentsForId(key);
		boolean hasReceipts = !local.isEmpty() || !dbHelper.getAttachmentsForId(key).isEmpty();
		exp.setIsPhoto(hasReceipts ? "true" : (isPhoto == null ? "false" : isPhoto));
		ExpenseDetail detail = ExpenseDetailWrap.getExpenseDetail(exp);
		// The wrapper does not copy the error flag.
		detail.setIsError(false);
		Expense pending = expenseId != null ? dbHelper.getExpenseFromToSync(null, expenseId)
				: dbHelper.getExpenseFromToSync(externalId, null);
		boolean queued = "ToSync".equalsIgnoreCase(pending.getStatus());

		if (appData.isNetworkAvailable() && appData.getSyncStatus() == 0) {
			PSABackgroundSync sync = new PSABackgroundSync();
			sync.isFromSave = true;
			if (queued) {
				// The sync sends every ToSync row; this one goes with the new values rather than
				// twice, and stays queued if the push does not get through.
				dbHelper.insertExpense(detail, true);
				if (expenseId != null)
					dbHelper.updateExpenseStatus(expenseId, "Modified");
			} else {
				// Sent like a queued row: with its local receipts and deleted receipt ids.
				List<ExpenseAttachment> attachments = new ArrayList<ExpenseAttachment>();
				for (Attachment a : local) {
					ExpenseAttachment attach = new ExpenseAttachment();
					attach.setAttachId(a.getId());
					attach.setBody(a.getData());
					attach.setContentType(a.getType());
					attach.setFileName(a.getName());
					attachments.add(attach);
				}
				detail.setList_attach(attachments.toArray(new ExpenseAttachment[attachments.size()]));
				detail.setDeletedAttachs(dbHelper.getDeletedAttachmentForExp(key));
				detail.setIsAutoMileage(dbHelper.isAutoMileage(projectId, exp.getType()));
				sync.expenseDetail = detail;
			}
			dbHelper.close();
			// Finishes this activity when saved, or recreates it with the refused expense.
			sync.initiateSync(getApplicationContext(), this);
		} else {
			// Queued in Sync: ToSync, or Error "Select an expense report." without a report.
			dbHelper.insertExpense(detail, true);
			if (expenseId != null)
				dbHelper.updateExpenseStatus(expenseId, "Modified");
			dbHelper.close();
			finish();
		}
	}

	// ---- Cancel a pending change ----

	public void cancelPending(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Cancel Changes")
				.setMessage("This will discard the changes to this expense that are not synchronized, with the receipts added to it since. Do you want to continue?")
				.setCancelable(false)
				.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						dropPendingChange();
						finish();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/** Drops the Sync row and the local receipts; a synced expense goes back to Saved. */
	void dropPendingChange() {
		dbHelper.open();
		dbHelper.deleteLocalAttachmentForExpID(externalId);
		if (expenseId != null) {
			dbHelper.deleteLocalAttachmentForExpID(expenseId);
			dbHelper.deleteExpenseFromSync(expenseId, "Id");
			// Receipts marked Deleted offline belong to the change too.
			for (String attachId : dbHelper.getDeletedAttachmentForExp(expenseId))
				dbHelper.updateAttachmentStatus(attachId, "Saved");
			if (dbHelper.getExpenseForId(expenseId).getExternalId() != null)
				dbHelper.updateExpenseStatus(expenseId, "Saved");
		} else {
			dbHelper.deleteExpenseFromSync(externalId, "ResponseGetExpense");
		}
		dbHelper.close();
	}

	// ---- Capture Receipt (the same choices as PSAExpenseHome.takePhoto) ----

	void takePhoto() {
		final int val = new Random().nextInt(100);
		final CharSequence[] items = { "Camera", "Photo Gallery" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select the Image Source");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				if (item == 0) {
					if (mounted) {
						File fold = new File(Environment.getExternalStorageDirectory().toString() + "/PSA/Cam");
						fold.mkdirs();
						camfile = new File(fold, "img" + val + ".jpg");
						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						cameraIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, 1);
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(camfile));
						startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
					} else {
						insufficientMemory("This device does not contain enough memory to handle receipts correctly. You can still use this app to enter expenses, but you might not be able to carry out certain actions on receipts.");
					}
				} else {
					if (mounted) {
						Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(i, SELECT_PHOTO);
					} else {
						insufficientMemory("Unable to select. This device does not contain enough memory to complete the action.");
					}
				}
			}
		});
		builder.create().show();
	}

	void insufficientMemory(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Insufficient Memory").setMessage(message).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Stores the picture as a local receipt of this expense (its server id, else its external
	 * id). An expense already stored is queued with its photo flag, as ExpenseList's assign does.
	 */
	void storeReceipt(Bitmap bMap, Uri picture) {
		if (bMap == null)
			return;
		Attachment attachment = new Attachment();
		attachment.setData(receiptJpeg(bMap, picture));
		attachment.setExpId(expenseId != null ? expenseId : externalId);
		attachment.setId(null);
		attachment.setName("img" + new Random().nextInt(100));
		attachment.setType("image/jpeg");
		attachment.setExternalId(null);
		dbHelper.open();
		dbHelper.insertAttachment(attachment, true);
		Expense exp = isNew ? null : storedExpense(expenseId, externalId);
		if (exp != null) {
			if (expenseId != null && !"ToSync".equalsIgnoreCase(exp.getStatus()) && !"Error".equalsIgnoreCase(exp.getStatus())
					&& !"Deleted".equalsIgnoreCase(exp.getStatus()))
				dbHelper.updateExpenseStatus(expenseId, "Modified");
			exp.setIsPhoto("true");
			ExpenseDetail detail = ExpenseDetailWrap.getExpenseDetail(exp);
			detail.setIsError(Boolean.valueOf(exp.getIsError()));
			dbHelper.insertExpense(detail, true);
		}
		dbHelper.close();
		// Normally the grid is rebuilt when this activity resumes after the camera or the picker.
		if (receiptsFragment.isResumed())
			receiptsFragment.onResume();
	}

	/**
	 * PSAExpenseHome.copyPhoto's picture rules, returning the bytes: turned by the EXIF
	 * orientation, or by 90 degrees when wider than 850 px without one; at most 850 px wide;
	 * JPEG quality 40.
	 */
	byte[] receiptJpeg(Bitmap bMap, Uri picture) {
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		try {
			// A picked image's content URI names no file, so from API 24 its EXIF is read as a stream.
			ExifInterface exif;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && "content".equals(picture.getScheme())) {
				InputStream exifStream = getContentResolver().openInputStream(picture);
				exif = new ExifInterface(exifStream);
				exifStream.close();
			} else
				exif = new ExifInterface(picture.getPath());
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (Exception e) {
			Log.v("psa", "no EXIF data: " + e.getMessage());
		}
		int rotate = 0;
		if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
			rotate = 270;
		else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
			rotate = 180;
		else if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
			rotate = 90;
		else if (bMap.getWidth() > 850)
			rotate = 90;
		Bitmap turned = bMap;
		if (rotate != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			turned = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);
		}
		Bitmap scaled = turned;
		if (turned.getWidth() > 850) {
			float percent = 850.0f / turned.getWidth();
			scaled = Bitmap.createScaledBitmap(turned, 850, (int) (turned.getHeight() * percent), true);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		scaled.compress(Bitmap.CompressFormat.JPEG, 40, bos);
		return bos.toByteArray();
	}

	// ---- helpers ----

	/** The picklist, plus the expense's own value when the list lacks it or is empty. */
	static ArrayList<String> picklist(List<String> stored, String own, String empty) {
		ArrayList<String> list = new ArrayList<String>(stored);
		if (own != null && own.trim().length() > 0) {
			boolean found = false;
			for (String s : list)
				found |= s.equals(own) || (s.length() >= 3 && s.substring(0, 3).equals(own));
			if (!found)
				list.add(own);
		}
		if (list.isEmpty())
			list.add(empty);
		return list;
	}

	static String text(View vw, int id) {
		CharSequence t = ((TextView) vw.findViewById(id)).getText();
		return t == null ? "" : t.toString();
	}

	static String emptyIfNull(String s) {
		return s == null ? "" : s;
	}

	/** The 3-letter code the fragment matches, from an entry like "USD" or "USD - US Dollar". */
	static String currencyCode(String currency) {
		if (currency == null)
			return "";
		return currency.length() > 3 ? currency.substring(0, 3) : currency;
	}

	/** "yyyy-MM-dd" as stored, to the form's "MMM dd yyyy". */
	static String displayDate(String stored) {
		if (stored == null)
			return new SimpleDateFormat("MMM dd yyyy").format(new Date());
		try {
			return new SimpleDateFormat("MMM dd yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(stored));
		} catch (ParseException e) {
			return stored;
		}
	}

	/** The form's "MMM dd yyyy" (or the date picker's "MMM d yyyy") to the stored "yyyy-MM-dd". */
	static String storedDate(String shown) {
		Date date;
		try {
			date = new SimpleDateFormat("MMM dd yyyy").parse(shown);
		} catch (ParseException e) {
			date = new Date();
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
