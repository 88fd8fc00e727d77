/*
 * Holds one book entry for list display, with its order, file, reading, series and expiry data and
 * a few derived flags. It can be parceled so the whole entry passes between Android components.
 * Identity for equals, hashCode and the exists helper rests on four fields only: user_num,
 * book_num, split_num and file_type. Parcel reading and writing follow one fixed field order that
 * the constructor and writeToParcel must both keep. The view_yn and download_yn flags travel as
 * single bytes, so a round trip turns them into "Y" or "N".
 */
package com.melveto.mylibrary.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.mylibrary.FileFormat;
import com.melveto.ui.control.AbstractListItem;
import com.melveto.ui.control.ListItemParcelable;

import java.util.ArrayList;
import java.util.Date;

/**
 * Extends the list item base and implements its parcelable interface, so list code can read id,
 * name and checked state and move the entry as a parcel.
 */
public class DownloadDTO extends AbstractListItem implements ListItemParcelable {

    //
    // Fields
    //

    private long id;
    private int service_type;
    private String user_num;
    private int order_num;
    private String book_num;
    private String split_num;
    private String file_type;
    private int bookshelf_id;
    private String file_name;
    private String download_time;

    private String last_read_time;
    private String read_progress;

    private String title;
    private String subtitle;
    private String name;
    private String author;
    private String publisher;

    private String expire_date;
    private String series_num;
    /**
     * Stored as an int; its getter is named isComplete_yn but returns the raw int.
     */
    private int complete_yn;
    private String isbn;
    private int fixed_price;
    private String reader_type;
    private String order_time;
    private String lock_password;
    private String before_series_num;
    private String series_title;
    private String cover_book_num;
    private int series_count;
    private int order_rental_term;

    private String view_yn;
    private String download_yn;
    private String target_page_url;
    private String preview_url;
    /**
     * Only set through its setter and carried through parcels; nothing here derives it from
     * expire_date.
     */
    private boolean changedExpireDate;

    /**
     * Public, and also reachable through the getter and setter, so both routes change the same
     * value.
     */
    public int totalSerialCount;
    private boolean isLastRead;

    /**
     * Selection state for list UIs, read and written through the overridden isChecked and
     * setChecked.
     */
    private boolean isChecked;

    /**
     * Needed beside the Parcel constructor, because declaring any constructor removes Java's
     * implicit no-argument one.
     */
    public DownloadDTO() {}

    @Override
    public long getId() {
        return id;
    }

    public void setId(long rowid) {
        this.id = rowid;
    }

    public int getService_type() {
        return service_type;
    }

    public void setService_type(int bookType) {
        this.service_type = bookType;
    }

    public String getUser_num() {
        return user_num;
    }

    public void setUser_num(String user_num) {
        this.user_num = user_num;
    }

    public int getOrder_num() {
        return order_num;
    }

