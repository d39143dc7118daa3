/*
 * Stand-in for the PSA server's web service (not the generated client): a plain bean of the
 * MobileExpenseOfflineAPI types, answered by the in-process org, PsaOrg.
 */
package com.sforce.soap.MobileExpenseOfflineAPI;

public class Picklist {
	private String key;
	private String[] values = new String[0];

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}
}
