/*
 * Holds one expense entry's display values as strings for a list whose rows may be section
 * headers, and always reports itself as an ordinary row. Fields start as empty strings, but the
 * constructor overwrites all eleven, so any null argument leaves that field null.
 */
package com.peldeto.psaexpenseoffline;

public class NewExpenseItem implements ListViewHeader {

	String number = "";
	String date = "";
	String externaleId = "";
	String id = "";
	String amount = "";
	String currency = "";
	String type = "";
	String description = "";
	String status = "";
	String repStatus = "";
	String isPhoto = "";

	/**
	 * Parameters end with isPhoto, status, repStatus, an order that differs from the field
	 * declarations.
	 */
	public NewExpenseItem(String number, String date, String externaleId, String id,
			String amount, String currency, String type, String description,
			String isPhoto, String status, String repStatus) {
		this.number = number;
		this.date = date;
		this.externaleId = externaleId;
		this.id = id;
		this.amount = amount;
		this.currency = currency;

		this.type = type;
		this.description = description;
		this.isPhoto = isPhoto;
		this.status = status;
		this.repStatus = repStatus;

	}

	@Override
	public boolean isSection() {
		return false;
	}

}
