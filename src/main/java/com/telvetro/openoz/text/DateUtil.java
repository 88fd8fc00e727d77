package com.telvetro.openoz.text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 날짜 관련 유틸 메소드 모음.
 * - 날짜 파싱 규칙 지원 (MS SQL, OZ, DOT, DASH 타입 지원) <BR>
 *
 */
public class DateUtil {

	public static int P_YYYYMMDD;
	public static int P_YYMMDD 	 = 0x00000001;
	//
	public static int P_HHMM   = 0x00000004;
	public static int P_HHMMSS = 0x00000002;
	//
	public static int DECO_DATE_DASH	= 0x00000010;
	public static int DECO_DATE_DOT		= 0x00000020;	
	public static int DECO_DATE_SLASH	= 0x00000040;
	
	public static int DECO_TIME_COLON	= 0x00000100;
	public static int DECO_TIME_DOT		= 0x00000200;
	
	/**
	 * One formatter is shared by all callers. Every method that uses it is synchronized and sets
	 * its pattern first.
	 */
	private final static SimpleDateFormat sdf = new SimpleDateFormat();
	private final static DateUtil INSTANCE = new DateUtil();
	//
	private static DateParser dp = new DateParserChain();
	
	
	public static synchronized String dateString(Date d) {
		
		sdf.applyPattern("yyyy년 MM월 dd일");
		return sdf.format(d);
		
	}

	/**
	 * A null date gives "". Example: DECO_DATE_DASH | DECO_TIME_COLON | P_HHMMSS (0x112) gives
	 * "yyyy-MM-dd HH:mm:ss".
	 */
	public static synchronized String dateString(Date d, int format) {
		if (d == null) {
			return "";
		}
		sdf.applyPattern(INSTANCE.pattern(format));
		return sdf.format(d);
	}
	
	public static synchronized Date parse(String dateStr) throws ParseException {
		return dp.parse(dateStr);
	}
	
	/**
	 * 날짜 구분자와 시간 구분자에 따라 패턴 생성 메소드<br/>
	 * DECO_DATE_DASH or DECO_DATE_DOT or DECO_DATE_SLASH + P_YYYYMMDD or P_YYMMDD + DECO_TIME_COLON or DECO_TIME_DOT + P_HHMM or P_HHMMSS<br/>
	 * OR Operation<br/>
	 * 날짜 패턴은 YYYY-MM-DD<br/>
	 * 시간 패턴은 HH24:MI:SS<br/>
	 * @param format<br/>
	 * @return
	 */
	private String pattern(int format) {
		StringBuilder sb = new StringBuilder();
		String dateSep = "";
		String timeSep = "";
		
		// Dash, dot and slash are checked in that order and the first set flag wins; with none set
		// the fields are joined without a separator.
		if ((format & DECO_DATE_DASH) == DECO_DATE_DASH) {
			dateSep = "-";
		} else if ((format & DECO_DATE_DOT) == DECO_DATE_DOT) {
			dateSep = ".";
		} else if ((format & DECO_DATE_SLASH) == DECO_DATE_SLASH) {
			dateSep = "/";
		}
		if ((format & DECO_TIME_COLON) == DECO_TIME_COLON) {
			timeSep = ":";
		} else if ((format & DECO_TIME_DOT) == DECO_TIME_DOT) {
			timeSep = ".";
		}
		
		if ((format & P_YYMMDD) == P_YYMMDD) {
			sb.append("yy").append(dateSep).append("MM").append(dateSep).append("dd");
		} else if ((format & P_YYYYMMDD) == P_YYYYMMDD) {
			sb.append("yyyy").append(dateSep).append("MM").append(dateSep).append("dd");
		}
		
		if ((format & P_HHMMSS) == P_HHMMSS) {
			sb.append(" ").append("HH").append(timeSep).append("mm").append(timeSep).append("ss");
		} else if ((format & P_HHMM) == P_HHMM) {
			sb.append(" ").append("HH").append(timeSep).append("mm");
		}
		
		return sb.toString();
	}
	
	/**
	 * 날짜의 차이를 구한다.
	 * @param d1
	 * @param d2
	 * @param type	Calendar.DATE, Calendar.MONTH, Calendar.YEAR
	 * @return		날짜에 따라 결과값이 다르다.
	 *               1) Calendar.Date : day
	 *               2) Calendar.MONTH : month
	 *               3) Calendar.YEAR : year
	 * @throws ParseException
	 */
	public static synchronized int dateDiff(String d1, String d2, int type) throws ParseException {
		int diff = 0;
		Date date1 = parse(d1);
		Date date2 = parse(d2);
		
		// If d1 is later, both strings are parsed again in reverse order, so date1 <= date2 and
		// the result is never negative.
		if (date1.getTime() > date2.getTime()) {
			date1 = parse(d2);
			date2 = parse(d1);
		}
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date2);
		
		int year2 = cal.get(Calendar.YEAR);
		int month2= cal.get(Calendar.MONTH) + 1; //0, based
		
		cal.setTime(date1);
		int year1 = cal.get(Calendar.YEAR);
		int month1= cal.get(Calendar.MONTH) + 1; //0, based
		
		switch (type) {
		case Calendar.DATE:
			// 86400000 ms is one day; part days are cut off, so 23 hours gives 0.
			diff = (int)((date2.getTime()-date1.getTime()) / (86400000));
			break;

		case Calendar.MONTH:
			// Counts only calendar fields: 2021-01-31 to 2021-02-01 gives 1 month. Any type other
			// than DATE, MONTH or YEAR returns 0.
			diff = (year2-year1) * 12 + (month2-month1);
			break;
		
		case Calendar.YEAR:
			diff = (year2-year1);
			break;			
		}
		
		return diff;	
	}
}