    public void setOrder_num(int order_num) {
        this.order_num = order_num;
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

    public int getBookshelf_id() {
        return bookshelf_id;
    }

    public void setBookshelf_id(int bookshelf_id) {
        this.bookshelf_id = bookshelf_id;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getDownload_time() {
        return download_time;
    }

    public void setDownload_time(String download_time) {
        this.download_time = download_time;
    }

    /**
     * True only for a non-null, non-empty download_time; a blank string such as " " still counts
     * as downloaded, because only the exact empty string is excluded.
     */
    public boolean isDownloaded() {
        return download_time != null && !"".equals(download_time);
    }

    public String getLast_read_time() {
        return last_read_time;
    }

    public void setLast_read_time(String last_read_time) {
        this.last_read_time = last_read_time;
    }

    public String getRead_progress() {
        return read_progress;
    }

    public void setRead_progress(String read_progress) {
        this.read_progress = read_progress;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Returns the name field, not title, so list code that calls getName shows name.
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getExpire_date() {
        return expire_date;
    }

    public void setExpire_date(String expire_date) {
        this.expire_date = expire_date;
    }

    /**
     * Parses expire_date with BookPlayer.parseDate. Any exception is swallowed and leaves
     * expireDate null, which counts as not expired. Otherwise the entry is expired only when the
     * date is strictly before the current time, so a date equal to the current instant is not
     * expired.
     */
    public boolean isExpire() {
        Date expireDate = null;
        try {
            expireDate = BookPlayer.parseDate(expire_date);
        } catch (Exception e) {
        }// no expire
        return expireDate != null && expireDate.compareTo(new Date()) < 0;
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public int getTotalSerialCount() {
        return totalSerialCount;
    }

    public void setTotalSerialCount(int totalSerialCount) {
        this.totalSerialCount = totalSerialCount;
    }

    public boolean isLastRead() {
        return isLastRead;
    }

    public void setLastRead(boolean isLastRead) {
        this.isLastRead = isLastRead;
    }

    public String getSeries_num() {
        return series_num;
    }

    public void setSeries_num(String series_num) {
        this.series_num = series_num;
    }

    public int isComplete_yn() {
        return complete_yn;
    }

    public void setComplete_yn(int complete_yn) {
        this.complete_yn = complete_yn;
    }

    /**
     * Derived on each call from file_type through FileFormat.getPlayType, so it follows any later
     * setFile_type.
     */
    public int getPlayType() {
        return FileFormat.getPlayType(file_type);
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public int getFixed_price() {
        return fixed_price;
    }

    public void setFixed_price(int fixed_price) {
        this.fixed_price = fixed_price;
    }

    public String getReader_type() {
        return reader_type;
    }

    public void setReader_type(String reader_type) {
        this.reader_type = reader_type;
    }

    public String getOrder_time() {
        return order_time;
    }

    public void setOrder_time(String order_time) {
        this.order_time = order_time;
    }

    public String getLock_password() {
        return lock_password;
    }

    public void setLock_password(String lock_password) {
        this.lock_password = lock_password;
    }

    public String getBefore_series_num() {
        return before_series_num;
    }

    public void setBefore_series_num(String before_series_num) {
        this.before_series_num = before_series_num;
    }

    public String getSeries_title() {
        return series_title;
    }

    public void setSeries_title(String series_title) {
        this.series_title = series_title;
    }

    public String getCover_book_num() {
        return cover_book_num;
    }

    public void setCover_book_num(String cover_book_num) {
        this.cover_book_num = cover_book_num;
    }

    public String getView_yn() {
        return view_yn;
    }

    public void setView_yn(String yn) {
        this.view_yn = yn;
    }

    /**
     * Case-insensitive: "Y" and "y" give true, while "N", null or any other text gives false.
     */
    public boolean isView() {
        return "Y".equalsIgnoreCase(view_yn);
    }

    public String getDownload_yn() {
        return download_yn;
    }

    public void setDownload_yn(String download_yn) {
        this.download_yn = download_yn;
    }

    /**
     * Same case-insensitive rule as isView, applied to download_yn.
     */
    public boolean isDownload() {
        return "Y".equalsIgnoreCase(download_yn);
    }

    public String getTarget_page_url() {
        return target_page_url;
    }

    public void setTarget_page_url(String target_page_url) {
        this.target_page_url = target_page_url;
    }

    public String getPreview_url() {
        return preview_url;
    }

    public void setPreview_url(String preview_url) {
        this.preview_url = preview_url;
    }

    public boolean isChangedExpireDate() {
        return changedExpireDate;
    }

    public void setChangedExpireDate(boolean changedExpireDate) {
        this.changedExpireDate = changedExpireDate;
    }

    public int getSeries_count() {
        return series_count;
    }

    public void setSeries_count(int series_count) {
        this.series_count = series_count;
    }

    public int getOrder_rental_term() {
        return order_rental_term;
    }

    public void setOrder_rental_term(int order_rental_term) {
        this.order_rental_term = order_rental_term;
    }

    //
    // Methods
    //
    @Override
    public boolean equals(Object o) {
        // Two entries match when user_num, book_num, split_num and file_type are all equal. Id,
        // title, times and every other field are ignored, so rows with ids 5 and 9 but the same
        // four keys count as equal. The other object's four fields must be non-null for a match,
        // and any non-DownloadDTO, including null, gives false.
        if (o instanceof DownloadDTO) {
            DownloadDTO dto = (DownloadDTO) o;
            if (dto.user_num != null && dto.user_num.equals(this.user_num) && dto.book_num != null &&
                    dto.book_num.equals(this.book_num) && dto.split_num != null
                    && dto.split_num.equals(this.split_num) && dto.file_type != null && dto.file_type.equals(this.file_type)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Concatenates the same four key fields that equals compares, so equal entries get equal
        // hashes; a null field adds the text "null". For example, "U1", "B2", "01" and "EPUB" hash
        // as the string "U1B201EPUB".
        return (user_num + book_num + split_num + file_type).hashCode();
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
        // Returns this entry itself as the list payload.
        return this;
    }

    /**
     * Android finds this by the exact field name CREATOR when it rebuilds entries from a parcel.
     */
    public static final Parcelable.Creator<DownloadDTO> CREATOR = new Parcelable.Creator<DownloadDTO>() {
        public DownloadDTO createFromParcel(Parcel src) {
            return new DownloadDTO(src);
        }

        public DownloadDTO[] newArray(int size) {
            return new DownloadDTO[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or moving one
     * field on only one side shifts every later read and corrupts the rest of the entry.
     */
    public DownloadDTO(Parcel src) {
        id = src.readLong();
        service_type = src.readInt();
        user_num = src.readString();
        order_num = src.readInt();
        book_num = src.readString();
        split_num = src.readString();
        file_type = src.readString();
        bookshelf_id = src.readInt();
        file_name = src.readString();
        download_time = src.readString();
        last_read_time = src.readString();
        read_progress = src.readString();
        title = src.readString();
        subtitle = src.readString();
        name = src.readString();
        author = src.readString();
        publisher = src.readString();
        expire_date = src.readString();
        series_num = src.readString();
        complete_yn = src.readInt();
        isbn = src.readString();
        fixed_price = src.readInt();
        reader_type = src.readString();
        order_time = src.readString();
        lock_password = src.readString();
        before_series_num = src.readString();
        series_title = src.readString();
        cover_book_num = src.readString();
        series_count = src.readInt();
        order_rental_term = src.readInt();
        totalSerialCount = src.readInt();
        // Booleans travel as one byte each; only a byte of 1 reads back as true.
        isChecked = src.readByte() == 1;
        isLastRead = src.readByte() == 1;
        // These flags come back only as "Y" or "N": a written "y" returns as "Y", and null or any
        // other text returns as "N".
        view_yn = src.readByte() == 1 ? "Y" : "N";
        download_yn = src.readByte() == 1 ? "Y" : "N";
        target_page_url = src.readString();
        preview_url = src.readString();
        changedExpireDate = src.readByte() == 1;

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror the Parcel constructor field for field.
        dest.writeLong(id);
        dest.writeInt(service_type);
        dest.writeString(user_num);
        dest.writeInt(order_num);
        dest.writeString(book_num);
        dest.writeString(split_num);
        dest.writeString(file_type);
        dest.writeInt(bookshelf_id);
        dest.writeString(file_name);
        dest.writeString(download_time);
        dest.writeString(last_read_time);
        dest.writeString(read_progress);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(name);
        dest.writeString(author);
        dest.writeString(publisher);
        dest.writeString(expire_date);
        dest.writeString(series_num);
        dest.writeInt(complete_yn);
        dest.writeString(isbn);
        dest.writeInt(fixed_price);
        dest.writeString(reader_type);
        dest.writeString(order_time);
        dest.writeString(lock_password);
        dest.writeString(before_series_num);
        dest.writeString(series_title);
        dest.writeString(cover_book_num);
        dest.writeInt(series_count);
        dest.writeInt(order_rental_term);
        dest.writeInt(totalSerialCount);
        dest.writeByte((byte) (isChecked ? 1 : 0)); // if isChecked ==true,
        // byte==1
        dest.writeByte((byte) (isLastRead ? 1 : 0)); // if isLastRead ==true,
        // byte==1
        dest.writeByte((byte) ("Y".equalsIgnoreCase(view_yn) ? 1 : 0));
        dest.writeByte((byte) ("Y".equalsIgnoreCase(download_yn) ? 1 : 0));
        dest.writeString(target_page_url);
        dest.writeString(preview_url);
        // Written last because the constructor reads it last.
        dest.writeByte((byte) (changedExpireDate ? 1 : 0));
    }

    //
    // Static Methods
    //

    public static boolean exists(
            ArrayList<DownloadDTO> items,
            DownloadDTO item) {

        // A linear scan using equals, so a match goes by the four key fields, not by object
        // identity or id. An empty list gives false, a null item gives false, and items itself
        // must not be null.
        for (DownloadDTO i : items) {
            if (i.equals(item)) {
                return true;
            }
        }
        return false;
    }

}
