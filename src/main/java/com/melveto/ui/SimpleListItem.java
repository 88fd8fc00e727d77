package com.melveto.ui;

/**
 * One row of a simple text list, such as a bookshelf in the navigation drawer. order is the row's
 * position in the list, and object is what the row stands for (a BookshelfDTO, or null for the
 * default shelf).
 */
public class SimpleListItem {

    private int order;
    private String text;
    private boolean selected;
    private Object object;
    private boolean current;
    private boolean checked;
    private boolean editable;

    public SimpleListItem(int order, String text, boolean selected, Object object,
                          boolean current, boolean checked, boolean editable) {
        this.order = order;
        this.text = text;
        this.selected = selected;
        this.object = object;
        this.current = current;
        this.checked = checked;
        this.editable = editable;
    }

    public int getOrder() {
        return order;
    }

    public String getText() {
        return text;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
