/*
 * Stand-in for the sign-in toolkit of the PSA server (not the real library): a fault's detail; row and
 * column are text, as the service sends them.
 */
package com.sforce.android.soap.partner.fault;

public class FaultDetail {

	private final String exceptionCode;
	private final String exceptionMessage;
	private final String row;
	private final String column;

	public FaultDetail(String exceptionCode, String exceptionMessage, String row, String column) {
		this.exceptionCode = exceptionCode;
		this.exceptionMessage = exceptionMessage;
		this.row = row;
		this.column = column;
	}

	public String getExceptionCode() {
		return exceptionCode;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public String getRow() {
		return row;
	}

	public String getColumn() {
		return column;
	}
}
