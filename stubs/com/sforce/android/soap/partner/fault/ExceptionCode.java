/*
 * Stand-in for the sign-in toolkit of the PSA server (not the real library): a fault's code.
 */
package com.sforce.android.soap.partner.fault;

public class ExceptionCode {

	private final String value;

	public ExceptionCode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
