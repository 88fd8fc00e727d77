/*
 * Enumerates sort orders, each pairing an SQL column name or CASE expression with a Korean display
 * label and an integer code from 0 to 15. The codes follow declaration order. stringOf and intOf
 * turn a stored string or code back into a constant, and both fall back to DOWNLOAD for anything
 * they do not recognise. toString yields the SQL text rather than the constant's identifier.
 */
package com.melveto.mylibrary;

public enum Sort {
	ORDER_TIME("order_time", "구매순", 0),
	DOWNLOAD("download_time", "다운로드순", 1),
	LAST_READ("last_read_time", "읽은날짜순", 2),
	TITLE("title", "제목순", 3),
	AUTHOR("author", "저자순", 4),
	PUBLISHER("publisher", "출판사순", 5),
	SERIAL_ASC("serialcount", "오름차순", 6),
	SERIAL_DESC("serialcount", "내림차순", 7),
	/**
	 * Rows whose service_type is 6 or 7 sort by expire_date; every other row gets the same fixed
	 * literal, so those rows all tie with one another.
	 */
	RENTAL("case service_type when 6 then expire_date when 7 then expire_date else '9999-12-32 23:59:59' end", "대여/정액순", 8),
	SERIES_ASC("series_count", "오름차순", 9),
	SERIES_DESC("series_count", "내림차순", 10),

	EPUB("file_type", "epub순", 11),
	/**
	 * Rows with file_type 'A' are compared as if they were 'E', so 'A' and 'E' rows tie while
	 * every other letter keeps its own position.
	 */
	PDF("case file_type when 'A' then 'E' else file_type end", "pdf순", 12),
	/**
	 * Extends the PDF mapping: 'A', 'B' and 'C' are compared as 'E', 'F' and 'G'.
	 */
	AUDIO("case file_type when 'A' then 'E' when 'B' then 'F' when 'C' then 'G' else file_type end", "audio순", 13),

	RENTAL_10("case service_type when 10 then expire_date else '9999-12-32 23:59:59' end", "10년소장순", 14),
	
	//대여 만료일만을 기준으로한 정렬.
	EXPIRE_DATE("case when expire_date is null then '9999-12-32 23:59:59' when expire_date = '' then '9999-12-32 23:59:59' else expire_date end", "대여만료일", 15);

	/**
	 * SQL text returned by value() and toString(); stringOf also matches on it, and it is not
	 * unique across constants.
	 */
	private String name;
	private String hangul;
	private int code;

	Sort(String name, String hangul, int code) {
		this.name = name;
		this.hangul = hangul;
		this.code = code;
	}
	
	public String value() {
		return name;
	}

	public int code(){
		return code;
	}
	public String hangul(){
		return hangul;
	}
	
	public static Sort stringOf(String s) {
		// Also rejects null, which falls through to the DOWNLOAD default.
		if (s instanceof String) {
			if(ORDER_TIME.name.equals(s)){
				return ORDER_TIME;
			}
			if(DOWNLOAD.name.equals(s)){
				return DOWNLOAD;
			}
			if(LAST_READ.name.equals(s)){
				return LAST_READ;
			}
			if(AUTHOR.name.equals(s)){
				return AUTHOR;
			}
			if(TITLE.name.equals(s)){
				return TITLE;
			}
			if(PUBLISHER.name.equals(s)){
				return PUBLISHER;
			}
			// SERIAL_ASC and SERIAL_DESC share the same string, so this check always wins and
			// stringOf never returns SERIAL_DESC; SERIES_ASC and SERIES_DESC behave the same way.
			if(SERIAL_ASC.name.equals(s)){
				return SERIAL_ASC;
			}
			if(SERIAL_DESC.name.equals(s)){
				return SERIAL_DESC;
			}
			if(RENTAL.name.equals(s)){
				return RENTAL;
			}
			if(SERIES_ASC.name.equals(s)){
				return SERIES_ASC;
			}
			if(SERIES_DESC.name.equals(s)){
				return SERIES_DESC;
			}
		
			if(EPUB.name.equals(s)){
				return EPUB;
			}
			if(PDF.name.equals(s)){
				return PDF;
			}
			if(AUDIO.name.equals(s)){
				return AUDIO;
			}
			if(RENTAL_10.name.equals(s)){
				return RENTAL_10;
			}

			if(EXPIRE_DATE.name.equals(s)){
				return EXPIRE_DATE;
			}
		}
		return DOWNLOAD;
	}
	
	/**
	 * Codes outside 0 to 15, such as -1 or 16, return DOWNLOAD.
	 */
	public static Sort intOf(int s) {
			switch (s) {
			case 0:
				return ORDER_TIME;
			case 1:
				return DOWNLOAD;
			case 2:
				return LAST_READ;
			case 3:
				return TITLE;
			case 4:
				return AUTHOR;
			case 5:
				return PUBLISHER;
			case 6:
				return SERIAL_ASC;
			case 7:
				return SERIAL_DESC;
			case 8:
				return RENTAL;
			case 9:
				return SERIES_ASC;
			case 10:
				return SERIES_DESC;
			case 11:
				return EPUB;
			case 12:
				return PDF;
			case 13:
				return AUDIO;
			case 14:
				return RENTAL_10;
			case 15:
				return EXPIRE_DATE;
			}
		return DOWNLOAD;
	}
	/**
	 * Returns the SQL text, not the constant's identifier, so string concatenation inserts the
	 * expression; name() still gives the identifier.
	 */
	public String toString() {
		return value();
	}
}
