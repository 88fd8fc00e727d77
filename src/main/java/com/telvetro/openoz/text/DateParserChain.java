package com.telvetro.openoz.text;

import java.text.ParseException;
import java.util.Date;

public class DateParserChain implements DateParser {

	DateParser msdp = MSSQLDateParser.getInstance();
	DateParser ozdp = OZTypeDateParser.getInstance();
	DateParser dotdp = DotTypeDateParser.getInstance();
	DateParser dashdp = null;
	
	/**
	 * Links shared singletons in the order MSSQL, dash, OZ, dot. Every chain built rewires the
	 * same instances to this same order.
	 */
	public DateParserChain() {
		this.dashdp = DashTypeDateParser.getInstance();
		msdp.addParser(dashdp);
		dashdp.addParser(ozdp);
		ozdp.addParser(dotdp);
	}
	
	public Date parse(String dateStr) throws ParseException {
		return this.msdp.parse(dateStr);
	}

	@Override
	public DateParser getNext() {
		return msdp;
	}

	/**
	 * Does nothing; the order is fixed by the constructor.
	 */
	@Override
	public void addParser(DateParser dp) {
		
	}

}
