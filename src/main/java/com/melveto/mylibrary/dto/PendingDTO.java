package com.melveto.mylibrary.dto;

import com.melveto.ui.control.ListItem;

/**
 * Placeholder row for a page boundary in the book lists. The id tells which page it loads: -1 for
 * the previous page and Integer.MAX_VALUE for the next one. name is the label shown meanwhile.
 */
public class PendingDTO implements ListItem {
    //
    // Fields
    //

    private long id;
    private String name;
    private boolean isChecked;

    public PendingDTO(long id, String name) {
        this.id = id;
        this.name = name;
    }

    //
    // Getters & Setters
    //

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    @Override
    public Object getObject() {
        return this;
    }
}
