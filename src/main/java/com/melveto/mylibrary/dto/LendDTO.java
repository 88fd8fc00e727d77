/*
 * Plain record for one lending entry. It links to other rows by download_id and series_id, keeps
 * creation, expiry and return times as strings, and holds four file path strings. It has no logic;
 * every value arrives through a setter.
 */
package com.melveto.mylibrary.dto;

public class LendDTO {
    //
    // Fields
    //

    private long id;
    /**
     * Links to another row by id; the class does not check that the row exists.
     */
    private long download_id;
    private long series_id;
    private String split_num;
    private String create_time;
    private String expire_time;
    /**
     * A stored flag set through setExpired. It is not computed from expire_time, so the two can
     * disagree unless callers keep them in step.
     */
    private boolean isExpired;
    private String return_time;

    /**
     * Paths are plain strings; nothing here checks that the files exist.
     */
    private String license_path;
    private String contents_path;
    private String lendinfo_path;
    private String mw_view_path;

    //
    // Getters & Setters
    //

    public long getId() {
        return id;
    }

    public void setId(long rowid) {
        id = rowid;
    }

    public long getDownload_id() {
        return download_id;
    }

    public void setDownload_id(long download_id) {
        this.download_id = download_id;
    }

    public long getSeries_id() {
        return series_id;
    }

    public void setSeries_id(long series_id) {
        this.series_id = series_id;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getExpire_time() {
        return expire_time;
    }

    public void setExpire_time(String expire_time) {
        this.expire_time = expire_time;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public void setExpired(boolean isExpired) {
        this.isExpired = isExpired;
    }

    public String getReturn_time() {
        return return_time;
    }

    public void setReturn_time(String return_time) {
        this.return_time = return_time;
    }

    public String getLicense_path() {
        return license_path;
    }

    public void setLicense_path(String license_path) {
        this.license_path = license_path;
    }

    public String getContents_path() {
        return contents_path;
    }

    public void setContents_path(String contents_path) {
        this.contents_path = contents_path;
    }

    public String getLendinfo_path() {
        return lendinfo_path;
    }

    public void setLendinfo_path(String lendinfo_path) {
        this.lendinfo_path = lendinfo_path;
    }

    public String getMw_view_path() {
        return mw_view_path;
    }

    public void setMw_view_path(String mw_view_path) {
        this.mw_view_path = mw_view_path;
    }

    public String getSplit_num() {
        return split_num;
    }

    public void setSplit_num(String split_num) {
        this.split_num = split_num;
    }

}
