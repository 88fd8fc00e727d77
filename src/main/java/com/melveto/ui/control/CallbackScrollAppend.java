package com.melveto.ui.control;

import java.io.IOException;

/**
 * Supplies more content when a scroll window runs past the end of its bitmap.
 */
public interface CallbackScrollAppend {
  /**
   * @param direction scroll direction
   * @param step -1 for before the bitmap, +1 for after it
   * @return true if there is more content that way
   */
  boolean hasMore(Direction direction, int step);

  /**
   * Appends content to the scroll window, normally through setScrollBitmap.
   * 
   * @param scrollable the window to append to
   * @param direction scroll direction
   * @param step -1 for before the bitmap, +1 for after it
   * @throws IOException
   */
  void append(Scrollable scrollable, Direction direction, int step) throws IOException;
}
