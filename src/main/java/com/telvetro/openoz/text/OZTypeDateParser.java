package com.telvetro.openoz.text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Accepts digits only, e.g. "20210304". In the chain it is tried after the dash parser and before
 * the dot parser.
 */
public class OZTypeDateParser implements DateParser {
	
	private static OZTypeDateParser INSTANCE = new OZTypeDateParser();
	private SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd",Locale.KOREA);
	private DateParser next = null;
	
	private OZTypeDateParser() {
		
	}
	
	public static OZTypeDateParser getInstance() {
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
