/*
 * SerialSplitDTO holds one split of a serial book as plain fields, plus flags worked out from the
 * stored strings. It counts as downloaded when download_time is non-empty, viewable or
 * downloadable when the matching yn field is "Y" in any case, and expired when the parsed
 * expire_date is before the current time. Identity for equals and hashCode is the triple
 * download_id, split_num and file_type, so entries with a different id or name can still be equal.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, and
 * CREATOR is how the platform rebuilds an instance from a Parcel.
 */
package com.melveto.mylibrary.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.mylibrary.FileFormat;
import com.melveto.ui.control.ListItemParcelable;

import java.util.Date;

/**
 * 시리얼의 Split 정보
 */
public class SerialSplitDTO implements ListItemParcelable{
	
	/**
	 * Written to and read from the parcel, but not used by equals or hashCode.
	 */
	private long id;
										/* 내 서재 / 시리얼북 /---------- /Split_Books */
	private long download_id;			/* id */
	private String split_num;			/* splitNum */
	private String file_type;			/* filetype */
	private int serialcount;			/* serialcount */
	private String name;				/* splitName */
	private String download_time;		/* dowUp_time */
	private String last_read_time;		/* lastread_time */
	private String read_progress;		/* read_progress */
	private String file_name;			/* fileName */
	private String isbn;				/* isbn */
	private int fixed_price;			/* fixed_price */
	private int service_type;			/* service_type */
	private String expire_date;			/* expir_date */
	private String order_time;			/* order_time */
	private int order_rental_term;		/* order_rental_term */
	private boolean isChecked;
	private boolean isLastRead;			/* is_last_read */
	private String view_yn;				/* 'Y':뷰어가능, 'N' : 뷰어불가능 */
	private String download_yn;				/* 'Y':다운로드, 'N' 미다운로드*/
	
	/**
	 * Changed only through setChangedExpireDate or the Parcel constructor; nothing in this class
	 * compares expire_date values to set it.
	 */
	private boolean changedExpireDate;	/* 만료 날짜가 바뀐건지 여부 */
	
