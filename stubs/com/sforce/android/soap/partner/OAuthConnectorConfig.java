/*
 * Stand-in for the sign-in toolkit of the PSA server (not the real library): the connected app's key and
 * callback.
 */
package com.sforce.android.soap.partner;

public class OAuthConnectorConfig {

	final String consumerKey;
	final String callbackUrl;

	public OAuthConnectorConfig(String consumerKey, String callbackUrl) {
		this.consumerKey = consumerKey;
		this.callbackUrl = callbackUrl;
	}
}
