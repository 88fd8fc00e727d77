/*
 * Plain holder for one book's calculation settings, keyed by book number, split number and file
 * type, with the chosen calculation kind and its counts and flags. It only stores values and does
 * no arithmetic itself.
 */
package com.melveto.mylibrary.dto;

public class CalcBookDTO {
    //
    // Fields
    //

    private long id;
    private String book_num;
    private String split_num;
    private String file_type;
    private String calc_type; // 페이지 또는 분량(자) 계산 값 선택
    private int content_count; // 분량(자) 계산 값
    /**
     * An int, not a Y/N string; isComplete_yn turns it into a boolean.
     */
    private int complete_yn;
    private int page;
    private int height;

    //
    // Getters & Setters
    //

    public long getId() {
        return id;
    }

    public void setId(long rowid) {
        id = rowid;
    }

    public String getBook_num() {
        return book_num;
    }

    public void setBook_num(String book_num) {
        this.book_num = book_num;
    }

    public String getSplit_num() {
        return split_num;
    }

    public void setSplit_num(String split_num) {
        this.split_num = split_num;
    }

    public String getFile_type() {
        return file_type;
    }

    public void setFile_type(String file_type) {
        this.file_type = file_type;
    }

    public String getCalc_type() {
        return calc_type;
    }

    public void setCalc_type(String calc_type) {
        this.calc_type = calc_type;
    }

    public int getContent_count() {
        return content_count;
    }

    public void setContent_count(int content_count) {
        this.content_count = content_count;
    }

    public int getComplete_yn() {
        return complete_yn;
    }

    /**
     * Any nonzero value reports complete, so 1, 2 or -1 all give true, and only 0 gives false.
     */
    public boolean isComplete_yn() {
        return complete_yn != 0;
    }

    public void setComplete_yn(int complete_yn) {
        this.complete_yn = complete_yn;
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

    //
    // Methods
    //

    @Override
    public String toString() {
        // The string form is calc_type alone, so anything that prints or lists this object shows
        // just that value; this returns null when calc_type was never set.
        return calc_type;
    }
}
