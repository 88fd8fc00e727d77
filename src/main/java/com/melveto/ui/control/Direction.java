package com.melveto.ui.control;

/**
 * Scroll direction.
 */
public enum Direction {
  VERTICAL
}
