package com.melveto.pdf;

/**
 * One entry of a PDF outline: its nesting level, its title and the page it points to.
 */
public class OutLineItem {
	private int level;
	private String title;
	private int page;

	public OutLineItem(int level, String title, int page) {
		this.level = level;
		this.title = title;
		this.page = page;
	}

	public int getLevel() {
		return level;
	}

	public String getTitle() {
		return title;
	}

	public int getPage() {
		return page;
	}
}
