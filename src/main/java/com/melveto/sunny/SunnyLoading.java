/*
 * Integer codes naming what a loading operation was triggered by, such as opening, paging, a
 * percentage jump, the table of contents, a bookmark, font changes or search, with -1 for
 * undefined.
 */
package com.melveto.sunny;

public interface SunnyLoading {
	public final static int		UNDEFINED	= -1;
	public final static int		OPEN		= 0;
	public final static int		PREV        = 1;
	public final static int		NEXT		= 2;
	public final static int		PERCENTAGE	= 3;
	public final static int		PAGE		= 4;
	public final static int 	TOC			= 5;
	public final static int		BOOKMARK	= 6;
	public final static int		FONT		= 7;
	public final static int		SIZE		= 8;
	public final static int		FONT_SIZE	= 9;
	public final static int		NEXT_BOOK	= 10;
	public final static int		ANCHOR_HREF	= 11;
	public final static int		SEARCH	= 12;

}
