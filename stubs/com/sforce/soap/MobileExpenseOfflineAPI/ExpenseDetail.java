/*
 * Stand-in for the PSA server's web service (not the generated client): a plain bean of the
 * MobileExpenseOfflineAPI types, answered by the in-process org, PsaOrg.
 */
package com.sforce.soap.MobileExpenseOfflineAPI;

import java.util.Calendar;

/**
 * A plain bean for one expense with unchecked getters and setters, where both attachment arrays
 * start empty instead of null.
 */
public class ExpenseDetail {
	private String expenseId;
	private String externalId;
	private String expenseNumber;
	private Calendar expenseDate;
	private String expenseType;
	private Double expenseAmount;
	private String currencyIsoCode;
	private String description;
	private Double distance;
	private String rateUnit;
	private String notes;
	private String expenseReport;
	private String expRepName;
	private String expStatus;
	private String account;
	private String accountId;
	private String projectId;
	private Boolean isBillable;
	private Boolean isAutoMileage;
	private Boolean isPhotoAttached;
	private Boolean isError;
	private String error;
	private ExpenseAttachment[] list_attach = new ExpenseAttachment[0];
	private String[] deletedAttachs = new String[0];

	public String getExpenseId() {
		return expenseId;
	}

	public void setExpenseId(String expenseId) {
		this.expenseId = expenseId;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getExpenseNumber() {
		return expenseNumber;
	}

	public void setExpenseNumber(String expenseNumber) {
		this.expenseNumber = expenseNumber;
	}

	public Calendar getExpenseDate() {
		return expenseDate;
	}

	public void setExpenseDate(Calendar expenseDate) {
		this.expenseDate = expenseDate;
	}

	public String getExpenseType() {
		return expenseType;
	}

	public void setExpenseType(String expenseType) {
		this.expenseType = expenseType;
	}

	public Double getExpenseAmount() {
		return expenseAmount;
	}

	public void setExpenseAmount(Double expenseAmount) {
		this.expenseAmount = expenseAmount;
	}

	public String getCurrencyIsoCode() {
		return currencyIsoCode;
	}

	public void setCurrencyIsoCode(String currencyIsoCode) {
		this.currencyIsoCode = currencyIsoCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Double getDistance() {
		return distance;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}

	public String getRateUnit() {
		return rateUnit;
	}

	public void setRateUnit(String rateUnit) {
		this.rateUnit = rateUnit;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getExpenseReport() {
		return expenseReport;
	}

	public void setExpenseReport(String expenseReport) {
		this.expenseReport = expenseReport;
	}

	public String getExpRepName() {
		return expRepName;
	}

	public void setExpRepName(String expRepName) {
		this.expRepName = expRepName;
	}

	public String getExpStatus() {
		return expStatus;
	}

	public void setExpStatus(String expStatus) {
		this.expStatus = expStatus;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public Boolean getIsBillable() {
		return isBillable;
	}

	public void setIsBillable(Boolean isBillable) {
		this.isBillable = isBillable;
	}

	public Boolean getIsAutoMileage() {
		return isAutoMileage;
	}

	public void setIsAutoMileage(Boolean isAutoMileage) {
		this.isAutoMileage = isAutoMileage;
	}

	public Boolean getIsPhotoAttached() {
		return isPhotoAttached;
	}

	public void setIsPhotoAttached(Boolean isPhotoAttached) {
		this.isPhotoAttached = isPhotoAttached;
	}

	public Boolean getIsError() {
		return isError;
	}

	public void setIsError(Boolean isError) {
		this.isError = isError;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public ExpenseAttachment[] getList_attach() {
		return list_attach;
	}

	public void setList_attach(ExpenseAttachment[] list_attach) {
		this.list_attach = list_attach;
	}

	public String[] getDeletedAttachs() {
		return deletedAttachs;
	}

	public void setDeletedAttachs(String[] deletedAttachs) {
		this.deletedAttachs = deletedAttachs;
	}
}
