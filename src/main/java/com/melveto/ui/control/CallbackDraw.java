package com.melveto.ui.control;

import android.graphics.Rect;

/**
 * Asks the owner of a scroll window to redraw it.
 */
public interface CallbackDraw {
  /**
   * @param scrollable the window to redraw
   * @param destRect where the window is drawn
   * @param mode redraw mode
   */
  void callDraw(Scrollable scrollable, Rect destRect, int mode);
}
