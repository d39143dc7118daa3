/*
 * Lets the user choose the login host (production, sandbox or a custom host) and then start login.
 * onCreate loads the preference screen, resets the checkbox and the custom-host text, and works
 * out myListPreference from the stored URL row or the selected list entry. While the activity is
 * resumed, a shared-preference listener reacts to each change: list picks map to a host, non-empty
 * custom text replaces it, and ticking the checkbox opens SforceOAuthLogin when a host is known.
 * After every change the host is written to the URL table, and the string "null value" stands for
 * no host yet.
 */
package com.peldeto.psaexpenseoffline;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.Toast;

import com.sforce.android.soap.partner.AsyncSforce;

import java.util.List;

public class PreferenceOptional extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	public static final String KEY_EDITTEXT_PREFERENCE = "editTextPref";

	// declare the fields
	private CheckBoxPreference mCheckBoxPreference;
	private ListPreference mListPreference;
	private EditTextPreference mEditTextPreference;
	private SharedPreferences preferences;

	public static final String KEY_CHECKBOX_PREFERENCE = "checkboxPref";
	public static final String KEY_LIST_PREFERENCE = "listPref";

	PSADbHelper dbHelper;
	String url;
	List<String> list_url;
	public String myListPreference;
	String db_url;
	String custom_host;
	static final int GO_NOW =1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title must be requested before the content is set, and setFeatureInt after
		// addPreferencesFromResource then supplies its layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.url_options);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.psa_custom_titlebar);

		// create database helper instance
		dbHelper = new PSADbHelper(this);
		dbHelper.open();

		// get shared preferences
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		
		mListPreference = (ListPreference) getPreferenceScreen()
				.findPreference(KEY_LIST_PREFERENCE);

		mCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(KEY_CHECKBOX_PREFERENCE);

		mEditTextPreference=(EditTextPreference)getPreferenceScreen()
				.findPreference(KEY_EDITTEXT_PREFERENCE);

		// Resetting to unchecked on every create means ticking the box always fires a change to
		// true.
		mCheckBoxPreference.setChecked(false);
		mEditTextPreference.setText("");
		
			// Setting the URL using database
			if (dbHelper.getCountUrl() == 1) {
				list_url = dbHelper.selectAllUrl();
				db_url = list_url.get(0);
			} else {
				
				CharSequence charValue = mListPreference.getEntry();
				
				String urlOption= (String)charValue;
				
				if (urlOption == null) {
					db_url = "null value";
				} 
				else if (urlOption.equals("SandBox")) {
					db_url = "test.salesforce.com";
				} 
				else if (urlOption.equals("Production")) {
					db_url = "login.salesforce.com";
				} 
				else {
					mListPreference.setSummary("Enter the URL below in Custom Host field");
				}
			}
		
		if (db_url == null) {
			myListPreference = "null value";
		} else {
			myListPreference = db_url;
		}
		// The entry label decides whether the custom-host field can be edited.
		String loginstatus = (String) mListPreference.getEntry();

		if (loginstatus == null) {
			mEditTextPreference.setEnabled(false);
			
			
		}

		else if (loginstatus.equals("CustomHost")) {
			mEditTextPreference.setEnabled(true);
			// For example, with CustomHost selected and a stored row "my.host", the summary reads
			// "CustomHost URL Is my.host".
			if (myListPreference == "null value") {
				mListPreference.setSummary("Enter the URL below in Custom Host field");
			} else {
				mListPreference.setSummary("CustomHost URL Is "
						+ myListPreference);
			}
		} else {
			mEditTextPreference.setEnabled(false);
			mListPreference
			.setSummary("Selected URL is " + myListPreference);
		}
		
		url=AsyncSforce.getMeMyPSAURL();
		// The helper is closed here, and onSharedPreferenceChanged reopens it for each write.
		dbHelper.close();
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		// Unticked again on each resume, for example when the user comes back from the login
		// screen.
		mCheckBoxPreference.setChecked(false);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregister the listener
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences Preferences,
			String key) {

		if (key.equals(KEY_CHECKBOX_PREFERENCE)) {
			Boolean bool_logIn = Preferences.getBoolean(key, false);
			mCheckBoxPreference.setSummary("CheckBox");

			// With no host, a toast appears and the box is unticked again. The resulting change to
			// false does nothing in this branch, and the sentinel skips the database write.
			if (bool_logIn == true) {
				if (myListPreference == "null value") {
					Toast.makeText(this, "Please provide the URL", Toast.LENGTH_LONG).show();
					mCheckBoxPreference.setChecked(false);
				} else {
					Intent i = new Intent();
	        		i.setClassName("com.peldeto.psaexpenseoffline", "com.peldeto.psaexpenseoffline.SforceOAuthLogin");
	        		startActivity(i);
	        		finish();
				}
			}			

	} else if (key.equals(KEY_LIST_PREFERENCE)) {
			myListPreference = Preferences.getString(key, "");

			// List values are numeric strings, and a non-numeric value makes parseInt throw
			// NumberFormatException. "1" maps to login.salesforce.com, "2" to test.salesforce.com,
			// and "3" selects custom host and enables the text field.
			int listPreference = Integer.parseInt(myListPreference);

			switch (listPreference) {
				case 1:
					listPreference = 1;
					mEditTextPreference.setText("");
					myListPreference = "login.salesforce.com";
					mEditTextPreference.setEnabled(false);
					
					break;
					
				case 2:
					listPreference = 2;
					mEditTextPreference.setText("");
					myListPreference = "test.salesforce.com";
					mEditTextPreference.setEnabled(false);
					break;
				case 3:
					listPreference = 3;
					myListPreference = "null value";
					mEditTextPreference.setEnabled(true);			
						
					break;
				}
		
			if (listPreference == 1 || listPreference == 2) {
					mListPreference
					.setSummary("Selected URL is " + myListPreference);
				} else {
					mListPreference
							.setSummary("Enter the URL below in Custom Host field");				
				}			
			
		} 	
		else {		
			if (key.equals(KEY_EDITTEXT_PREFERENCE)) {
				custom_host = Preferences.getString(key, "");

				// Empty text is ignored, so the clearing done by cases 1 and 2 does not replace
				// the chosen host.
				if (!custom_host.equals("")) {
					myListPreference = custom_host;
					mEditTextPreference
					.setSummary("Custom Host URL is " + myListPreference);
					mListPreference
					.setSummary("Custom Host URL is " + myListPreference);
						}
			}
		}

		// updating data in database
		if (myListPreference == null) {
			Toast.makeText(getApplicationContext(), "No data", Toast.LENGTH_LONG).show();
		} else {
			dbHelper.open();
			if (dbHelper.getCountUrl() == 1) {
				if (myListPreference != "null value") {
					dbHelper.updateUrl(myListPreference);
					list_url = dbHelper.selectAllUrl();
					db_url = list_url.get(0);
				}
			} else {
				if (myListPreference != "null value") {
					dbHelper.insertUrl(myListPreference);
					list_url = dbHelper.selectAllUrl();
					db_url = list_url.get(0);
				}
			}
			dbHelper.close();
		}
	}	
}
