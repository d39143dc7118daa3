/*
 * Stand-in for the sign-in toolkit of the PSA server (not the real library): a fault of the service.
 */
package com.sforce.android.soap.partner.fault;

public class ApiFault {

	private final ExceptionCode exceptionCode;
	private final String exceptionMessage;

	public ApiFault(ExceptionCode exceptionCode, String exceptionMessage) {
		this.exceptionCode = exceptionCode;
		this.exceptionMessage = exceptionMessage;
	}

	public ExceptionCode getExceptionCode() {
		return exceptionCode;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}
}
