/*
 * A plain holder for one expense report. Its name, ids, account, project, assignment, billable
 * flag and status are each a String, stored and returned as given.
 */
package com.peldeto.psaexpenseoffline.wrapper;

/**
 * A row of the Report table; the billable flag is held as text.
 */
public class Report {

	String name;
	String id;
	String account;
	String project;
	/**
	 * The report list's result passes this id as the projectId extra, separate from the project's
	 * name.
	 */
	String projectId;
	String assignment;
	/**
	 * Held as text here, while the report list's result carries the same flag as a boolean extra.
	 */
	String isBillable;
	String status;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getProject() {
		return project;
	}
	public void setProject(String project) {
		this.project = project;
	}
	public String getProjectId() {
		return projectId;
	}
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	public String getAssignment() {
		return assignment;
	}
	public void setAssignment(String assignment) {
		this.assignment = assignment;
	}
	public String getIsBillable() {
		return isBillable;
	}
	public void setIsBillable(String isBillable) {
		this.isBillable = isBillable;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
