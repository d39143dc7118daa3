/*
 * Stand-in for the PSA server's web service (not the generated client): a plain bean of the
 * MobileExpenseOfflineAPI types, answered by the in-process org, PsaOrg.
 */
package com.sforce.soap.MobileExpenseOfflineAPI;

public class SyncRequest {
	private String lastSyncTime;
	private String[] projectIds = new String[0];
	private String[] deletedRecords = new String[0];
	private ExpenseDetail[] expense = new ExpenseDetail[0];

	public String getLastSyncTime() {
		return lastSyncTime;
	}

	public void setLastSyncTime(String lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	public String[] getProjectIds() {
		return projectIds;
	}

	public void setProjectIds(String[] projectIds) {
		this.projectIds = projectIds;
	}

	public String[] getDeletedRecords() {
		return deletedRecords;
	}

	public void setDeletedRecords(String[] deletedRecords) {
		this.deletedRecords = deletedRecords;
	}

	public ExpenseDetail[] getExpense() {
		return expense;
	}

	public void setExpense(ExpenseDetail[] expense) {
		this.expense = expense;
	}
}
