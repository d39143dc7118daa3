/*
 * Stand-in for the sign-in toolkit of the PSA server (not the real library): a fault's code and text,
 * with its detail when there is one.
 */
package com.sforce.android.soap.partner.fault;

public class FaultResult {

	private final String faultCode;
	private final String faultString;
	private final FaultDetail faultDetail;

	public FaultResult(String faultCode, String faultString, FaultDetail faultDetail) {
		this.faultCode = faultCode;
		this.faultString = faultString;
		this.faultDetail = faultDetail;
	}

	public String getFaultCode() {
		return faultCode;
	}

	public String getFaultString() {
		return faultString;
	}

	public FaultDetail getFaultDetail() {
		return faultDetail;
	}
}
