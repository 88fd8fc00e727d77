/*
 * One link in a chain of date parsers: parse tries yyyy-MM-dd, for example "2021-03-04", and on
 * failure hands the same string to the parser set by addParser. It rethrows only when no next
 * parser is set. A single shared instance exists, so addParser changes the chain for every caller.
 */
package com.telvetro.openoz.text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DashTypeDateParser implements DateParser {	
	private static DashTypeDateParser INSTANCE = new DashTypeDateParser();
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",Locale.KOREA);
	private DateParser next = null;
	private DashTypeDateParser() {

	}
	
	public static DashTypeDateParser getInstance() {
		return INSTANCE;
	}
	
	public void addParser(DateParser dp) {
		this.next = dp;
	}
	
	public DateParser getNext() {
		return next;
	}
	
	public Date parse(String dateStr) throws ParseException {
		Date date = null;
		try {
			date = df.parse(dateStr);
		} catch (ParseException e) {
			
			if (next != null) {
				date= next.parse(dateStr);
			} else {
				throw e; 
			}
		}
		return date;
	}
}
