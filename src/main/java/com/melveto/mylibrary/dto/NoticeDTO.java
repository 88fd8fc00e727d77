/*
 * Holds one notice as plain fields, each with a getter and a setter that store and return values
 * unchanged, with no checks or conversions, so a field keeps its Java default (null, or 0 for id
 * and version_int) until its setter is called.
 */
package com.melveto.mylibrary.dto;

/**
 * App notice read from the notice server. Dates are kept as the raw text the server sent.
 */
public class NoticeDTO {
    //
    // Fields
    //

    private long id;
    private String os;
    private String os_version;
    private String app_name;
    private String app_version;
    /**
     * version_int is held apart from the app_version text, and neither one is ever derived from
     * the other here.
     */
    private int version_int;
    /**
     * begin_date and end_date stay unparsed strings, so any code that compares them with a date
     * must parse them itself and must handle null.
     */
    private String begin_date;
    private String end_date;
    private String title;
    private String message;
    /**
     * url is stored as given, with no format check.
     */
    private String url;

    //
    // Getters & Setters
    //

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOs_version() {
        return os_version;
    }

    public void setOs_version(String os_version) {
        this.os_version = os_version;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getApp_version() {
        return app_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public int getVersion_int() {
        return version_int;
    }

    public void setVersion_int(int version_int) {
        this.version_int = version_int;
    }

    public String getBegin_date() {
        return begin_date;
    }

    public void setBegin_date(String begin_date) {
        this.begin_date = begin_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
