package com.melveto.ui.control;

/**
 * One row of a list that can be checked.
 */
public interface ListItem {
  long getId();

  String getName();

  boolean isChecked();

  void setChecked(boolean isChecked);

  /**
   * @return the object this item stands for
   */
  Object getObject();
}
