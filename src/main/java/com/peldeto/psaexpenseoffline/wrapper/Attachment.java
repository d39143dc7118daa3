/*
 * A plain holder for one attachment: its raw bytes plus a name, a type and three ids. Setters
 * store values as given, with no checks.
 */
package com.peldeto.psaexpenseoffline.wrapper;

/**
 * A receipt image of the Attachment or Localattachment table.
 */
public class Attachment {

	/**
	 * Kept by reference, not copied. A caller that changes the array after setData also changes
	 * what getData returns.
	 */
	byte[] data;
	String name;
	String type;
	String id;
	String externalId;
	String expId;

	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getExternalId() {
		return externalId;
	}
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}
	public String getExpId() {
		return expId;
	}
	public void setExpId(String expId) {
		this.expId = expId;
	}
}
