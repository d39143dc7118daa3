/*
 * Holds a single name string, set and read through plain accessors.
 */
package com.peldeto.psaexpenseoffline.wrapper;

public class Currency {

	String name;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
