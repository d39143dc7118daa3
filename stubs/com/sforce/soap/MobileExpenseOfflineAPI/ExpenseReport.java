/*
 * Stand-in for the PSA server's web service (not the generated client): a plain bean of the
 * MobileExpenseOfflineAPI types, answered by the in-process org, PsaOrg.
 */
package com.sforce.soap.MobileExpenseOfflineAPI;

public class ExpenseReport {
	private String exp_Id;
	private String reportName;
	private String accountName;
	private String projectName;
	private String projId;
	private String assignmentName;
	private Boolean isBillable;
	private String status;

	public String getExp_Id() {
		return exp_Id;
	}

	public void setExp_Id(String exp_Id) {
		this.exp_Id = exp_Id;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getProjId() {
		return projId;
	}

	public void setProjId(String projId) {
		this.projId = projId;
	}

	public String getAssignmentName() {
		return assignmentName;
	}

	public void setAssignmentName(String assignmentName) {
		this.assignmentName = assignmentName;
	}

	public Boolean getIsBillable() {
		return isBillable;
	}

	public void setIsBillable(Boolean isBillable) {
		this.isBillable = isBillable;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
