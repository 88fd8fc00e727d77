package com.melveto.mylibrary.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Quotation shared from the viewer, passed to the share image screen as the "shareDTO" extra.
 */
public class ShareDTO implements Parcelable {
    //
    // Fields
    //

    private String book_num;
    private String series_num;
    private String title;
    private String author;
    private String quotation;
    private String message;

    public ShareDTO() {}

    //
    // Getters & Setters
    //

    public String getBook_num() {
        return book_num;
    }

    public void setBook_num(String book_num) {
        this.book_num = book_num;
    }

    public String getSeries_num() {
        return series_num;
    }

    public void setSeries_num(String series_num) {
        this.series_num = series_num;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getQuotation() {
        return quotation;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    //
    // Parcelable
    //

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ShareDTO> CREATOR = new Parcelable.Creator<ShareDTO>() {
        public ShareDTO createFromParcel(Parcel src) {
            return new ShareDTO(src);
        }

        public ShareDTO[] newArray(int size) {
            return new ShareDTO[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    public ShareDTO(Parcel src) {
        book_num = src.readString();
        series_num = src.readString();
        title = src.readString();
        author = src.readString();
        quotation = src.readString();
        message = src.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(book_num);
        dest.writeString(series_num);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(quotation);
        dest.writeString(message);
    }
}
