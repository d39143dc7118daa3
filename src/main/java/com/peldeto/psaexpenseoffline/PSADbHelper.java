/*
 * Keeps the app's on-device SQLite store and every read and write against it. On construction it
 * copies a prebuilt database from the app assets into the app's database folder when no file
 * exists there, and from then on works only with that copied schema. Callers then set the shared
 * myDataBase handle, either through open() or through one of the Cursor getters that reassign it.
 * After that they call the insert, update, query and delete methods. Rows fall into several
 * groups: reports and expense limits; picklists for currency, rate unit and type; credentials and
 * URL; the last sync time; server expenses in Expense and locally edited expenses queued in Sync;
 * and attachments split between Attachment and Localattachment. Many writes are upserts: update by
 * a key column, then insert when no row matched.
 */
package com.peldeto.psaexpenseoffline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.peldeto.psaexpenseoffline.wrapper.Attachment;
import com.peldeto.psaexpenseoffline.wrapper.Currency;
import com.peldeto.psaexpenseoffline.wrapper.Expense;
import com.peldeto.psaexpenseoffline.wrapper.Rateunit;
import com.peldeto.psaexpenseoffline.wrapper.Report;
import com.peldeto.psaexpenseoffline.wrapper.Type;
import com.sforce.soap.MobileExpenseOfflineAPI.ExpenseDetail;
import com.sforce.soap.MobileExpenseOfflineAPI.ExpenseLimit;
import com.sforce.soap.MobileExpenseOfflineAPI.ExpenseReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * All methods share one SQLiteDatabase field. Several of them assume fixed column positions in the
 * copied schema, so a change to the asset's column order silently shifts the fields they read.
 */
public class PSADbHelper extends SQLiteOpenHelper {

	/**
	 * Replaced in the constructor with the context's real database directory. Because the field is
	 * static, every instance sees the last value assigned.
	 */
	private static String DB_PATH = "data/data/com.peldeto.psaexpenseoffline/databases/";

	/**
	 * Serves as the asset name, the file name on disk and the helper name passed to
	 * SQLiteOpenHelper, so the copied file and the helper's own handle point at the same database.
	 */
	private static String DB_NAME = "PSA.sqlite";

	/**
	 * Every method except the constructor and the lifecycle callbacks reads this field. It stays
	 * null until open(), getReportList, getExpenseInfoList or a getToSyncExpenses overload assigns
	 * it.
	 */
	private SQLiteDatabase myDataBase;

	private Context context;

	/**
	 * Tests only whether a file exists at DB_PATH + DB_NAME and never opens it, so any file at
	 * that path, even an empty one, counts as present.
	 */
	private boolean checkdatabase() {
		boolean checkdb = false;

		try {
			String myPath = DB_PATH + DB_NAME;
			File dbfile = new File(myPath);
			checkdb = dbfile.exists();
		} catch (SQLiteException e) {
			System.out.println("Database doesn't exist");
		}
		return checkdb;
	}

	/**
	 * Streams the bundled asset over whatever file is at the target path. The target's parent
	 * directory must already exist, which createdatabase arranges before calling this.
	 */
	private void copydatabase() throws IOException {
		// Open your local db as the input stream
		InputStream myinput = context.getAssets().open(DB_NAME);
		// Path to the just created empty db
		String outfilename = DB_PATH + DB_NAME;
		// Open the empty db as the output stream
		OutputStream myoutput = new FileOutputStream(outfilename);
		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, so the loop ends there; each pass writes only the
		// bytes actually read, which can be fewer than 1024 on the last chunk.
		while ((length = myinput.read(buffer)) > 0) {
			myoutput.write(buffer, 0, length);
		}
		// Close the streams
		myoutput.flush();
		myoutput.close();
		myinput.close();
	}

