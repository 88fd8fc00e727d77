/*
 * Wraps an outline item as a table-of-contents entry, copying its level, title and page once at
 * construction.
 */
package com.melveto.pdfreader;

import com.melveto.pdf.OutLineItem;
import com.melveto.sunny.TocItem;

public class PdfTocItem implements TocItem {

	private int level;
	private String title;
	private int page;
	@Override
	public String getId() {
		// Outline entries have no id or content of their own, so both getters return null.
		return null;
	}
	@Override
	public String getLabel() {
		return title;
	}
	@Override
	public String getContent() {
		return null;
	}
	@Override
	public int getDepth() {
		return level;
	}
	@Override
	public int getPage() {
		return page;
	}
	public PdfTocItem(OutLineItem m)
	{
		level = m.getLevel();
		title = m.getTitle();
		page = m.getPage();
	}

}
