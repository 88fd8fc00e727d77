/*
 * SeriesDTO holds one serial book entry of the library: order and owner numbers, counts, title,
 * author, publisher and read and download state, plus flags worked out from the stored strings.
 * Downloaded, viewable, downloadable and expired follow the same rules as in SerialSplitDTO.
 * Identity is the four values download_id, book_num, split_num and file_type. The object is sent
 * as a Parcel, and writeToParcel and the Parcel constructor must handle fields in the same order.
 * That order differs from SerialSplitDTO, because the two yn bytes come before the boolean flags.
 */
package com.melveto.mylibrary.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.mylibrary.FileFormat;
import com.melveto.ui.control.ListItemParcelable;

import java.util.Date;

/**
 * 시리얼북
 */
public class SeriesDTO implements ListItemParcelable{

	/**
	 * Both id and download_id carry the same serial_id annotation but are stored and parceled
	 * separately; only download_id takes part in equals and hashCode.
	 */
	private long id;					/* serial_id */
	private long download_id;			/* serial_id */
	private int service_type;			/* SERVICE_TYPE */
	private String user_num;			/* USER_NUM */
	private String book_num;			/* BOOK_NUM */
	private String split_num;			/* splitNum */
	private String file_type;			/* filetype */
	private int order_num;				/* ORDER_NUM */
	private int series_count;			/* series_count */
	private int aud_count;				/* audcount */
	private String file_name;			/* fileName */
	private String download_time;		/* dowUp_time */
	private String last_read_time;		/* lastread_time */
	private String read_progress;		/* read_progress */
	private String split_name;			/* split_name */
	private String title;				/* TITLE */
	private String author;				/* AUTHOR */
	private String publisher;			/* PUBLISHER */
	private String expire_date;			/* expir_date */
	private String isbn;				/* isbn */
	private int fixed_price;			/* fixed_price */
	private String reader_type;			/* reader_type */
	private String order_time;			/* order_time */
	private int order_rental_term;		/* order_rental_term */
	private String view_yn;				/* 'Y':뷰어가능, 'N' : 뷰어불가능 */
	private String download_yn;			/* 'Y':다운로드, 'N' 미다운로드*/

	/**
	 * Plain flags set only through their setters or the Parcel constructor; they are parceled
	 * after the two yn bytes.
	 */
	private boolean isChecked;
	private boolean isLastRead;			/* is_last_read */
	
	private boolean changedExpireDate;	/* 만료 날짜가 바뀐건지 여부 */
	
