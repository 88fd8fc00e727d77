/*
 * Callback fired while drawing, with constants for the start and end of a scrap.
 */
package com.melveto.sunny;

import android.graphics.Rect;

public interface DrawCallback {
    final static int DC_SCRAP_START = 0x01;
    final static int DC_SCRAP_END   = 0x02;

	public void drawCallback(int callbackType, Rect r, int page, int advance);
}
