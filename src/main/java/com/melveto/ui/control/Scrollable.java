package com.melveto.ui.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.melveto.ui.layout.Size;

import java.util.List;

/**
 * A list window that scrolls a bitmap inside a destination rect, driven by touch events.
 */
public interface Scrollable {
  void setAcceleration(int millsTime, int offset);

  void setDirection(Direction direction);

  Direction getDirection();

  /**
   * @param bitmap content bitmap
   * @param offsetY where the bitmap starts in scroll coordinates
   */
  void setScrollBitmap(Bitmap bitmap, int offsetY);

  Bitmap getScrollBitmap();

  int getScrollBitmapOffset();

  void setCallbackAppend(CallbackScrollAppend callback);

  /**
   * @param totalWidth
   * @param totalHeight
   * @param destRect
   */
  void setScrollRect(int totalWidth, int totalHeight, Rect destRect);

  Rect getScrollRect();

  void resetScrollRect();

  void offsetScrollRect(int dx, int dy);

  void setBounceBackColor(int color);

  int getBounceBackColor();

  void setBounceBackBitmap(Bitmap bitmap);

  Bitmap getBounceBackBitmap();

  void setCallbackMe(CallbackDraw callback);

  void setItemSize(Size size);

  void clearItem();

  void addListItem(ListItem item);

  void addListItem(List<ListItem> items);

  /**
   * @return the item under the press, or null
   */
  ListItem actionDown(int x, int y);

  ListItem actionMove(int x, int y, boolean checkBounceAndAccelation);

  ListItem actionUp(int x, int y, boolean checkBounceAndAccelation);

  void drawNextBitmap(Canvas canvas, Rect dstRect);

  boolean hasMoreBitmap();
}