	public SeriesDTO(){
		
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

	public int getService_type() {
		return service_type;
	}

	public void setService_type(int service_type) {
		this.service_type = service_type;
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

	public int getSeries_count() {
		return series_count;
	}

	public void setSeries_count(int series_count) {
		this.series_count = series_count;
	}

	public int getAud_count() {
		return aud_count;
	}

	public void setAud_count(int aud_count) {
		this.aud_count = aud_count;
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
	 * Null and empty both mean not downloaded; there is no trimming, so " " counts as downloaded.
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns title, not split_name. There is no setName, so the value returned here comes from
	 * setTitle, and setSplit_name does not affect it.
	 */
	public String getName() {
		return title;
	}
	public String getSplit_name() {
		return split_name;
	}

	public void setSplit_name(String name) {
		this.split_name = name;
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
	 * Looks up the type through FileFormat on every call for the current file_type.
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
	public int getOrder_rental_term() {
		return order_rental_term;
	}
	public void setOrder_rental_term(int order_rental_term) {
		this.order_rental_term = order_rental_term;
	}
	public String getView_yn() {
		return view_yn;
	}

	public void setView_yn(String yn) {
		this.view_yn = yn;
	}

	/**
	 * A null view_yn gives false without throwing, because equalsIgnoreCase is called on the "Y"
	 * literal; "y" gives true.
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
	 * Reads the download_yn flag and is independent of download_time, which is what isDownloaded
	 * checks.
	 */
	public boolean isDownload() {
		return !"Y".equalsIgnoreCase(download_yn) ? false : true;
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
	  * A parse failure is swallowed and leaves expireDate null, so a missing or unparseable date
	  * counts as not expired. Only a date strictly before the current time returns true; for
	  * example, last week is expired and tomorrow is not.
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
		if(o instanceof SeriesDTO) {
			SeriesDTO s = (SeriesDTO) o;
			// book_num, split_num and file_type are checked for null on the argument only. If any
			// of them is null there, the result is false.
			if(s.download_id == this.download_id && s.book_num != null && s.book_num.equals(this.book_num) &&
					s.split_num != null && s.split_num.equals(this.split_num) &&
					s.file_type != null && s.file_type.equals(this.file_type)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// For example, download_id 7, book_num "B1", split_num "2" and file_type "pdf" are joined
		// into "7B12pdf" before hashing. A null field is joined as "null".
		String id = download_id + book_num + split_num + file_type;
		return id.hashCode();
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * This order is the wire format for SeriesDTO: the longs, then alternating strings and ints,
	 * then five single bytes. The Parcel constructor must read in the same sequence.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(download_id);
		dest.writeInt(service_type);
		dest.writeString(user_num);
		dest.writeString(book_num);
		dest.writeString(split_num);
		dest.writeString(file_type);
		dest.writeInt(order_num);
		dest.writeInt(series_count);
		dest.writeInt(aud_count);
		dest.writeString(file_name);
		dest.writeString(download_time);
		dest.writeString(last_read_time);
		dest.writeString(read_progress);
		dest.writeString(split_name);
		dest.writeString(title);
		dest.writeString(author);
		dest.writeString(publisher);
		dest.writeString(expire_date);
		dest.writeString(isbn);
		dest.writeInt(fixed_price);
		dest.writeString(reader_type);
		dest.writeString(order_time);
		dest.writeInt(order_rental_term);
		// "Y" in any case is written as 1, so after a round trip view_yn and download_yn
		// are always "Y" or "N", with null or any other value coming back as "N".
		dest.writeByte((byte) ("Y".equalsIgnoreCase(view_yn) ? 1: 0));
		dest.writeByte((byte) ("Y".equalsIgnoreCase(download_yn) ? 1: 0));
		// Each boolean goes out as one byte, 1 or 0, after the two yn bytes.
		dest.writeByte((byte) (isChecked ? 1: 0));
		dest.writeByte((byte) (isLastRead ? 1: 0));
		dest.writeByte((byte) (changedExpireDate ? 1: 0));
	}
	
	/**
	 * Mirrors writeToParcel field by field. Reading a string where an int was written would
	 * misalign every later value.
	 */
	public SeriesDTO(Parcel src){
		id = src.readLong();
		download_id = src.readLong();
		service_type = src.readInt();
		user_num = src.readString();
		book_num = src.readString();
		split_num = src.readString();
		file_type = src.readString();
		order_num = src.readInt();
		series_count = src.readInt();
		aud_count = src.readInt();
		file_name = src.readString();
		download_time = src.readString();
		last_read_time = src.readString();
		read_progress = src.readString();
		split_name = src.readString();
		title = src.readString();
		author = src.readString();
		publisher = src.readString();
		expire_date = src.readString();
		isbn = src.readString();
		fixed_price = src.readInt();
		reader_type = src.readString();
		order_time = src.readString();
		order_rental_term = src.readInt();
		// The first two trailing bytes map back to "Y" or "N", so an original value such as "y"
		// comes back as "Y".
		view_yn = src.readByte() == 1 ? "Y" : "N";
		download_yn = src.readByte() == 1 ? "Y" : "N";
		isChecked = src.readByte() == 1;
		isLastRead = src.readByte() == 1;
		changedExpireDate = src.readByte() == 1;
		}
	
	/**
	 * Returns this same instance for callers that hold it as a list item.
	 */
	public Object getObject() {
		return this;
	}
	
	  public static final Parcelable.Creator<SeriesDTO> CREATOR
      = new Parcelable.Creator<SeriesDTO>() {
		public SeriesDTO createFromParcel(Parcel src) {
		    // All field reading is done by the Parcel constructor.
		    return new SeriesDTO(src);
		}
		public SeriesDTO[] newArray(int size) {
		    // Every slot in the returned array starts as null.
		    return new SeriesDTO[size];
		}
	  };
	
}
