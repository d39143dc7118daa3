/*
 * Stand-in for the PSA server's web service (not the generated client): a plain bean of the
 * MobileExpenseOfflineAPI types, answered by the in-process org, PsaOrg.
 */
package com.sforce.soap.MobileExpenseOfflineAPI;

public class ExpIsPhoto {
	private String expeId;
	private Boolean isPhoto;
	private String attachId;

	public String getExpeId() {
		return expeId;
	}

	public void setExpeId(String expeId) {
		this.expeId = expeId;
	}

	public Boolean getIsPhoto() {
		return isPhoto;
	}

	public void setIsPhoto(Boolean isPhoto) {
		this.isPhoto = isPhoto;
	}

	public String getAttachId() {
		return attachId;
	}

	public void setAttachId(String attachId) {
		this.attachId = attachId;
	}
}
