package com.melveto.widget;

import android.widget.OverScroller;

/**
 * Reads values of an OverScroller in one place for the views that fling.
 */
public class OverScrollerCompat {

  private OverScrollerCompat() {
  }

  /**
   * The current velocity of the scroll or fling, in pixels per second.
   */
  public static float getCurrVelocity(OverScroller overScroller) {
    return overScroller.getCurrVelocity();
  }
}
