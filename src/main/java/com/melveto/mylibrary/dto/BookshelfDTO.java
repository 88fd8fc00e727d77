package com.melveto.mylibrary.dto;

/**
 * User bookshelf row: a unique shelf name and its display order. A sort of 0 is stored as NULL by
 * BookshelfDAO.
 */
public class BookshelfDTO {
    //
    // Fields
    //

    private long id;
    private String name;
    private int sort;

    //
    // Getters & Setters
    //

    public long getId() {
        return id;
    }

    public void setId(long rowid) {
        id = rowid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
