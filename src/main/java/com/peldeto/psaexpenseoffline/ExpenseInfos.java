/*
 * Shows one expense's details as a fragment inside an activity that keeps a numbered stack of
 * those fragments in R.id.simple_fragment. The fragment reads a positional string array, lists of
 * types, currencies and rate units, and status strings from its arguments, then fills the layout
 * and turns editing on or off by report and expense status. It shows either the r1 row or the
 * r3/r4 rows, depending on PSADbHelper.isAutoMileage. Static fields carry state between instances:
 * newBundle stores a selections bundle and DatePickerFragment stores a chosen date, and the next
 * onCreateView applies both. Both newBundle and the date picker write into the static view vw, so
 * they need onCreateView to have run first, and onDestroy clears the stored bundle and date.
 */
package com.peldeto.psaexpenseoffline;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Activity hosting the expense fragment stack, with mStackLevel counting its depth.
 */
@SuppressLint("ParserError")
public class ExpenseInfos extends SherlockFragmentActivity {

	/**
	 * Depth number handed to each new fragment as "num": it starts at 1, addFragmentToStack raises
	 * it, and it is saved and restored under "level".
	 */
	int mStackLevel = 1;

	protected void onCreate(final Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that it applies to the
		// inflated layout.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			setTheme(R.style.Theme_Sherlock_Light);
		else
			setTheme(R.style.Theme_PSATheme);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.expense_fragment_stack);
		Log.v("psa value", "expense info ...........");

