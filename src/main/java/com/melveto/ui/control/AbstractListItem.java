package com.melveto.ui.control;

/**
 * Base of list rows that stand for themselves: getObject hands back the row itself. Subclasses
 * supply id, name and the checked state.
 */
public abstract class AbstractListItem implements ListItem {

  @Override
  public Object getObject() {
    return this;
  }
}
