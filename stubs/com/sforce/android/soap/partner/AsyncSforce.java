/*
 * Stand-in for the sign-in toolkit of the PSA server (not the real library): keeps the instance URL of
 * the signed-in user.
 */
package com.sforce.android.soap.partner;

public class AsyncSforce {

	static String instanceUrl;

	public static String getMeMyPSAURL() {
		return instanceUrl;
	}
}