		// The fragment is added only on first creation; on recreation the FragmentManager restores
		// it, and only the level is read back.
		if (savedInstanceState == null) {
			Fragment newFragment = ExpenseInfosFragment.newInstance(mStackLevel);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.simple_fragment, newFragment).commit();
		} else {
			mStackLevel = savedInstanceState.getInt("level");
		}
	}

	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("level", mStackLevel);
	}

	/**
	 * Replaces the current fragment with the next level and records the change on the back stack,
	 * so Back returns to the previous one; for example, level 1 becomes 2.
	 */
	void addFragmentToStack() {
		mStackLevel++;
		Fragment newFragment = ExpenseInfosFragment.newInstance(mStackLevel);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.simple_fragment, newFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();
	}

	public static class ExpenseInfosFragment extends SherlockFragment {

		int mNum;
		/**
		 * Project id used for the mileage check when values is null or has nothing at index 16.
		 */
		static String ProjectId;
		/**
		 * Root of the most recently inflated layout; newBundle and DatePickerFragment look up
		 * views through it.
		 */
		static View vw;
		/**
		 * Date text chosen in DatePickerFragment, which onCreateView prefers over the stored or
		 * current date.
		 */
		static String datestring;
		/**
		 * Selections bundle set by newBundle, read with keys report, account, type, currencytype,
		 * rateunit and isbillable.
		 */
		static Bundle bn;
		/**
		 * Status strings copied from the arguments; because they are static, each fragment's
		 * onCreate overwrites them for every instance.
		 */
		static String isError, error,repStatus,ExpenseId,ExpStatus;
		/**
		 * Positional expense record from "val"; onCreateView reads account at 0, type at 2,
		 * currency at 3, details at 4, distance at 5, amount at 6, number at 9, report name at 11,
		 * rate unit at 12, billable at 13, date at 14 and project at 16.
		 */
		String[] values;
		PSADbHelper dbHelper;
		ArrayList<String> expTypes;
		ArrayList<String> expCurrency;
		ArrayList<String> expRateUnit;

		/**
		 * Puts only "num" in the arguments; onCreate also reads the status strings, "val" and the
		 * three lists from the same bundle, so callers must add those keys before the fragment is
		 * created.
		 */
		static ExpenseInfosFragment newInstance(int num) {
			ExpenseInfosFragment f = new ExpenseInfosFragment();
			Log.v("psa value", "ExpenseInfoFragment ...........");
			// Supply num input as an argument.
			Bundle args = new Bundle();
			args.putInt("num", num);
			f.setArguments(args);

			return f;
		}
	

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			mNum = getArguments() != null ? getArguments().getInt("num") : 1;
			Bundle b = this.getArguments();
			isError = b.getString("isError");
			error = b.getString("error");
			repStatus = b.getString("repStatus");
			ExpenseId = b.getString("ExpId");
			ExpStatus = b.getString("expStatus");
			// Needed so the framework calls onCreateOptionsMenu for this fragment.
			setHasOptionsMenu(true);
			values = b.getStringArray("val");
			if (values == null)
				Log.v("psa value", "array null ...........");
			expTypes = b.getStringArrayList("exptype");
			expCurrency = b.getStringArrayList("expcurrency");
			expRateUnit = b.getStringArrayList("exprateunit");
			Log.v("psa value", "Expense info ...........");
		}


		/**
		 * The Save Expense item is enabled only when repStatus is not "Submitted" and ExpStatus is
		 * not "Deleted", compared ignoring case; for example, repStatus "Open" with ExpStatus
		 * "deleted" disables it. Both strings must be non-null.
		 */
		@Override
		public void onCreateOptionsMenu(final Menu menu,
				final MenuInflater inflater) {
			MenuItem men = menu.add(0, 0, 0, "Save Expense");
			men.setIcon(R.drawable.content_save_m).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);
			if(!repStatus.equalsIgnoreCase("Submitted")){
				if(!ExpStatus.equalsIgnoreCase("Deleted"))
					men.setEnabled(true);
				else
					men.setEnabled(false);
			}
			else
				men.setEnabled(false);
			Log.v("psa", "inside menu _____________");
		}

		/**
		 * Clearing these stops the next fragment from inheriting this one's selections and picked
		 * date.
		 */
		public void onDestroy() {
			super.onDestroy();
			bn = null;
			datestring = null;
		}

		/**
		 * Stores b for the next onCreateView and sets whether the billable box is clickable: it is
		 * locked when b is non-null and isbillable is false or missing, since getBoolean defaults
		 * to false, and clickable otherwise, including when b is null. vw must already be
		 * inflated. It returns null.
		 */
		static ExpenseInfosFragment newBundle(Bundle b) {
			bn = b;
			CheckBox sw = (CheckBox) vw
					.findViewById(R.id.exp_billable_value);
			
			if(bn!=null && bn.getBoolean("isbillable")==false ) {
						sw.setClickable(false);
				}
			else sw.setClickable(true);
			
			return null;

		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			Log.v("psa value", "Expense info view...........");
			Spinner exprep = null;
			// The older layout has no exp_report spinner, so exprep stays null on that path.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
				vw = inflater.inflate(R.layout.expense_info, container, false);
			
			else {
				vw = inflater.inflate(R.layout.expense_info1, container, false);
				exprep = (Spinner) vw.findViewById(R.id.exp_report);
				// For a submitted report, the newer layout hides the type, currency, unit and date
				// spinners.
				if(repStatus.equalsIgnoreCase("Submitted")){
				Spinner expTypeSpinner = (Spinner) vw.findViewById(R.id.spinner2);
				expTypeSpinner.setVisibility(View.GONE);
				Spinner expCurrencySpinner = (Spinner) vw.findViewById(R.id.exp_currency_value);
				expCurrencySpinner.setVisibility(View.GONE);
				Spinner expUnitMeasureSpinner = (Spinner) vw.findViewById(R.id.exp_unitofmeasure_value);
				expUnitMeasureSpinner.setVisibility(View.GONE);
				Spinner expExpenseDateSpinner = (Spinner) vw.findViewById(R.id.exp_date_val);
				expExpenseDateSpinner.setVisibility(View.GONE);
				}
				
			}
		
			
			
			TextView error = (TextView) vw.findViewById(R.id.errormessage);
			// The error text is shown only when isError equals "true" ignoring case; otherwise the
			// message view is removed.
			if (isError.equalsIgnoreCase("true")) {
				error.setText(ExpenseInfosFragment.error);
				error.setTextColor(Color.parseColor("#B80000"));
				error.setBackgroundColor(Color.parseColor("#FFD6D6"));
			} else
				error.setVisibility(View.GONE);
			
			// The cancel button stays visible only when ExpenseId is set and ExpStatus is "ToSync"
			// or "Error", ignoring case.
			Button cancelButton=(Button)vw.findViewById(R.id.cancelpending);
			if(ExpenseId==null)
				cancelButton.setVisibility(View.GONE);
			else if(ExpenseId!=null && !ExpStatus.equalsIgnoreCase("ToSync") && !ExpStatus.equalsIgnoreCase("Error"))
				cancelButton.setVisibility(View.GONE);
			
			TextView expnumber = (TextView) vw.findViewById(R.id.exp_num_value);
			TextView exprepname = (TextView) vw.findViewById(R.id.exp_rep_value);
			// A value at index 8 locks the report label: older SDKs add an edit icon and newer
			// ones hide the report spinner.
			if(values==null)
				exprepname.setClickable(true);
			else if(values[8]==null)
				exprepname.setClickable(true);
			else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
					exprepname.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.edit_, 0);
				else 
					if(values!=null)
						exprep.setVisibility(View.GONE);
				exprepname.setClickable(false);
			}
			TextView exptype = (TextView) vw.findViewById(R.id.exp_type_values);
			// The lists must be non-empty; the first type and first rate unit are the defaults.
			exptype.setText(expTypes.get(0));
			TextView expcurrency = (TextView) vw
					.findViewById(R.id.exp_currency_values);
			
			// The default currency is the first three characters of the last entry, so each entry
			// needs at least three characters or substring throws.
			int len = expCurrency.size()-1;
			
			String str = expCurrency.get(len).substring(0, 3);
			expcurrency.setText(str);
			TextView exprateunit = (TextView) vw
					.findViewById(R.id.exp_unitofmeasure_values);
			
			exprateunit.setText(expRateUnit.get(0));

			final TextView expaccount = (TextView) vw
					.findViewById(R.id.exp_acc_value);
			final EditText expdetails = (EditText) vw
					.findViewById(R.id.exp_desc_value);
			// The field starts unfocusable; the touch listener makes it focusable on first touch,
			// and returning false lets normal touch handling place the cursor. Submitted reports
			// get no listener, so the field never takes focus.
			expdetails.setFocusable(false);
			if(!repStatus.equalsIgnoreCase("Submitted")){
			expdetails.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					expdetails.setFocusableInTouchMode(true);
					expdetails.requestFocus();
					return false;

				}
			});
			}
			expdetails.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			    public void onFocusChange(View v, boolean hasFocus) {

			    }
			});
			
			final EditText expamount = (EditText) vw
					.findViewById(R.id.exp_amount_value);
			expamount.setFocusable(false);
			if(!repStatus.equalsIgnoreCase("Submitted")){
			expamount.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					expamount.setFocusableInTouchMode(true);
					expamount.requestFocus();
					return false;

				}
			});
			}
			
			// The "0.00" placeholder is cleared when the field gains focus and put back if the
			// field is left empty.
			expamount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			    public void onFocusChange(View v, boolean hasFocus) {
			        if(hasFocus) {
			        	if(expamount.getText().toString().equals("0.00"))
			        		expamount.setText("");
			        } else {
			        	if(expamount.getText().toString().equals(""))
			        		expamount.setText("0.00");
			        }
			    }
			});
			
			
			final EditText expdistance = (EditText) vw
					.findViewById(R.id.exp_distance_value);
			expdistance.setFocusable(false);
			if(!repStatus.equalsIgnoreCase("Submitted")){
			expdistance.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					expdistance.setFocusableInTouchMode(true);
					expdistance.requestFocus();
					return false;

				}
			});}
			
			expdistance.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			    public void onFocusChange(View v, boolean hasFocus) {
			        if(hasFocus) {
			        	if(expdistance.getText().toString().equals("0.00"))
			        		expdistance.setText("");
			        } else {
			        	if(expdistance.getText().toString().equals(""))
			        		expdistance.setText("0.00");
			        }
			    }
			});
			
			
			final TextView date = (TextView) vw.findViewById(R.id.exp_date_value);

			// Today's date in "MMM dd yyyy" form is the default until a stored or picked date
			// replaces it.
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("MMM dd yyyy");
			String formattedDate = df.format(c.getTime());
			date.setText(formattedDate);

			final CheckBox sw = (CheckBox) vw
					.findViewById(R.id.exp_billable_value);

			// Bundle selections override the defaults; account and billable are applied even when
			// missing, which gives null text and false.
			if (bn != null) {
				
				String report = bn.getString("report");
				String account = bn.getString("account");
				String type = bn.getString("type");
				String currency = bn.getString("currencytype");
				String rateunit = bn.getString("rateunit");
				Boolean isBillable = bn.getBoolean("isbillable");
				
				if (report != null)
					exprepname.setText(report);
				
				expaccount.setText(account);
				sw.setChecked(isBillable);
				if(type != null)
					exptype.setText(type);
				
				else exptype.setText(expTypes.get(0));
				
				if(currency != null)
					expcurrency.setText(currency);
				
				else
					expcurrency.setText(str);
				
				if(rateunit != null)
					exprateunit.setText(rateunit);
				
				else 
					exprateunit.setText(expRateUnit.get(0));
				
				if (datestring == null) {
					date.setText(formattedDate);
				} else {
					date.setText(datestring);
				}
			}

			// Bundle picks are written back into values so the matching loops below use them.
			if (values != null) {
				
				if(bn!=null) {
					
					String type = bn.getString("type");
					String currency = bn.getString("currencytype");
					String rateunit = bn.getString("rateunit");
					if(type != null )
						values[2] = type;
					
					if( currency != null )
						values[3] = currency;
					
					if( rateunit != null )
						values[12] = rateunit;
				}
				
				// The type is shown only when values[2] exactly equals a list entry; otherwise the
				// default stays. values[2] must be non-null.
				for (int i = 0; i < expTypes.size(); i++) {
					if (values[2].equals(expTypes.get(i))) {
						exptype.setText(expTypes.get(i));
					}
				}
				String s;
				// Currency entries are compared by their first three characters, so values[3],
				// which must be non-null here, has to hold only the code.
				for (int i = 0; i < expCurrency.size(); i++) {
					s = expCurrency.get(i).substring(0, 3);
					Log.v("substring",s+"hello");
					if (values[3].equals(s)) {
						expcurrency.setText(s);
					}
				}
				for (int i = 0; i < expRateUnit.size(); i++) {
					s = expRateUnit.get(i);
					Log.v("substring",s+"hello");
					if (values[12]!=null && values[12].equals(s)) {
						exprateunit.setText(s);
					}
				}
				expnumber.setText(values[9]);
				if(values[11]!=null)
					exprepname.setText(values[11]);
				expaccount.setText(values[0]);
				expamount.setText(values[6]);
				expdistance.setText(values[5]);
				if (datestring == null) {
					date.setText(values[14]);
				} else {
					date.setText(datestring);
				}
				if (values[3] == null) {
					expdetails.setText("");
				} else {
					expdetails.setText(values[4]);
				}
	
				// Billable is checked only for the exact, case-sensitive string "true"; values[13]
				// must be non-null.
				if (values[13].equals("true"))
					sw.setChecked(true);
				else
					sw.setChecked(false);
			
				// The project from values[16], or else ProjectId, and the displayed type decide
				// the rows: isAutoMileage true shows r3 and r4 and hides r1. The database is
				// opened and closed around the one query.
				if(values[16]!=null){
					dbHelper = new PSADbHelper(getSherlockActivity().getApplicationContext());
					dbHelper.open();
					if(dbHelper.isAutoMileage(values[16], exptype.getText().toString())){
						vw.findViewById(R.id.r1).setVisibility(View.GONE);
						vw.findViewById(R.id.r3).setVisibility(View.VISIBLE);
						vw.findViewById(R.id.r4).setVisibility(View.VISIBLE);
					}
					else{
						vw.findViewById(R.id.r1).setVisibility(View.VISIBLE);
						vw.findViewById(R.id.r3).setVisibility(View.GONE);
						vw.findViewById(R.id.r4).setVisibility(View.GONE);
						}
					dbHelper.close();
				}
				else if( ProjectId != null ){
					dbHelper = new PSADbHelper(getSherlockActivity().getApplicationContext());
					dbHelper.open();
					if(dbHelper.isAutoMileage(ProjectId, exptype.getText().toString())){
						vw.findViewById(R.id.r1).setVisibility(View.GONE);
						vw.findViewById(R.id.r3).setVisibility(View.VISIBLE);
						vw.findViewById(R.id.r4).setVisibility(View.VISIBLE);
					}
					else{
						vw.findViewById(R.id.r1).setVisibility(View.VISIBLE);
						vw.findViewById(R.id.r3).setVisibility(View.GONE);
						vw.findViewById(R.id.r4).setVisibility(View.GONE);
						}
					dbHelper.close();
				}
				
			} else if( ProjectId != null ){
				dbHelper = new PSADbHelper(getSherlockActivity().getApplicationContext());
				dbHelper.open();
				if(dbHelper.isAutoMileage(ProjectId, exptype.getText().toString())){
					vw.findViewById(R.id.r1).setVisibility(View.GONE);
					vw.findViewById(R.id.r3).setVisibility(View.VISIBLE);
					vw.findViewById(R.id.r4).setVisibility(View.VISIBLE);
				}
				else{
					vw.findViewById(R.id.r1).setVisibility(View.VISIBLE);
					vw.findViewById(R.id.r3).setVisibility(View.GONE);
					vw.findViewById(R.id.r4).setVisibility(View.GONE);
					}
				dbHelper.close();
			}
			else{
				vw.findViewById(R.id.r1).setVisibility(View.VISIBLE);
				vw.findViewById(R.id.r3).setVisibility(View.GONE);
				vw.findViewById(R.id.r4).setVisibility(View.GONE);}
						
			// Submitted reports lock every picker label and the billable box, on top of the
			// missing focus listeners above.
			if(repStatus.equalsIgnoreCase("Submitted")){
				exprepname.setClickable(false);
				expcurrency.setClickable(false);
				exprateunit.setClickable(false);
				date.setClickable(false);
				sw.setClickable(false);
				exptype.setClickable(false);
			}
			
			return vw;

		}

		/**
		 * Builds dropdown rows with getView, so they use simple_spinner_item instead of a separate
		 * dropdown layout, and recolours their text.
		 */
		static class CustomArrayAdapter<T> extends ArrayAdapter<T> {
			public CustomArrayAdapter(Context context, T[] objects) {
				super(context, android.R.layout.simple_spinner_item, objects);
			}

			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view.findViewById(android.R.id.text1);
				tv.setTextColor(Color.parseColor("#3399FF"));

				return view;
			}
		}

		/**
		 * Date dialog that opens on today and writes the chosen date into vw and datestring.
		 */
		@SuppressLint("ParserError")
		public static class DatePickerFragment extends SherlockDialogFragment
				implements DatePickerDialog.OnDateSetListener {

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				// Use the current date as the default date in the picker
				final Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);

				// Create a new instance of DatePickerDialog and return it
				return new DatePickerDialog(getActivity(), this, year, month,
						day);
			}

			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months are zero-based, hence the +1; parsing with "MM" and formatting
				// with "MMM" gives the short month name in the default locale, for example month 2
				// gives "3" and then "Mar". The day is not zero-padded, and if parsing fails m
				// stays empty.
				String mon = Integer.toString(month + 1);
				String da = Integer.toString(day);
				String ye = Integer.toString(year);
				String m = "";

				SimpleDateFormat monthParse = new SimpleDateFormat("MM");
				SimpleDateFormat monthDisplay = new SimpleDateFormat("MMM");
				try {
					m = monthDisplay.format(monthParse.parse(mon));
				} catch (ParseException e1) {
					e1.printStackTrace();
				}

				// Writes into the view from the most recent onCreateView; the stored datestring
				// then survives a rebuild of that view.
				TextView date = (TextView) vw.findViewById(R.id.exp_date_value);
				date.setText(m + " " + da + " " + ye);
				ExpenseInfosFragment.datestring = m + " " + da + " " + ye;
			}
		}
	}
}
