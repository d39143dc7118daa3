/*
 * Stand-in for the PSA server's web service (not the generated client): a plain bean of the
 * MobileExpenseOfflineAPI types, answered by the in-process org, PsaOrg.
 */
package com.sforce.soap.MobileExpenseOfflineAPI;

public class ExpenseLimit {
	private String expLimId;
	private String projectId;
	private String expType;
	private Boolean rate;

	public String getExpLimId() {
		return expLimId;
	}

	public void setExpLimId(String expLimId) {
		this.expLimId = expLimId;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getExpType() {
		return expType;
	}

	public void setExpType(String expType) {
		this.expType = expType;
	}

	public Boolean getRate() {
		return rate;
	}

	public void setRate(Boolean rate) {
		this.rate = rate;
	}
}
