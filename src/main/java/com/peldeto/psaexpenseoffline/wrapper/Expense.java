/*
 * A plain holder for one expense. Every value, including dates, amounts and flags, is kept as a
 * String, and the accessors store and return it unchanged, with no parsing or checks. The tests
 * read these rows from both the synced table and the queue, so one class serves both.
 */
package com.peldeto.psaexpenseoffline.wrapper;

/**
 * A row of the Expense or Sync table; every value is held as text, flags as "true" or "false".
 */
public class Expense {

	/**
	 * The tests look up queued rows either by this field or by id. A new expense saved offline is
	 * found with a null id, so at that point it has only this key.
	 */
	String externalId;
	String number;
	String id;
	/**
	 * Held as text. After a save the tests read back "2024-03-05", while the form shows the same
	 * day as "Mar 05 2024".
	 */
	String date;
	String type;
	/**
	 * Numbers stay text too. An amount typed as 40 is read back as "40.0", and a distance of 12 as
	 * "12.0".
	 */
	String amount;
	String currency;
	String description;
	String distance;
	String notes;
	String rateunit;
	String exprepName;
	String exprepId;
	String account;
	String accountId;
	String projectId;
	/**
	 * Flags hold the text "true" or "false", so compare them with equals rather than treating them
	 * as booleans. isPhoto reads "false" once an expense's last receipt is gone.
	 */
	String isBillable;
	String isError;
	String isPhoto;
	/**
	 * The message shown on the form when status is Error. For example, an expense saved with no
	 * report carries "Select an expense report.".
	 */
	String error;
	/**
	 * Values the tests check include ToSync, Error, Saved, Modified and Deleted. A queue lookup
	 * that finds nothing gives an object whose status is null.
	 */
	String status;
	String repStatus;

	public String getExternalId() {
		return externalId;
	}
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public String getRateunit() {
		return rateunit;
	}
	public void setRateunit(String rateunit) {
		this.rateunit = rateunit;
	}
	public String getExprepName() {
		return exprepName;
	}
	public void setExprepName(String exprepName) {
		this.exprepName = exprepName;
	}
	public String getExprepId() {
		return exprepId;
	}
	public void setExprepId(String exprepId) {
		this.exprepId = exprepId;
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
	public String getIsBillable() {
		return isBillable;
	}
	public void setIsBillable(String isBillable) {
		this.isBillable = isBillable;
	}
	public String getIsError() {
		return isError;
	}
	public void setIsError(String isError) {
		this.isError = isError;
	}
	public String getIsPhoto() {
		return isPhoto;
	}
	public void setIsPhoto(String isPhoto) {
		this.isPhoto = isPhoto;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getRepStatus() {
		return repStatus;
	}
	public void setRepStatus(String repStatus) {
		this.repStatus = repStatus;
	}
}
