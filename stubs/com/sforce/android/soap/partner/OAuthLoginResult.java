/*
 * Stand-in for the sign-in toolkit of the PSA server (not the real library): what a sign-in hands back.
 */
package com.sforce.android.soap.partner;

public class OAuthLoginResult {

	private final String userId;
	private final String refreshToken;
	private final String instanceUrl;

	public OAuthLoginResult(String userId, String refreshToken, String instanceUrl) {
		this.userId = userId;
		this.refreshToken = refreshToken;
		this.instanceUrl = instanceUrl;
	}

	public String getUserId() {
		return userId;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getInstanceUrl() {
		return instanceUrl;
	}
}
