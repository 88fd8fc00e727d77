package com.telvetro.openoz.text;

import java.text.ParseException;
import java.util.Date;

/**
 * One link of a chain of responsibility for date strings: a parser that can't read the string
 * hands it to the next one, and the last one's ParseException reaches the caller.
 */
public interface DateParser {
	public Date parse(String dateStr) throws ParseException;

	public void addParser(DateParser dp);

	public DateParser getNext();
}
