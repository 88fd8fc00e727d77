/*
 * The same link pattern for yyyy.MM.dd, for example "2021.03.04". DateParserChain puts this parser
 * last and never sets a next parser for it. There, a failed parse rethrows the original
 * ParseException to the caller.
 */
package com.telvetro.openoz.text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DotTypeDateParser implements DateParser {

	private static DotTypeDateParser INSTANCE = new DotTypeDateParser();
	private SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd",Locale.KOREA);
	private DateParser next = null;
	
	private DotTypeDateParser() {
		
	}
	
	public static DotTypeDateParser getInstance() {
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