	/**
	 * Copies the bundled database only when checkdatabase finds no file. An IOException from the
	 * copy becomes an unchecked Error, so in practice the declared IOException does not come from
	 * the copy step.
	 */
	public void createdatabase() throws IOException {
		boolean dbexist = checkdatabase();
		if (!dbexist) {
			// Opening through the helper first makes the platform create the databases directory
			// and a file at this path, which lets FileOutputStream in copydatabase open the
			// target; the copy then overwrites that file with the asset.
			this.getReadableDatabase();
			try {
				copydatabase();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * Must be called before any method that uses myDataBase directly. getReportList,
	 * getExpenseInfoList and both getToSyncExpenses overloads reassign myDataBase to the helper's
	 * own handle.
	 */
	public void open() {
		// OPEN_READWRITE without the create flag only opens an existing file, so this relies on
		// the constructor having already copied the database into DB_PATH.
		myDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
	}

	@Override
	public synchronized void close() {
		// Closes the directly opened handle first, then lets SQLiteOpenHelper close its own cached
		// handle. myDataBase must have been assigned by open() or a reassigning getter before this
		// runs.
		myDataBase.close();
		super.close();
	}

	/**
	 * Left empty because the full schema arrives with the copied asset file, so the helper has
	 * nothing to create.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Empty as well; the constructor always passes version 1, so no upgrade path is taken.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Resolves DB_PATH from the context before checking for the file, so both the existence check
	 * and the copy use this device's database directory rather than the hard-coded default.
	 */
	public PSADbHelper(Context context) {
		super(context, DB_NAME, null, 1);
		this.context = context;
		// getParent returns the directory without a trailing separator, so "/" is appended;
		// DB_PATH + DB_NAME then forms a valid file path.
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
		boolean dbexist = checkdatabase();
		if (!dbexist) {
			System.out.println("Database doesn't exist");
			try {
				createdatabase();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Flattens each credential row into two consecutive entries. With two rows the result is
	 * [token1, url1, token2, url2]: even indexes hold refresh tokens and odd indexes hold instance
	 * URLs.
	 */
	public ArrayList<String> selectAllCredentials() {
		ArrayList<String> list = new ArrayList<String>();
		Cursor cursor = myDataBase.query("table_credential", new String[] { "refreshTocken", "instanceUrl" }, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				list.add(cursor.getString(0));
				list.add(cursor.getString(1));
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	/**
	 * Returns an open cursor over every Report column and leaves closing it to the caller. It also
	 * replaces myDataBase with the helper's readable handle, so later methods use that handle.
	 */
	public Cursor getReportList() {
		String selectQuery;
		myDataBase = this.getReadableDatabase();
		selectQuery = "select * from Report";
		Cursor cursor = myDataBase.rawQuery(selectQuery, null);
		return cursor;
	}

	/**
	 * Converts the API report into the Report wrapper and upserts it by Id. A null Account or
	 * Assignment is stored as an empty string, and the billable flag is stored as text through
	 * String.valueOf, so a true flag becomes "true".
	 */
	public void insertReport(ExpenseReport report) {
		Report rept = new Report();
		rept.setName(report.getReportName());
		rept.setId(report.getExp_Id());
		rept.setAccount(report.getAccountName());
		rept.setProject(report.getProjectName());
		rept.setProjectId(report.getProjId());
		rept.setAssignment(report.getAssignmentName());
		String isBill = String.valueOf(report.getIsBillable());
		rept.setIsBillable(isBill);
		rept.setStatus(report.getStatus());

		ContentValues values = new ContentValues();
		values.put("Name", rept.getName());
		values.put("Id", rept.getId());
		if (rept.getAccount() == null || rept.getAccount() == "")
			values.put("Account", "");
		else
			values.put("Account", rept.getAccount());
		values.put("Project", rept.getProject());
		values.put("ProjectId", rept.getProjectId());
		if (rept.getAssignment() == null || rept.getAssignment() == "")
			values.put("Assignment", "");
		else
			values.put("Assignment", rept.getAssignment());
		values.put("Isbillable", rept.getIsBillable());
		values.put("Status", rept.getStatus());
		final String selection = "Id=?";
		final String[] selectionArgs = { rept.getId() };
		// update returns the number of rows it changed; zero means no Report with this Id exists
		// yet, so the same values are inserted as a new row.
		int numRows = myDataBase.update("Report", values, selection, selectionArgs);
		if (numRows <= 0) {
			myDataBase.insert("Report", null, values);
		}
	}

	/**
	 * Upserts one expense limit by its limit Id. Rate is stored as the string form of getRate(),
	 * and isAutoMileage later compares that text with "true".
	 */
	public void insertLimitRate(ExpenseLimit limitRate) {
		ContentValues values = new ContentValues();
		values.put("Id", limitRate.getExpLimId());
		values.put("ProjectId", limitRate.getProjectId());
		values.put("Type", limitRate.getExpType());
		values.put("Rate", limitRate.getRate().toString());
		final String selection = "Id=?";
		final String[] selectionArgs = { limitRate.getExpLimId() };
		int numRows = myDataBase.update("ExpenseLimitType", values, selection, selectionArgs);
		if (numRows <= 0) {
			myDataBase.insert("ExpenseLimitType", null, values);
		}
	}

	/**
	 * Builds one placeholder per id. For three ids the joined string is "?,?,?", giving "Delete
	 * FROM ExpenseLimitType WHERE Id IN (?,?,?);" with the ids bound in order. The array must hold
	 * at least one element; a null first element skips the delete entirely.
	 */
	public void deleteLimitsRate(String[] LimitIds) {
		if (LimitIds[0] != null) {
			final String delete_query = "Delete FROM ExpenseLimitType WHERE Id IN (%s);";
			final String args = TextUtils.join(",", Collections.nCopies(LimitIds.length, "?"));
			myDataBase.execSQL(String.format(delete_query, args), LimitIds);
		}
	}

	/**
	 * Collects Projectid from every Report row and removes duplicates through a HashSet, so the
	 * returned order is not the table order. Returns null, not an empty array, when Report has no
	 * rows.
	 */
	public String[] getProjectIds() {
		String[] projectIds = null;
		String query = "Select Projectid from Report";
		Cursor cur = myDataBase.rawQuery(query, null);
		if (cur.moveToFirst()) {
			List<String> projIds = new ArrayList<String>();
			do {
				projIds.add(cur.getString(0));
			} while (cur.moveToNext());
			Set<String> projectIdsSet = new HashSet<String>(projIds);
			projectIds = projectIdsSet.toArray(new String[projectIdsSet.size()]);
		}
		cur.close();
		return projectIds;
	}

	/**
	 * Deletes the report's queued Sync expenses first, then the Report row itself, reusing the
	 * same single-element argument array for both deletes. Rows in Expense are left untouched.
	 */
	public void deleteReport(String repId) {
		String selection = "Exprepid=?";
		String[] selectionArgs = { repId };
		myDataBase.delete("Sync", selection, selectionArgs);
		selection = "Id=?";
		myDataBase.delete("Report", selection, selectionArgs);
	}

	/**
	 * Always restricted to Saved rows, newest Date first. Dates are written as yyyy-MM-dd text by
	 * insertExpense, so text ordering matches calendar ordering. The cursor stays open for the
	 * caller, and myDataBase is reassigned as in getReportList.
	 */
	public Cursor getExpenseInfoList(String status, int filter) {
		String selectQuery = null;
		myDataBase = this.getReadableDatabase();
		switch (filter) {
		// Filter 2 keeps expenses with photos and filter 3 keeps those without; the Isphoto column
		// holds the texts "true" or "false" written by insertExpense and updateIsPhoto.
		case 2:
			selectQuery = "select * from Expense where Isphoto = 'true' and Status = 'Saved' ORDER BY Date DESC";
			break;
		case 3:
			selectQuery = "select * from Expense where Isphoto = 'false' and Status = 'Saved' ORDER BY Date DESC";
			break;
		default:
			selectQuery = "select * from Expense where Status = 'Saved' ORDER BY Date DESC";
			break;
		}
		Cursor cursor = myDataBase.rawQuery(selectQuery, null);
		return cursor;
	}

	/**
	 * Filters 1 to 6 use fixed queries and do not look at status. Any other filter binds status as
	 * the Status value, so status must be non-null on that path. Every query orders by Date
	 * descending, and the caller must close the returned cursor.
	 */
	public Cursor getToSyncExpenses(String status, int filter) {
		String selectQuery = null;
		String[] selectionArgs = null;
		myDataBase = this.getReadableDatabase();
		switch (filter) {
		case 1:
			selectQuery = "select * from Sync ORDER BY Date DESC";
			break;
		case 2:
			selectQuery = "select * from Sync WHERE Isphoto = 'true' ORDER BY Date DESC";
			break;
		case 3:
			selectQuery = "select * from Sync WHERE Isphoto = 'false' ORDER BY Date DESC";
			break;
		case 4:
			// Filter 4 returns both rows still waiting to sync and rows marked Deleted, since both
			// need to be sent to the server.
			selectQuery = "select * from Sync WHERE Status = 'ToSync' or Status = 'Deleted'   ORDER BY Date DESC";
			break;
		case 5:
			selectQuery = "select * from Sync WHERE Status = 'Error' ORDER BY Date DESC";
			break;
		case 6:
			selectQuery = "select * from Sync WHERE Exprepid is null ORDER BY Date DESC";
			break;
		default:
			// For example, filter 0 with status "ToSync" selects Status = 'ToSync' or 'Deleted',
			// while filter 0 with status "Error" selects only Status = 'Error'.
			if (status.equalsIgnoreCase("ToSync")) {
				selectQuery = "select * from Sync WHERE Status = ? or Status = 'Deleted' ORDER BY Date DESC";
			} else {
				selectQuery = "select * from Sync WHERE Status = ? ORDER BY Date DESC";
			}
			selectionArgs = new String[] { status };
			break;
		}
		Cursor cursor = myDataBase.rawQuery(selectQuery, selectionArgs);
		return cursor;
	}

	/**
	 * Maps one API expense into an Expense wrapper and stores it. When local is false, it is a
	 * server copy written to Expense with status Saved and upserted by Id. When local is true, it
	 * is a device-side edit queued in Sync, upserted by Externalid, with a status chosen from the
	 * report link and the error flag.
	 */
	public void insertExpense(ExpenseDetail expDetail, Boolean local) {
		final Expense exp = new Expense();
		// A missing external id is replaced by a random UUID, so every stored row has a non-null
		// Externalid to key on.
		if (expDetail.getExternalId() != null) {
			exp.setExternalId(expDetail.getExternalId());
		} else {
			final String UID = UUID.randomUUID().toString();
			exp.setExternalId(UID);
		}
		exp.setNumber(expDetail.getExpenseNumber());
		if (expDetail.getExpenseId() != null) {
			exp.setId(expDetail.getExpenseId().toString());
		}
		if (expDetail.getExpenseDate() != null) {
			// The calendar is cast to GregorianCalendar and switched to GMT before formatting, so
			// the stored day is the GMT calendar day of that instant. An instant at local midnight
			// in a zone ahead of GMT therefore formats as the previous day. The caller's calendar
			// object is changed as well.
			final GregorianCalendar exp_date_cal = (GregorianCalendar) expDetail.getExpenseDate();
			exp_date_cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			final String expense_date = DateFormat.format("yyyy-MM-dd", exp_date_cal).toString();
			exp.setDate(expense_date);
		}
		// getExpenseType must be non-null here because toString is called on it directly.
		exp.setType(expDetail.getExpenseType().toString());
		if (expDetail.getExpenseAmount() != null) {
			exp.setAmount(expDetail.getExpenseAmount().toString());
		} else {
			exp.setAmount(null);
		}
		exp.setCurrency(expDetail.getCurrencyIsoCode());
		// A null or empty description, and likewise notes, rate unit, account, account id and
		// error below, is stored as an empty string rather than NULL.
		if (expDetail.getDescription() == null || expDetail.getDescription() == "") {
			exp.setDescription("");
		} else {
			exp.setDescription(expDetail.getDescription());
		}
		if (expDetail.getDistance() != null) {
			exp.setDistance(expDetail.getDistance().toString());
		} else {
			exp.setDistance(null);
		}
		if (expDetail.getNotes() == null || expDetail.getNotes() == "") {
			exp.setNotes("");
		} else {
			exp.setNotes(expDetail.getNotes());
		}
		if (expDetail.getRateUnit() == null || expDetail.getRateUnit() == "") {
			exp.setRateunit("");
		} else {
			exp.setRateunit(expDetail.getRateUnit());
		}
		exp.setExprepName(expDetail.getExpRepName());
		exp.setExprepId(expDetail.getExpenseReport());
		if (expDetail.getAccount() == null || expDetail.getAccount() == "") {
			exp.setAccount("");
		} else {
			exp.setAccount(expDetail.getAccount());
		}
		if (expDetail.getAccountId() == null || expDetail.getAccountId() == "") {
			exp.setAccountId("");
		} else {
			exp.setAccountId(expDetail.getAccountId());
		}
		exp.setProjectId(expDetail.getProjectId());
		if (expDetail.getIsBillable() != null) {
			exp.setIsBillable(expDetail.getIsBillable().toString());
		} else {
			exp.setIsBillable("");
		}
		if (expDetail.getIsError() != null) {
			exp.setIsError(expDetail.getIsError().toString());
		} else {
			exp.setIsError("false");
		}
		if (expDetail.getIsPhotoAttached() != null) {
			exp.setIsPhoto(expDetail.getIsPhotoAttached().toString());
		} else {
			exp.setIsPhoto("false");
		}
		if (expDetail.getError() == null || expDetail.getError() == "") {
			exp.setError("");
		} else {
			exp.setError(expDetail.getError());
		}
		if (expDetail.getIsError() != null) {
			exp.setIsError(expDetail.getIsError().toString());
		} else {
			exp.setIsError("false");
		}
		// Server copies are always Saved; only local edits go through the status rules below.
		if (!local) {
			exp.setStatus("Saved");
		} else {
			// For local Auto Mileage expenses, compared without regard to case, the amount is
			// overwritten with "0.00" whatever value was supplied.
			if (exp.getType().equalsIgnoreCase("Auto Mileage")) {
				exp.setAmount("0.00");
			}
			// A local expense with no report is forced into Error with a fixed message, overriding
			// any incoming error flag or text. Otherwise an incoming IsError of "true" gives Error
			// and keeps its message, and anything else gives ToSync.
			if (expDetail.getExpenseReport() == null) {
				exp.setStatus("Error");
				exp.setIsError("true");
				exp.setError("Select an expense report.");
			} else if (exp.getIsError().equalsIgnoreCase("true")) {
				exp.setStatus("Error");
			} else {
				exp.setStatus("ToSync");
			}
		}
		exp.setRepStatus(expDetail.getExpStatus());
		final ContentValues values = new ContentValues();
		values.put("Externalid", exp.getExternalId());
		values.put("Number", exp.getNumber());
		values.put("Id", exp.getId());
		values.put("Date", exp.getDate());
		values.put("Type", exp.getType());
		values.put("Amount", exp.getAmount());
		values.put("Currency", exp.getCurrency());
		values.put("Description", exp.getDescription());
		values.put("Distance", exp.getDistance());
		values.put("Notes", exp.getNotes());
		values.put("Rateunit", exp.getRateunit());
		values.put("Exprepname", exp.getExprepName());
		values.put("Exprepid", exp.getExprepId());
		values.put("Account", exp.getAccount());
		values.put("Accountid", exp.getAccountId());
		values.put("Projectid", exp.getProjectId());
		values.put("Isbillable", exp.getIsBillable());
		values.put("Iserror", exp.getIsError());
		values.put("Isphoto", exp.getIsPhoto());
		values.put("Error", exp.getError());
		values.put("Status", exp.getStatus());
		values.put("Repstatus", exp.getRepStatus());
		// Server rows are matched on the server Id; local rows are matched on Externalid because a
		// local expense may not have a server Id yet.
		if (!local) {
			final String selection = "Id=?";
			final String[] selectionArgs = { exp.getId() };
			final int numRows = myDataBase.update("Expense", values, selection, selectionArgs);
			if (numRows <= 0) {
				myDataBase.insert("Expense", null, values);
			}
		} else {
			final String selection = "Externalid=?";
			final String[] selectionArgs = { exp.getExternalId() };
			// A repeated call with the same external id updates the queued row in place instead of
			// adding a second Sync entry.
			final int numRows = myDataBase.update("Sync", values, selection, selectionArgs);
			if (numRows <= 0) {
				myDataBase.insert("Sync", null, values);
			}
		}
	}

	/**
	 * Stores an attachment with Status reset to Saved. Server attachments go to Attachment keyed
	 * by Id. Local ones go to Localattachment keyed by Id when present, and by Externalid
	 * otherwise.
	 */
	public void insertAttachment(Attachment expAttachments, Boolean isLocal) {
		final ContentValues values = new ContentValues();
		values.put("Data", expAttachments.getData());
		values.put("Name", expAttachments.getName());
		values.put("Type", expAttachments.getType());
		values.put("Id", expAttachments.getId());
		values.put("Expid", expAttachments.getExpId());
		values.put("Status", "Saved");
		if (!isLocal) {
			final String selection = "Id=?";
			final String[] selectionArgs = { expAttachments.getId() };
			if (expAttachments.getExternalId() == null) {
				values.put("Externalid", UUID.randomUUID().toString());
			} else {
				values.put("Externalid", expAttachments.getExternalId());
			}
			final int num = myDataBase.update("Attachment", values, selection, selectionArgs);
			if (num <= 0) {
				myDataBase.insert("Attachment", null, values);
			}
		} else {
			if (expAttachments.getExternalId() == null) {
				values.put("Externalid", UUID.randomUUID().toString());
			} else {
				values.put("Externalid", expAttachments.getExternalId());
			}
			String selection;
			String[] selectionArgs;
			if (expAttachments.getId() != null) {
				selection = "Id=?";
				selectionArgs = new String[] { expAttachments.getId() };
			} else {
				selection = "Externalid=?";
				// When the external id was just generated, the lookup uses that same new value.
				// The update then matches nothing and the attachment is inserted as a new row.
				if (expAttachments.getExternalId() == null) {
					selectionArgs = new String[] { values.get("Externalid").toString() };
				} else {
					selectionArgs = new String[] { expAttachments.getExternalId() };
				}
			}
			final int num = myDataBase.update("Localattachment", values, selection, selectionArgs);
			if (num <= 0) {
				myDataBase.insert("Localattachment", null, values);
			}
		}
	}

	/**
	 * Changes only the Attachment table; Localattachment rows keep their own status.
	 */
	public void updateAttachmentStatus(String AttachId, String status) {
		final ContentValues values = new ContentValues();
		values.put("Status", status);
		final String selection = "Id=?";
		final String[] selectionArgs = { AttachId };
		myDataBase.update("Attachment", values, selection, selectionArgs);
	}

	/**
	 * For "Deleted", compared without regard to case, expId is matched as the server Id; for any
	 * other status it is matched as the Externalid. Callers must pass the matching kind of
	 * identifier. Rows marked Deleted are later collected by getIdsForDeleteExpenses.
	 */
	public void updateSyncExpenseStatus(String expId, String status) {
		if (status.equalsIgnoreCase("Deleted")) {
			final ContentValues values = new ContentValues();
			values.put("Status", status);
			final String selection = "Id=?";
			final String[] selectionArgs = { expId };
			myDataBase.update("Sync", values, selection, selectionArgs);
		} else {
			final ContentValues values = new ContentValues();
			values.put("Status", status);
			final String selection = "Externalid = ?";
			final String[] selectionArgs = { expId };
			myDataBase.update("Sync", values, selection, selectionArgs);
		}
	}

	/**
	 * Sets Status on the server copy in Expense, matched by server Id.
	 */
	public void updateExpenseStatus(String expId, String status) {
		final ContentValues values = new ContentValues();
		values.put("Status", status);
		final String selection = "Id=?";
		final String[] selectionArgs = { expId };
		myDataBase.update("Expense", values, selection, selectionArgs);
	}

	/**
	 * Writes the flag as the text "true" or "false", the same form that the Isphoto filters in the
	 * cursor queries compare against.
	 */
	public void updateIsPhoto(String expId, Boolean isPhoto) {
		final ContentValues values = new ContentValues();
		values.put("Isphoto", String.valueOf(isPhoto));
		final String selection = "Id=?";
		final String[] selectionArgs = { expId };
		myDataBase.update("Expense", values, selection, selectionArgs);
	}

	/**
	 * Links a queued Sync expense to a report, account and project, matched by Externalid. Status
	 * is not part of the update, so a row previously set to Error by insertExpense keeps that
	 * status unless it is changed separately.
	 */
	public void updateExpenseReportForBatchAssociation(String externalID, String reportName, String reportId, String expenseAccount,
			String projectID, String isError) {
		final ContentValues values = new ContentValues();
		values.put("Exprepname", reportName);
		values.put("Exprepid", reportId);
		values.put("Account", expenseAccount);
		values.put("Projectid", projectID);
		values.put("Iserror", isError);
		final String selection = "Externalid = ?";
		final String[] selectionArgs = { externalID };
		myDataBase.update("Sync", values, selection, selectionArgs);
	}

	/**
	 * Reads columns by position 0 to 21, so the Expense table's column order must match the
	 * wrapper mapping here. If several rows match, the last one wins; if none match, an Expense
	 * with no fields set is returned rather than null.
	 */
	public Expense getExpenseForId(String ExpId) {
		final Expense exp = new Expense();
		Log.v("Expense Id ======= ", "" + ExpId);
		final String selection = "Id=?";
		final String[] selectionArgs = { ExpId };
		Cursor cur = myDataBase.query("Expense", null, selection, selectionArgs, null, null, null);
		if (cur.moveToFirst()) {
			do {
				exp.setExternalId(cur.getString(0));
				exp.setNumber(cur.getString(1));
				exp.setId(cur.getString(2));
				exp.setDate(cur.getString(3));
				exp.setType(cur.getString(4));
				exp.setAmount(cur.getString(5));
				exp.setCurrency(cur.getString(6));
				exp.setDescription(cur.getString(7));
				exp.setDistance(cur.getString(8));
				exp.setNotes(cur.getString(9));
				exp.setRateunit(cur.getString(10));
				exp.setExprepName(cur.getString(11));
				exp.setExprepId(cur.getString(12));
				exp.setAccount(cur.getString(13));
				exp.setAccountId(cur.getString(14));
				exp.setProjectId(cur.getString(15));
				exp.setIsBillable(cur.getString(16));
				exp.setIsError(cur.getString(17));
				exp.setIsPhoto(cur.getString(18));
				exp.setError(cur.getString(19));
				exp.setStatus(cur.getString(20));
				exp.setRepStatus(cur.getString(21));
			} while (cur.moveToNext());
		}
		cur.close();
		Log.v("Get Expense from id ======== ", "" + exp);
		return exp;
	}

	/**
	 * Looks up the Sync row by server Id when expId is non-null and by Externalid otherwise, using
	 * the same positional column mapping as getExpenseForId.
	 */
	public Expense getExpenseFromToSync(String extId, String expId) {
		final Expense exp = new Expense();
		String selection;
		String[] selectionArgs;
		if (expId == null) {
			selection = "Externalid=?";
			selectionArgs = new String[] { extId };
		} else {
			selection = "Id=?";
			selectionArgs = new String[] { expId };
		}
		final Cursor cur = myDataBase.query("Sync", null, selection, selectionArgs, null, null, null);
		if (cur.moveToFirst()) {
			do {
				exp.setExternalId(cur.getString(0));
				exp.setNumber(cur.getString(1));
				exp.setId(cur.getString(2));
				exp.setDate(cur.getString(3));
				exp.setType(cur.getString(4));
				exp.setAmount(cur.getString(5));
				exp.setCurrency(cur.getString(6));
				exp.setDescription(cur.getString(7));
				exp.setDistance(cur.getString(8));
				exp.setNotes(cur.getString(9));
				exp.setRateunit(cur.getString(10));
				exp.setExprepName(cur.getString(11));
				exp.setExprepId(cur.getString(12));
				exp.setAccount(cur.getString(13));
				exp.setAccountId(cur.getString(14));
				exp.setProjectId(cur.getString(15));
				exp.setIsBillable(cur.getString(16));
				exp.setIsError(cur.getString(17));
				exp.setIsPhoto(cur.getString(18));
				exp.setError(cur.getString(19));
				exp.setStatus(cur.getString(20));
				exp.setRepStatus(cur.getString(21));
			} while (cur.moveToNext());
		}
		cur.close();
		Log.v("psa", "Get Expense from external id ========" + exp);
		return exp;
	}

	/**
	 * Removes the expenses from Expense and Sync and their attachments from both attachment
	 * tables. The placeholder list is built once and reused; for two ids each statement ends in IN
	 * (?,?). The array must be non-empty, and a null first element skips all four deletes.
	 */
	public void deleteExpense(String[] ExpIds) {
		if (ExpIds[0] != null) {
			final String delete_query = "Delete FROM Expense WHERE Id IN (%s);";
			final String args = TextUtils.join(",", Collections.nCopies(ExpIds.length, "?"));
			myDataBase.execSQL(String.format(delete_query, args), ExpIds);
			myDataBase.execSQL(String.format("Delete FROM Sync WHERE Id IN (%s);", args), ExpIds);
			myDataBase.execSQL(String.format("Delete FROM Attachment WHERE Expid IN (%s);", args), ExpIds);
			myDataBase.execSQL(String.format("Delete FROM Localattachment WHERE Expid IN (%s);", args), ExpIds);
		}
	}

	/**
	 * Insert-if-absent per name: the update writes the same value back and matters only through
	 * its row count. A name repeated in the array is therefore stored once. insertRateunit and
	 * insertType follow the same pattern.
	 */
	public void insertCurrency(String[] currency) {
		for (int i = 0; i < currency.length; i++) {
			final Currency cur = new Currency();
			cur.setName(currency[i]);
			final ContentValues values = new ContentValues();
			values.put("Name", cur.getName());
			final String selection = "Name=?";
			final String[] selectionArgs = { cur.getName() };
			final int numRows = myDataBase.update("Currency", values, selection, selectionArgs);
			if (numRows <= 0) {
				myDataBase.insert("Currency", null, values);
			}
		}
	}

	public void insertRateunit(String[] rateunit) {
		for (int i = 0; i < rateunit.length; i++) {
			final Rateunit rate = new Rateunit();
			rate.setName(rateunit[i]);
			final ContentValues values = new ContentValues();
			values.put("Name", rate.getName());
			final String selection = "Name=?";
			final String[] selectionArgs = { rate.getName() };
			final int numRows = myDataBase.update("Rateunit", values, selection, selectionArgs);
			if (numRows <= 0) {
				myDataBase.insert("Rateunit", null, values);
			}
		}
	}

	public void insertType(String[] type) {
		for (int i = 0; i < type.length; i++) {
			final Type typ = new Type();
			typ.setName(type[i]);
			final ContentValues values = new ContentValues();
			values.put("Name", typ.getName());
			final String selection = "Name=?";
			final String[] selectionArgs = { typ.getName() };
			final int numRows = myDataBase.update("Type", values, selection, selectionArgs);
			if (numRows <= 0) {
				myDataBase.insert("Type", null, values);
			}
		}
	}

	/**
	 * Returns column 0 of every Type row in the order the query yields them, or an empty list when
	 * the table is empty.
	 */
	public List<String> getType() {
		final List<String> types = new ArrayList<String>();
		final Cursor cur = myDataBase.query("Type", null, null, null, null, null, null);
		if (cur.moveToFirst()) {
			do {
				types.add(cur.getString(0));
			} while (cur.moveToNext());
		}
		cur.close();
		return types;
	}

	/**
	 * Same pattern as getType, reading the Rateunit table.
	 */
	public List<String> getRateUnit() {
		final List<String> rateunits = new ArrayList<String>();
		final Cursor cur = myDataBase.query("Rateunit", null, null, null, null, null, null);
		if (cur.moveToFirst()) {
			do {
				rateunits.add(cur.getString(0));
			} while (cur.moveToNext());
		}
		cur.close();
		return rateunits;
	}

	/**
	 * Same pattern as getType, reading the Currency table.
	 */
	public List<String> getCurrency() {
		final List<String> currency = new ArrayList<String>();
		final Cursor cur = myDataBase.query("Currency", null, null, null, null, null, null);
		if (cur.moveToFirst()) {
			do {
				currency.add(cur.getString(0));
			} while (cur.moveToNext());
		}
		cur.close();
		return currency;
	}

	/**
	 * Updates the row whose rowid is 1. Only when no such row exists is a new row inserted with
	 * the given time.
	 */
	public void updateLastSyncTime(String syncTime) {
		final ContentValues contents = new ContentValues();
		contents.put("LastSyncTime", syncTime);
		final String selection = "rowid=1";
		final int numRows = myDataBase.update("SyncTime", contents, selection, null);
		if (numRows <= 0) {
			myDataBase.insert("SyncTime", null, contents);
		}
	}

	/**
	 * Walks every row and keeps the value from the last one read. Returns null when SyncTime is
	 * empty.
	 */
	public String getLastSyncTime() {
		String lastSyncTime = null;
		final Cursor cur = myDataBase.query("SyncTime", new String[] { "LastSyncTime" }, null, null, null, null, null);
		if (cur.moveToFirst()) {
			do {
				lastSyncTime = cur.getString(0);
			} while (cur.moveToNext());
		}
		cur.close();
		return lastSyncTime;
	}

	/**
	 * Counts stored credential rows without reading them; for example, 0 means no refresh token
	 * has been saved yet.
	 */
	public int getCountRefreshToken() {
		final Cursor cursor = myDataBase.query("table_credential", new String[] { "refreshTocken" }, null, null, null, null, null);
		final int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Number of rows in table_URL.
	 */
	public int getCountUrl() {
		final Cursor cursor = myDataBase.query("table_URL", new String[] { "Url" }, null, null, null, null, null);
		final int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Returns every stored URL in query order, or an empty list when none exist.
	 */
	public List<String> selectAllUrl() {
		final List<String> list = new ArrayList<String>();
		final Cursor cursor = myDataBase.query("table_URL", new String[] { "Url" }, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				list.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	/**
	 * No where clause, so every row in table_URL is set to this value. With an empty table nothing
	 * changes, so insertUrl must have added a row first.
	 */
	public void updateUrl(String name) {
		final ContentValues args = new ContentValues();
		args.put("Url", name);
		myDataBase.update("table_URL", args, null, null);
	}

	/**
	 * Plain insert, so repeated calls add more rows; String.valueOf turns a null argument into the
	 * text "null".
	 */
	public void insertUrl(String Url) {
		myDataBase.execSQL("INSERT INTO table_URL(Url) VALUES(?)", new Object[] { String.valueOf(Url) });
	}

	public void deleteAllUrl() {
		myDataBase.delete("table_URL", null, null);
	}

	/**
	 * Same count as getCountRefreshToken: one per row in table_credential.
	 */
	public int getTockenCount() {
		final Cursor cursor = myDataBase.query("table_credential", new String[] { "refreshTocken" }, null, null, null, null, null);
		final int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Only the refresh-token column, one entry per credential row.
	 */
	public List<String> selectAllTocken() {
		final List<String> list = new ArrayList<String>();
		final Cursor cursor = myDataBase.query("table_credential", new String[] { "refreshTocken" }, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				list.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	/**
	 * Only the instance URL column, in the same row order as selectAllTocken, so matching indexes
	 * belong to the same credential row.
	 */
	public List<String> getInstanceUrl() {
		final List<String> list = new ArrayList<String>();
		final Cursor cursor = myDataBase.query("table_credential", new String[] { "instanceUrl" }, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				list.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	/**
	 * Appends a credential row without checking for an existing one, so deleteAllTocken is what
	 * clears older entries. As in insertUrl, a null argument is stored as the text "null".
	 */
	public void insertRefreshTocken(String refreshTocken, String instanceUrl) {
		myDataBase.execSQL("INSERT INTO table_credential(refreshTocken,instanceUrl) values(?,?)",
				new Object[] { String.valueOf(refreshTocken), String.valueOf(instanceUrl) });
	}

	public void deleteAllTocken() {
		myDataBase.delete("table_credential", null, null);
	}

	/**
	 * Counts every Sync row regardless of status, including Error and Deleted ones.
	 */
	public int expenseCountInToSync() {
		final Cursor cur = myDataBase.query("Sync", null, null, null, null, null, null);
		final int count = cur.getCount();
		cur.close();
		return count;
	}

	/**
	 * Counts server attachments for the expense whatever their Status.
	 */
	public int attachcount(String expid) {
		final String query = "Select Id FROM Attachment WHERE Expid = ?";
		final Cursor cur = myDataBase.rawQuery(query, new String[] { String.valueOf(expid) });
		final int count = cur.getCount();
		cur.close();
		return count;
	}

	/**
	 * Collects server Ids of Sync rows marked Deleted into an array sized from the cursor count.
	 * Returns null, not an empty array, when there are none, so callers must check before passing
	 * the result to deleteExpense.
	 */
	public String[] getIdsForDeleteExpenses() {
		String[] deleteIds = null;
		final String query = "select Id from Sync WHERE Status = 'Deleted'";
		final Cursor cur = myDataBase.rawQuery(query, null);
		if (cur.moveToFirst()) {
			int i = 0;
			deleteIds = new String[cur.getCount()];
			do {
				deleteIds[i] = cur.getString(0);
				i = i + 1;
			} while (cur.moveToNext());
		}
		cur.close();
		return deleteIds;
	}

	/**
	 * Unlike the two-argument overload, this matches the given status exactly and never adds
	 * Deleted rows. It reassigns myDataBase to the writable handle, and the caller closes the
	 * cursor.
	 */
	public Cursor getToSyncExpenses(String status) {
		String selectQuery;
		myDataBase = this.getWritableDatabase();
		selectQuery = "select * from Sync WHERE Status = ? ORDER BY Date DESC";
		Cursor cursor = myDataBase.rawQuery(selectQuery, new String[] { String.valueOf(status) });
		return cursor;
	}

	/**
	 * When fromWhichRespone is "ResponseGetExpense", compared without regard to case, the first
	 * argument is treated as an external id; otherwise the same value is matched against the
	 * server Id.
	 */
	public void deleteExpenseFromSync(String Externalid, String fromWhichRespone) {
		String selection;
		String[] selectionArgs;
		if (fromWhichRespone.equalsIgnoreCase("ResponseGetExpense")) {
			selection = "Externalid=?";
			selectionArgs = new String[] { Externalid };
		} else {
			selection = "Id=?";
			selectionArgs = new String[] { Externalid };
		}
		myDataBase.delete("Sync", selection, selectionArgs);
	}

	/**
	 * Deletes every row of the named table. The name is passed straight through as the table
	 * argument, so it must be an existing table such as Currency, Rateunit or Type.
	 */
	public void deletePicklist(String picklist) {
		myDataBase.delete(picklist, null, null);
	}

	/**
	 * Only attachments still marked Saved. Columns are read by position: 0 data blob, 1 name, 2
	 * type, 3 id, 4 external id, 5 expense id. The count check keeps the do-while from reading a
	 * cursor with no rows.
	 */
	public List<Attachment> getAttachmentsForId(String id) {
		final String query = "Select * from Attachment WHERE Expid = ? and Status = 'Saved'";
		Cursor cursor = myDataBase.rawQuery(query, new String[] { String.valueOf(id) });
		final List<Attachment> attachments = new ArrayList<Attachment>();
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				final Attachment attach = new Attachment();
				final byte[] byt = cursor.getBlob(0);
				attach.setData(byt);
				attach.setName(cursor.getString(1));
				attach.setType(cursor.getString(2));
				attach.setId(cursor.getString(3));
				attach.setExpId(cursor.getString(5));
				attach.setExternalId(cursor.getString(4));
				attachments.add(attach);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return attachments;
	}

	/**
	 * Ids of all server attachments for the expense, whatever their status; empty list when none.
	 */
	public List<String> getAttachIdsForExp(String id) {
		final String query = "Select Id from Attachment WHERE Expid = ?";
		Cursor cursor = myDataBase.rawQuery(query, new String[] { String.valueOf(id) });
		final List<String> attachIds = new ArrayList<String>();
		Log.v("psa", "Attachment count ++++++++" + cursor.getCount());
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				attachIds.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return attachIds;
	}

	/**
	 * Local attachments for the expense, using the same positional column layout as the Attachment
	 * reads.
	 */
	public List<Attachment> getLocalAttachmentsForId(String id) {
		final String query = "Select * from Localattachment WHERE Expid = ?";
		Cursor cursor = myDataBase.rawQuery(query, new String[] { String.valueOf(id) });
		final List<Attachment> attachments = new ArrayList<Attachment>();
		Log.v("psa", "Localattachment count ++++++++" + cursor.getCount());
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				final Attachment attach = new Attachment();
				Log.v("psa", "attachment name ++++++++" + cursor.getString(1));
				final byte[] byt = cursor.getBlob(0);
				attach.setData(byt);
				attach.setName(cursor.getString(1));
				attach.setType(cursor.getString(2));
				attach.setId(cursor.getString(3));
				attach.setExpId(cursor.getString(5));
				attach.setExternalId(cursor.getString(4));
				attachments.add(attach);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return attachments;
	}

	/**
	 * Same as getAttachmentsForId but without the Saved filter, so Deleted attachments are
	 * included too.
	 */
	public List<Attachment> getAllAttachmentsForId(String id) {
		final String query = "Select * from Attachment WHERE Expid = ?";
		Cursor cursor = myDataBase.rawQuery(query, new String[] { String.valueOf(id) });
		final List<Attachment> attachments = new ArrayList<Attachment>();
		Log.v("psa", "Localattachment count ++++++++" + cursor.getCount());
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				final Attachment attach = new Attachment();
				final byte[] byt = cursor.getBlob(0);
				attach.setData(byt);
				attach.setName(cursor.getString(1));
				attach.setType(cursor.getString(2));
				attach.setId(cursor.getString(3));
				attach.setExpId(cursor.getString(5));
				attach.setExternalId(cursor.getString(4));
				attachments.add(attach);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return attachments;
	}

	/**
	 * Runs two deletes because a local attachment's Expid may hold either the server id or the
	 * expense's external id; each count is logged separately.
	 */
	public void deleteLocalAttachmentsAfterSync(String expID, String externalID) {
		final String selection = "Expid = ?";
		final String[] selectionArgs = { expID };
		final int count = myDataBase.delete("Localattachment", selection, selectionArgs);
		Log.v("psa", "LOCAL ATTACHMENTS DELTE FOR PARTICULAR ID " + count);
		final String selection1 = "Expid = ?";
		final String[] selectionArgs1 = { externalID };
		final int count1 = myDataBase.delete("Localattachment", selection1, selectionArgs1);
		Log.v("psa", "LOCAL ATTACHMENTS DELTE FOR PARTICULAR ID " + count1);
	}

	/**
	 * Local attachments whose Expid is NULL, meaning not yet tied to any expense.
	 */
	public List<Attachment> getGalleryAttachment() {
		final String query = "Select * from Localattachment WHERE Expid IS NULL";
		Cursor cursor = myDataBase.rawQuery(query, null);
		final List<Attachment> attachments = new ArrayList<Attachment>();
		Log.v("psa", "Localattachment count ++++++++" + cursor.getCount());
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				final Attachment attach = new Attachment();
				final byte[] byt = cursor.getBlob(0);
				attach.setData(byt);
				attach.setName(cursor.getString(1));
				attach.setType(cursor.getString(2));
				attach.setId(cursor.getString(3));
				attach.setExpId(cursor.getString(5));
				attach.setExternalId(cursor.getString(4));
				attachments.add(attach);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return attachments;
	}

	/**
	 * Deletes the same ids from both attachment tables in one pass, with the same placeholder list
	 * as deleteExpense. The array must be non-empty, and a null first element skips both deletes.
	 */
	public void deleteAttachment(String[] AttchId) {
		if (AttchId[0] != null) {
			final String delete_query = "Delete FROM Attachment WHERE Id IN (%s);";
			final String args = TextUtils.join(",", Collections.nCopies(AttchId.length, "?"));
			myDataBase.execSQL(String.format(delete_query, args), AttchId);
			myDataBase.execSQL(String.format("Delete FROM Localattachment WHERE Id IN (%s);", args), AttchId);
		}
	}

	/**
	 * Removes one local attachment by its external id.
	 */
	public void deleteLocalAttachment(String ExtId) {
		final String selection = "Externalid=?";
		final String[] selectionArgs = { ExtId };
		myDataBase.delete("Localattachment", selection, selectionArgs);
	}

	/**
	 * Ids of server attachments marked Deleted for this expense. Unlike getIdsForDeleteExpenses,
	 * this returns an empty array rather than null when there are none.
	 */
	public String[] getDeletedAttachmentForExp(String ExpId) {
		final String query = "Select Id from Attachment WHERE Expid = ? and Status = 'Deleted'";
		Cursor cursor = myDataBase.rawQuery(query, new String[] { String.valueOf(ExpId) });
		final List<String> attachments = new ArrayList<String>();
		Log.v("psa", "attachment count ++++++++" + cursor.getCount());
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				attachments.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		final String[] attachIds = new String[attachments.size()];
		return attachments.toArray(attachIds);
	}

	/**
	 * Removes every local attachment whose Expid equals the given value, which may be a server id
	 * or an external id.
	 */
	public void deleteLocalAttachmentForExpID(String ExtId) {
		final String selection = "Expid=?";
		final String[] selectionArgs = { ExtId };
		myDataBase.delete("Localattachment", selection, selectionArgs);
	}

	/**
	 * Reads only the first matching local attachment and fills just data, name and type. When
	 * nothing matches it returns an empty Attachment rather than null.
	 */
	public Attachment getAttachmentFromGallery(String ExtId) {
		final String selection = "Externalid=?";
		final String[] selectionArgs = { ExtId };
		final Cursor cursor = myDataBase.query("Localattachment", null, selection, selectionArgs, null, null, null);
		final Attachment attachment = new Attachment();
		Log.v("psa", "attachment count ++++++++" + cursor.getCount());
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			Log.v("psa", "attachment name ++++++++" + cursor.getString(1));
			final byte[] byt = cursor.getBlob(0);
			attachment.setData(byt);
			attachment.setName(cursor.getString(1));
			attachment.setType(cursor.getString(2));
		}
		cursor.close();
		return attachment;
	}

	/**
	 * Expects an Expense row with this Id to exist; with no match, moveToFirst fails and
	 * getString(0) throws.
	 */
	public String getExpenseNumberForID(String expID) {
		final String query = "select Number from Expense where Id = ?";
		final Cursor cursor = myDataBase.rawQuery(query, new String[] { String.valueOf(expID) });
		cursor.moveToFirst();
		final String number = cursor.getString(0);
		cursor.close();
		return number;
	}

	/**
	 * True only when a limit row for this project and type exists and its Rate text equals exactly
	 * "true". For example, a stored Rate of "true" gives true, while "TRUE" or "12.5" give false.
	 * Only the first matching row is checked.
	 */
	public Boolean isAutoMileage(String ProjectId, String Type) {
		Boolean b;
		final String query = "Select Rate from ExpenseLimitType where ProjectId = ? AND Type = ?";
		final Cursor cursor = myDataBase.rawQuery(query, new String[] { String.valueOf(ProjectId), String.valueOf(Type) });
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			if (cursor.getString(0).equals("true")) {
				b = true;
			} else {
				b = false;
			}
		} else {
			b = false;
		}
		cursor.close();
		return b;
	}
}
