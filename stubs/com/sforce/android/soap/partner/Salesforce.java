/*
 * Stand-in for the sign-in toolkit of the PSA server (not the real library): sign-in succeeds
 * at once with a new session in the in-process org; auto sign-in refuses an empty or "null"
 * refresh token with invalid_grant.
 */
package com.sforce.android.soap.partner;

import android.content.Context;

import com.sforce.android.soap.partner.fault.FaultResult;
import com.sforce.android.soap.partner.fault.FaultSoapResponse;
import com.sforce.android.soap.partner.fault.SforceSoapFaultFactory;
import com.sforce.soap.MobileExpenseOfflineAPI.PsaOrg;

import java.util.UUID;

public class Salesforce {

	private static Context context;
	private static String sessionId;

	public static void init(Context cont) {
		context = cont;
	}

	public static String getMeMySessionId() {
		return sessionId;
	}

	public static void loginOAuth(Context cont, OAuthConnectorConfig config, BaseResponseListener listener, String url) {
		signIn(listener, UUID.randomUUID().toString(), url);
	}

	public static void autologinOAuth(Context cont, OAuthConnectorConfig config, BaseResponseListener listener,
			String refreshToken, String url) {
		if (refreshToken == null || refreshToken.isEmpty() || refreshToken.equals("null")) {
			FaultResult result = new FaultResult("invalid_grant", "expired access/refresh token", null);
			listener.onSforceError(SforceSoapFaultFactory.getSoapFault("login", new FaultSoapResponse(result)));
			return;
		}
		signIn(listener, refreshToken, url);
	}

	private static void signIn(BaseResponseListener listener, String refreshToken, String url) {
		sessionId = UUID.randomUUID().toString();
		PsaOrg.get().openSession(sessionId);
		AsyncSforce.instanceUrl = "https://" + url;
		listener.onComplete(new OAuthLoginResult("005" + sessionId.substring(0, 12), refreshToken, AsyncSforce.instanceUrl));
	}
}
