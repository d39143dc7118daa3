/*
 * Stand-in for the PSA server's web service (not the generated client): a plain bean of the
 * MobileExpenseOfflineAPI types, answered by the in-process org, PsaOrg.
 */
package com.sforce.soap.MobileExpenseOfflineAPI;

public class SyncResponse {
	private String key;
	private ExpenseReport[] reports = new ExpenseReport[0];
	private ExpenseLimit[] expenseLimits = new ExpenseLimit[0];
	private ExpenseDetail[] expense = new ExpenseDetail[0];
	private Picklist[] pickLists = new Picklist[0];
	private String[] deletedRecords = new String[0];
	private String currentSyncTime;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public ExpenseReport[] getReports() {
		return reports;
	}

	public void setReports(ExpenseReport[] reports) {
		this.reports = reports;
	}

	public ExpenseLimit[] getExpenseLimits() {
		return expenseLimits;
	}

	public void setExpenseLimits(ExpenseLimit[] expenseLimits) {
		this.expenseLimits = expenseLimits;
	}

	public ExpenseDetail[] getExpense() {
		return expense;
	}

	public void setExpense(ExpenseDetail[] expense) {
		this.expense = expense;
	}

	public Picklist[] getPickLists() {
		return pickLists;
	}

	public void setPickLists(Picklist[] pickLists) {
		this.pickLists = pickLists;
	}

	public String[] getDeletedRecords() {
		return deletedRecords;
	}

	public void setDeletedRecords(String[] deletedRecords) {
		this.deletedRecords = deletedRecords;
	}

	public String getCurrentSyncTime() {
		return currentSyncTime;
	}

	public void setCurrentSyncTime(String currentSyncTime) {
		this.currentSyncTime = currentSyncTime;
	}
}
