package com.peldeto.psaexpenseoffline.wrapper;

/**
 * Holds only an expense type name, read and written through accessors.
 */
public class Type {

	String name;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
