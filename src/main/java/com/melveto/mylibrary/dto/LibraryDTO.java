package com.melveto.mylibrary.dto;

/**
 * Electronic library row, one per library_id. library_id is the value stored as user_num on the
 * library's lent books.
 */
public class LibraryDTO {
    //
    // Fields
    //

    private long id;
    private String library_id;
    private String library_name;

    //
    // Getters & Setters
    //

    public long getId() {
        return id;
    }

    public void setId(long rowid) {
        id = rowid;
    }

    public String getLibrary_id() {
        return library_id;
    }

    public void setLibrary_id(String library_id) {
        this.library_id = library_id;
    }

    public String getLibrary_name() {
        return library_name;
    }

    public void setLibrary_name(String library_name) {
        this.library_name = library_name;
    }
}
