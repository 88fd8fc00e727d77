/*
 * Plain holder for one push message row: each private field is read and written only through its
 * getter and setter, which store and return values unchanged. Nothing here enforces the table's
 * required columns, so whoever fills the object must set title, content and sendtime before it is
 * stored.
 */
package com.melveto.mylibrary.dto;

/**
 * Push message row. title, content and sendtime are required by the table; userid, url and
 * img_url may be null.
 */
public class MessageDTO {
    //
    // Fields
    //

    private long id;
    /**
     * Left unset, type is 0. This class gives its values no meaning.
     */
    private int type;
    private String userid;
    private String title;
    private String content;
    private String url;
    /**
     * Kept as text. It is neither parsed nor checked against any date format here.
     */
    private String sendtime;
    private String img_url;

    //
    // Getters & Setters
    //

    public long getId() {
        return id;
    }

    /**
     * Until setId is called, id stays at its default of 0.
     */
    public void setId(long rowid) {
        id = rowid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSendtime() {
        return sendtime;
    }

    public void setSendtime(String sendtime) {
        this.sendtime = sendtime;
    }

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }
}
