/*
 * Stand-in for the sign-in toolkit of the PSA server (not the real library): a response that carries a
 * fault.
 */
package com.sforce.android.soap.partner.fault;

import com.sforce.android.soap.partner.Response;

public class FaultSoapResponse implements Response {

	private final FaultResult result;

	public FaultSoapResponse(FaultResult result) {
		this.result = result;
	}

	public FaultResult getResult() {
		return result;
	}
}
