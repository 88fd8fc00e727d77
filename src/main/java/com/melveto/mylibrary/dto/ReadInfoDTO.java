/*
 * Holds one reading record for a book split and file type: a type code, start and end positions,
 * progress, marked text, color, memo, and deleted and uploaded flags. It can appear in a list with
 * a checked state and can be parceled between Android components in one fixed field order. Two
 * records are equal when book, split, file type, content and start position match, and hashCode is
 * built from those same five values. The deleted and uploaded flags are kept as strings, with
 * boolean helpers that read and write "Y" and "N".
 */
package com.melveto.mylibrary.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.melveto.ui.control.ListItem;

public class ReadInfoDTO implements ListItem, Parcelable {

    /**
     * Four int codes from 0 to 3, public for use elsewhere. Nothing in this class reads them, and
     * setInfo_type accepts any int.
     */
    public static final int LAST_READ = 0;
    public static final int BOOKMARK = 1;
    public static final int HIGHLIGHTER_PEN = 2;
    public static final int MEMO = 3;

    //
    // Fields
    //

    private long id;
    private String book_num;
    private String split_num;
    private String file_type;
    private int info_type;
    private String mark_time;
    private String content;
    /**
     * The start position is part of equality, while mark_position_end is not; nothing checks that
     * start is at or before end.
     */
    private long mark_position;
    private String mark_progress;
    private String mark_string;
    private long mark_position_end;
    private int color;
    private String deleted_yn;
    private String uploaded_yn;
    private long upload_id;
    private int old_type;

    private String memo;

    private boolean isChecked;
    private int content_order;
    private int page_num;

    public ReadInfoDTO() {}

    //
    // Getters & Setters
    //

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public int getInfo_type() {
        return info_type;
    }

    public void setInfo_type(int info_type) {
        this.info_type = info_type;
    }

    public String getMark_time() {
        return mark_time;
    }

    public void setMark_time(String mark_time) {
        this.mark_time = mark_time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getMark_position() {
        return mark_position;
    }

    public void setMark_position(long mark_position) {
        this.mark_position = mark_position;
    }

    public String getMark_progress() {
        return mark_progress;
    }

    public void setMark_progress(String mark_progress) {
        this.mark_progress = mark_progress;
    }

    public String getMark_string() {
        return mark_string;
    }

    public void setMark_string(String mark_string) {
        this.mark_string = mark_string;
    }

    public long getMark_position_end() {
        return mark_position_end;
    }

    public void setMark_position_end(long mark_position_end) {
        this.mark_position_end = mark_position_end;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getDeleted_yn() {
        return deleted_yn;
    }

    public void setDeleted_yn(String deleted_yn) {
        this.deleted_yn = deleted_yn;
    }

    public boolean isDeleted() {
        // Exact, case-sensitive match: only "Y" counts as deleted, so "y", "N" and null all give
        // false.
        return "Y".equals(deleted_yn);
    }

    public void setDeleted(boolean b) {
        // Writes "Y" or "N", so after this call deleted_yn is never null.
        if (b)
            deleted_yn = "Y";
        else
            deleted_yn = "N";
    }

    public String getUploaded_yn() {
        return uploaded_yn;
    }

    public void setUploaded_yn(String upload_yn) {
        this.uploaded_yn = upload_yn;
    }

    public boolean isUploaded() {
        // Same case-sensitive rule as isDeleted.
        return "Y".equals(uploaded_yn);
    }

    public void setUploaded(boolean b) {
        if (b)
            uploaded_yn = "Y";
        else
            uploaded_yn = "N";
    }

    public long getUpload_id() {
        return upload_id;
    }

    public void setUpload_id(long upload_id) {
        this.upload_id = upload_id;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public int getOld_type() {
        return old_type;
    }

    public void setOld_type(int old_type) {
        this.old_type = old_type;
    }

    @Override
    public String getName() {
        // Joins book_num and split_num with no separator, so "B100" and "02" give "B10002"; a null
        // part adds the text "null".
        return book_num + split_num;
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public int getContent_order() {
        return content_order;
    }

    public void setContent_order(int content_order) {
        this.content_order = content_order;
    }

    public int getPage_num() {
        return page_num;
    }

    public void setPage_num(int page_num) {
        this.page_num = page_num;
    }

    //
    // Methods
    //

    @Override
    public boolean equals(Object o) {
        // Matches on book_num, split_num, file_type, content and mark_position; id, color, memo,
        // end position and the flags are ignored. Each string is compared by calling equals on
        // this object's field, so those four fields must be non-null here.
        if (o instanceof ReadInfoDTO) {
            ReadInfoDTO i = (ReadInfoDTO) o;
            if ((book_num.equals(i.book_num)) &&
                    (split_num.equals(i.split_num)) &&
                    (file_type.equals(i.file_type)) &&
                    (content.equals(i.content)) &&
                    (mark_position == i.mark_position))
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Concatenates the same five values that equals compares, with mark_position as decimal
        // text, so equal records hash alike. For example, "B1", "01", "EPUB", "note" and 42 hash
        // as "B101EPUBnote42".
        return (book_num + split_num + file_type + content + mark_position).hashCode();
    }

    //
    // Parcelable
    //

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public Object getObject() {
        return this;
    }

    /**
     * Android looks up this exact field name CREATOR to rebuild records from a parcel.
     */
    public static final Creator<ReadInfoDTO> CREATOR = new Creator<ReadInfoDTO>() {
        public ReadInfoDTO createFromParcel(Parcel src) {
            return new ReadInfoDTO(src);
        }

        public ReadInfoDTO[] newArray(int size) {
            return new ReadInfoDTO[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes. A change to one side must be made on the other
     * as well, or every later field reads the wrong bytes.
     */
    public ReadInfoDTO(Parcel src) {
        id = src.readLong();
        book_num = src.readString();
        split_num = src.readString();
        file_type = src.readString();
        info_type = src.readInt();
        mark_time = src.readString();
        content = src.readString();
        mark_position = src.readLong();
        mark_progress = src.readString();
        mark_string = src.readString();
        mark_position_end = src.readLong();
        color = src.readInt();
        // These flags travel as strings, so null, "Y", "N" or any other text comes back unchanged,
        // unlike isChecked, which travels as one byte.
        deleted_yn = src.readString();
        uploaded_yn = src.readString();
        upload_id = src.readLong();
        old_type = src.readInt();
        memo = src.readString();
        isChecked = src.readByte() == 1;
        content_order = src.readInt();
        page_num = src.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must stay in step with the Parcel constructor, field for field.
        dest.writeLong(id);
        dest.writeString(book_num);
        dest.writeString(split_num);
        dest.writeString(file_type);
        dest.writeInt(info_type);
        dest.writeString(mark_time);
        dest.writeString(content);
        dest.writeLong(mark_position);
        dest.writeString(mark_progress);
        dest.writeString(mark_string);
        dest.writeLong(mark_position_end);
        dest.writeInt(color);
        dest.writeString(deleted_yn);
        dest.writeString(uploaded_yn);
        dest.writeLong(upload_id);
        dest.writeInt(old_type);
        dest.writeString(memo);
        dest.writeByte((byte) (isChecked ? 1 : 0)); // if isChecked == true, byte == 1
        dest.writeInt(content_order);
        dest.writeInt(page_num);
    }
}
