package com.melveto.mylibrary.dto;

/**
 * Page count and height of one content of a calculated book, keyed by calc_id (the CalcBookDTO
 * id) and atindex (the spine position).
 */
public class CalcContentDTO {
    //
    // Fields
    //

    private long id;
    private long calc_id;
    private int atindex;
    private int page;
    private int height;

    // Not a column: set by the reader after loading, so it is null on rows read from the database.
    public String href;

    //
    // Getters & Setters
    //

    public long getId() {
        return id;
    }

    public void setId(long rowid) {
        id = rowid;
    }

    public long getCalc_id() {
        return calc_id;
    }

    public void setCalc_id(long calc_id) {
        this.calc_id = calc_id;
    }

    public int getAtindex() {
        return atindex;
    }

    public void setAtindex(int atindex) {
        this.atindex = atindex;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
