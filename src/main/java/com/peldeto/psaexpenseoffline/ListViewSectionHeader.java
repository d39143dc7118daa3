package com.peldeto.psaexpenseoffline;

/**
 * A section title row in a sectioned list; it is always a header.
 */
public class ListViewSectionHeader implements ListViewHeader {

	private final String title;

	public ListViewSectionHeader(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public boolean isSection() {
		return true;
	}
}
