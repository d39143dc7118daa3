/*
 * Robolectric tests of start-up routing, the login host, sign-in and SOAP fault mapping.
 * splashRoute() builds PSASplash and polls up to five seconds for the screen it starts, which
 * depends on whether a host and token are stored and whether a network is active. The preference
 * tests set the host list and the Login checkbox and check what is stored and started; the sign-in
 * tests check the stored token and instance URL; the last test maps fault responses to ApiFault
 * and ApiQueryFault.
 */
package com.peldeto.psaexpenseoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.ListPreference;
import android.preference.CheckBoxPreference;

import com.sforce.android.soap.partner.fault.ApiFault;
import com.sforce.android.soap.partner.fault.ApiQueryFault;
import com.sforce.android.soap.partner.fault.FaultDetail;
import com.sforce.android.soap.partner.fault.FaultResult;
import com.sforce.android.soap.partner.fault.FaultSoapResponse;
import com.sforce.android.soap.partner.fault.SforceSoapFaultFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** J1 start and routing, J2 the login host, J3 sign-in, J18 SOAP faults. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest extends PsaTestSupport {

	private String splashRoute() throws InterruptedException {
		Robolectric.buildActivity(PSASplash.class).setup();
		// If nothing starts within five seconds, nextStarted() returns null and className throws
		// NullPointerException.
		return className(nextStarted());
	}

	@Test
	public void firstRunChoosesTheLoginHost() throws Exception {
		// With no host stored, the splash sends the user to choose one.
		assertEquals(PreferenceOptional.class.getName(), splashRoute());
	}

	@Test
	public void storedLoginWithNetworkSignsIn() throws Exception {
		// The default network is left in place, so the splash goes on to sign in.
		signedIn("token-1");
		assertEquals(SforceOAuthLogin.class.getName(), splashRoute());
	}

	@Test
	public void offlineRoutesByStoredToken() throws Exception {
		offline();
		signedIn("token-1");
		// Offline with a token, the splash opens home directly.
		assertEquals(PSAExpenseHome.class.getName(), splashRoute());
		PSADbHelper dbHelper = db();
		dbHelper.deleteAllTocken();
		dbHelper.close();
		// Without a token, even offline, the splash routes to sign-in.
		assertEquals(SforceOAuthLogin.class.getName(), splashRoute());
	}

	@Test
	public void productionThenLoginStartsSignIn() throws Exception {
		PreferenceOptional prefs = Robolectric.buildActivity(PreferenceOptional.class).setup().get();
		((ListPreference) prefs.getPreferenceScreen().findPreference("listPref")).setValue("1");
		idle();
		((CheckBoxPreference) prefs.getPreferenceScreen().findPreference("checkboxPref")).setChecked(true);
		idle();
		assertEquals(SforceOAuthLogin.class.getName(), className(shadowOf(prefs).getNextStartedActivity()));
		PSADbHelper dbHelper = db();
		assertEquals(1, dbHelper.getCountUrl());
		assertEquals("login.salesforce.com", dbHelper.selectAllUrl().get(0));
		dbHelper.close();
	}

	@Test
	public void loginWithoutHostAsksForIt() {
		PreferenceOptional prefs = Robolectric.buildActivity(PreferenceOptional.class).setup().get();
		((CheckBoxPreference) prefs.getPreferenceScreen().findPreference("checkboxPref")).setChecked(true);
		idle();
		assertEquals("Please provide the URL", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(prefs).getNextStartedActivity());
	}

	@Test
	public void firstSignInStoresTokenOnceAndOpensHome() {
		signedInHostOnly();
		SforceOAuthLogin login = Robolectric.buildActivity(SforceOAuthLogin.class).setup().get();
		// A host and no token: sign-in stores one token and the instance URL, then opens home.
		assertEquals(PSAExpenseHome.class.getName(), className(shadowOf(login).getNextStartedActivity()));
		PSADbHelper dbHelper = db();
		List<String> tokens = dbHelper.selectAllTocken();
		assertEquals(1, tokens.size());
		assertEquals("https://login.salesforce.com", dbHelper.getInstanceUrl().get(0));
		dbHelper.close();
		// A second sign-in leaves the stored token list equal to the first.
		Robolectric.buildActivity(SforceOAuthLogin.class).setup();
		dbHelper = db();
		assertEquals(tokens, dbHelper.selectAllTocken());
		dbHelper.close();
	}

	@Test
	public void rejectedTokenIsClearedAndSignInRunsAgain() {
		// The literal token "null" is rejected: after sign-in, one token is stored and it is a
		// different string.
		signedIn("null");
		SforceOAuthLogin login = Robolectric.buildActivity(SforceOAuthLogin.class).setup().get();
		assertEquals(PSAExpenseHome.class.getName(), className(shadowOf(login).getNextStartedActivity()));
		PSADbHelper dbHelper = db();
		List<String> tokens = dbHelper.selectAllTocken();
		dbHelper.close();
		assertEquals(1, tokens.size());
		assertTrue(!tokens.get(0).equals("null"));
	}

	@Test
	public void signInOfflineExplains() {
		offline();
		Robolectric.buildActivity(SforceOAuthLogin.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Offline, sign-in only explains through a dialog with this title.
		assertEquals("No Internet Connection Found.", shadowOf(dialog).getTitle());
	}

	@Test
	public void soapFaultsMapToApiFaults() {
		// Code, message, then row "3" and column "14" as strings, read back below as the ints 3
		// and 14.
		FaultDetail detail = new FaultDetail("MALFORMED_QUERY", "unexpected token", "3", "14");
		ApiFault query = SforceSoapFaultFactory.getSoapFault("query",
				new FaultSoapResponse(new FaultResult("sf:MALFORMED_QUERY", "query failed", detail)));
		// A "query" fault whose code has the "sf:" prefix becomes an ApiQueryFault whose code
		// value lacks the prefix.
		assertTrue(query instanceof ApiQueryFault);
		assertEquals("MALFORMED_QUERY", query.getExceptionCode().getValue());
		assertEquals("unexpected token", query.getExceptionMessage());
		assertEquals(3, ((ApiQueryFault) query).getRow());
		assertEquals(14, ((ApiQueryFault) query).getColumn());
		// A "login" fault with no detail stays a plain ApiFault, its code kept as given.
		ApiFault plain = SforceSoapFaultFactory.getSoapFault("login",
				new FaultSoapResponse(new FaultResult("invalid_grant", "expired", null)));
		assertTrue(!(plain instanceof ApiQueryFault));
		assertEquals("invalid_grant", plain.getExceptionCode().getValue());
		assertEquals("expired", plain.getExceptionMessage());
		ApiFault bare = SforceSoapFaultFactory.getSoapFault("query",
				new FaultSoapResponse(new FaultResult("sf:MALFORMED_QUERY", "query failed", null)));
		assertEquals("query failed", bare.getExceptionMessage());
		// Without detail, the message comes from the fault result and the row is -1.
		assertEquals(-1, ((ApiQueryFault) bare).getRow());
	}

	private void signedInHostOnly() {
		// Stores a host without any token, the state before a first sign-in.
		PSADbHelper dbHelper = db();
		dbHelper.insertUrl("login.salesforce.com");
		dbHelper.close();
	}
}
