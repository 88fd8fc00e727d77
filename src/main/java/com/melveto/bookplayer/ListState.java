/*
 * Two list display modes, each with a string value, a Korean label and an int code. stringOf and
 * intOf map a stored string or code back to a mode, falling back to LIST for null or unknown
 * input, and toString returns the string value.
 */
package com.melveto.bookplayer;

public enum ListState {
	LIST("list", "리스트 보기", 1),
	THUMBNAIL("thumbnail", "썸네일 보기", 2);
	
	private String name;
	private String hangul;
	private int code;
	
	private ListState(String n, String h, int code) {
		name = n;
		hangul = h;
		this.code = code;
	}
	
	public String value() {
		return name;
	}
	
	public int code() {
		return code;
	}
	
	public String hangul() {
		return hangul;
	}
	
	public static ListState stringOf(String value) {
		if (value instanceof String == false) return LIST;
		
		if (LIST.name.equals(value)) {
			return LIST;
		} else if (THUMBNAIL.name.equals(value)) {
			return THUMBNAIL;			
		} else {
			return LIST;
		}
	}
	
	public static ListState intOf(int code) {
		switch(code) {
			case 1:
				return LIST;
			case 2:
				return THUMBNAIL;
			default:
				return LIST;
		}
	}
	
	@Override
	public String toString() {
		return value();
	}
	
}
