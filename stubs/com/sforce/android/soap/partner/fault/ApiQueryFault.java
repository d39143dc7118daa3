/*
 * Stand-in for the sign-in toolkit of the PSA server (not the real library): a query fault with the row
 * and column where the query failed.
 */
package com.sforce.android.soap.partner.fault;

public class ApiQueryFault extends ApiFault {

	private final int row;
	private final int column;

	public ApiQueryFault(ExceptionCode exceptionCode, String exceptionMessage, int row, int column) {
		super(exceptionCode, exceptionMessage);
		this.row = row;
		this.column = column;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}
}
