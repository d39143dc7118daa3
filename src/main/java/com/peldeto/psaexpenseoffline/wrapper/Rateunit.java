/*
 * Holds a single name for a Rateunit, set and read through accessors.
 */
package com.peldeto.psaexpenseoffline.wrapper;

public class Rateunit {

	String name; 
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
