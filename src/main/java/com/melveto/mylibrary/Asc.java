/*
 * Sort order with a text form ("asc" or "desc"), which toString returns, and an int code (1 or 2).
 */
package com.melveto.mylibrary;

public enum Asc {
	Asending("asc", 1),
	Descending("desc", 2);
	
	@Override
	public String toString() {
		return this.value();
	}

	private String name;
	private int code;
	
	Asc(String name, int code) {
		this.name = name;
		this.code = code;
	}
	
	public String value() {
		return name;
	}
	
	public int code() {
		return code;
	}
	
	/**
	 * Unknown codes fall back to Asending.
	 */
	public static Asc intOf(int x) {
		switch (x) {
		case 1:
			return Asending;
		case 2:
			return Descending;
		default:
			return Asending;
		}
	}
	
	/**
	 * A null or unrecognised name also gives Asending, since instanceof is false for null;
	 * matching is case-sensitive.
	 */
	public static Asc stringOf(String name) {
		if (name instanceof String) {
			if ("asc".equals(name)) {
				return Asending;
			} else if ("desc".equals(name)) {
				return Descending;
			} else {
				return Asending;
			}
		} else
			return Asending;
	}
}
