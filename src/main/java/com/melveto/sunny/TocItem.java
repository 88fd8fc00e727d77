package com.melveto.sunny;

/**
 * A table-of-contents entry of any book format.
 */
public interface TocItem {
	public String getId();

	public String getLabel();

	public String getContent();

	public int getDepth();

	public int getPage();
}