	public SerialSplitDTO(){
		
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	public long getDownload_id() {
		return download_id;
	}
	public void setDownload_id(long download_id) {
		this.download_id = download_id;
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
	public int getSerialcount() {
		return serialcount;
	}
	public void setSerialcount(int serialcount) {
		this.serialcount = serialcount;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDownload_time() {
		return download_time;
	}
	public void setDownload_time(String download_time) {
		this.download_time = download_time;
	}
	/**
	 * Null and empty both mean not downloaded, and there is no trimming, so a value of " " counts
	 * as downloaded.
	 */
	public boolean isDownloaded() {
		if(download_time != null && !"".equals(download_time))
			return true;
		else
			return false;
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

	public String getFile_name() {
		return file_name;
	}
	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}
	public boolean isChecked() {
		return isChecked;
	}
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	public boolean isLastRead() {
		return isLastRead;
	}
	public void setLastRead(boolean isLastRead) {
		this.isLastRead = isLastRead;
	}
	/**
	 * Looks up the type through FileFormat on every call; the result is not cached.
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
	public int getService_type() {
		return service_type;
	}
	public void setService_type(int service_type) {
		this.service_type = service_type;
	}
	public String getExpire_date() {
		return expire_date;
	}
	public void setExpire_date(String expire_date) {
		this.expire_date = expire_date;
	}
	public String getOrder_time() {
		return order_time;
	}
	public void setOrder_time(String order_time) {
		this.order_time = order_time;
	}
	public int getOrder_rental_term() {
		return order_rental_term;
	}
	public void setOrder_rental_term(int order_rental_term) {
		this.order_rental_term = order_rental_term;
	}
	public String getView_yn() {
		return this.view_yn;
	}
	public void setView_yn(String yn) {
		this.view_yn = yn;
	}
	/**
	 * Calling equalsIgnoreCase on the "Y" literal means a null view_yn gives false instead of
	 * throwing; "y" gives true.
	 */
	public boolean isView() {
		return !"Y".equalsIgnoreCase(view_yn) ? false : true;
	}
	public String getDownload_yn() {
		return download_yn;
	}
	public void setDownload_yn(String download_yn) {
		this.download_yn = download_yn;
	}
	/**
	 * Reads the download_yn flag, unlike isDownloaded, which reads download_time, so the two can
	 * disagree.
	 */
	public boolean isDownload() {
		return !"Y".equalsIgnoreCase(download_yn) ? false : true;
	}
	
	 
	 /**
	  * Any exception from parsing is swallowed and leaves expireDate null, so a missing or
	  * unparseable date counts as not expired. Only a date strictly before now is expired:
	  * yesterday makes compareTo negative and gives true, while a date one hour ahead gives false.
	  */
	 public boolean isExpire() {
		 Date expireDate = null;
		 try {
			 expireDate = BookPlayer.parseDate(expire_date);
		 } catch (Exception e) {
			 
		 }
		 if(expireDate != null && expireDate.compareTo(new Date()) < 0 ) 
			 return true;
		 else
			 return false;
	 }
	 
	public boolean isChangedExpireDate() {
		return changedExpireDate;
	}
	public void setChangedExpireDate(boolean changedExpireDate) {
		this.changedExpireDate = changedExpireDate;
	}
	
	@Override
	public boolean equals(Object o) {
		// Uses the same three fields as hashCode, so equal objects also produce equal hash codes.
		if(o instanceof SerialSplitDTO) {
			SerialSplitDTO s = (SerialSplitDTO) o;
			if(s.download_id == this.download_id && s.split_num.equals(this.split_num) && s.file_type.equals(this.file_type)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// The three values are joined into one string; for example, download_id 12, split_num "3"
		// and file_type "epub" give "123epub". A null field is joined as "null".
		String id = download_id + split_num + file_type;
		return id.hashCode();
	}
	

	// for Parcelable
	public int describeContents() {
		return 0;
	}

	/**
	 * The order of writes here is the wire format that the Parcel constructor reads back; adding,
	 * removing or reordering a field must be done in both places.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(download_id);
		dest.writeString(split_num);
		dest.writeString(file_type);
		dest.writeInt(serialcount);
		dest.writeString(name);
		dest.writeString(download_time);
		dest.writeString(last_read_time);
		dest.writeString(read_progress);
		dest.writeString(file_name);
		dest.writeString(isbn);
		dest.writeInt(fixed_price);
		dest.writeInt(service_type);
		dest.writeString(expire_date);
		dest.writeString(order_time);
		dest.writeInt(order_rental_term);
		// Each boolean is sent as a single byte, 1 or 0, and read back by comparing with 1.
		dest.writeByte((byte) (isChecked ? 1: 0));
		dest.writeByte((byte) (isLastRead ? 1: 0));
		// "Y" in any case is written as 1, so after a round trip view_yn and download_yn
		// are always "Y" or "N", with null or any other value coming back as "N".
		dest.writeByte((byte) ("Y".equalsIgnoreCase(view_yn) ? 1: 0));
		dest.writeByte((byte) ("Y".equalsIgnoreCase(download_yn) ? 1: 0));
		dest.writeByte((byte) (changedExpireDate ? 1: 0));
	}
	
	/**
	 * Reads back in exactly the order writeToParcel wrote. Swapping two reads of different types
	 * would shift every later field.
	 */
	public SerialSplitDTO(Parcel src){
		id = src.readLong();
		download_id = src.readLong();
		split_num = src.readString();
		file_type = src.readString();
		serialcount = src.readInt();
		name = src.readString();
		download_time = src.readString();
		last_read_time = src.readString();
		read_progress = src.readString();
		file_name = src.readString();
		isbn = src.readString();
		fixed_price = src.readInt();
		service_type = src.readInt();
		expire_date = src.readString();
		order_time = src.readString();
		order_rental_term = src.readInt();
		isChecked = src.readByte() == 1;
		isLastRead = src.readByte() == 1;
		view_yn = src.readByte() == 1 ? "Y" : "N";
		download_yn = src.readByte() == 1 ? "Y" : "N";
		changedExpireDate = src.readByte() == 1;
	}
	
	/**
	 * Returns the DTO itself, so code that holds it as a list item can get back the instance.
	 */
	public Object getObject() {
		return this;
	}
	
	  public static final Parcelable.Creator<SerialSplitDTO> CREATOR
      = new Parcelable.Creator<SerialSplitDTO>() {
		// Delegates to the Parcel constructor, which does all the field reading.
		public SerialSplitDTO createFromParcel(Parcel src) {
		    return new SerialSplitDTO(src);
		}
		// Returns an array of the requested size in which every slot is null.
		public SerialSplitDTO[] newArray(int size) {
		    return new SerialSplitDTO[size];
		}
	  };
	
}
