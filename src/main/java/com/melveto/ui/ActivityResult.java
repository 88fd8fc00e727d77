/*
 * Request and result codes exchanged with the viewer activity through startActivityForResult and
 * setResult.
 */
package com.melveto.ui;

public interface ActivityResult {
	/**
	 * Request code used when starting the viewer. The codes below are result codes it can return.
	 */
	public final static int REQUEST_VIEWER 			= 2;
	
	/**
	 * Shares the value 0 with Activity.RESULT_CANCELED, so a viewer that finishes without calling
	 * setResult reads as nothing.
	 */
	public final static int RESULT_NOTHING 			= 0;
	public final static int RESULT_CLOSE 			= 1;
	public final static int RESULT_MEMO_SAVE 		= 3;
	public final static int RESULT_MEMO_DELETE 		= 4;
	public final static int RESULT_BOOKMARK 		= 5;
	public final static int RESULT_ORDER_DONE 		= 7;
	public final static int RESULT_ORDER_CANCELED	= 8;
	public final static int RESULT_OPEN_ORDER_ACTIVITY		= 9;
	public final static int RESULT_THEME_CHANGED	= 10;
	public final static int RESULT_LAUNCH_VIEWERSETTING		= 11;
	public final static int RESULT_LAUNCH_SETTING = 12;
	public final static int RESULT_LAUNCH_FONTLIST = 13;
	public final static int RESULT_PAGEVIEW_CHANGED = 14;
	public final static int RESULT_SCRAP_COLOR_UPDATE = 15;
	public final static int RESULT_MOVE_PREV_BOOK = 16;
	public final static int RESULT_MOVE_NEXT_BOOK = 17;
	public final static int RESULT_GET_CONTENT_FONT = 18;
}
