package com.telvetro.openoz.text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Accepts yyyy-MM-dd kk:mm:ss. In the chain it runs first, before the dash parser, which would
 * accept any string that begins with yyyy-MM-dd and drop its time.
 */
public class MSSQLDateParser implements DateParser {

	private static MSSQLDateParser INSTANCE = new MSSQLDateParser();
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss",Locale.KOREA);
	private DateParser next = null;
	private MSSQLDateParser() {
		
	}
	
	public static MSSQLDateParser getInstance() {
		return INSTANCE;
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

	@Override
	public void addParser(DateParser dp) {
		next = dp;
		
	}

	@Override
	public DateParser getNext() {
		return next;
	}
}
