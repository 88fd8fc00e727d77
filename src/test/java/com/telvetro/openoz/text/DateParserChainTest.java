/*
 * Checks that DateParserChain reads each of its four formats into a local-time Date. Also checks
 * that DateUtil accepts the same formats and passes a ParseException up to its caller.
 */
package com.telvetro.openoz.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** The chain tries MSSQL, dash, OZ (digits only) and dot, in that order. */
public class DateParserChainTest {
    private final DateParserChain chain = new DateParserChain();

    private static Date date(int year, int month, int day, int hour, int minute, int second) {
        // GregorianCalendar months start at 0, hence month - 1. The Date uses the default time
        // zone, as the parsed dates must for equality.
        return new GregorianCalendar(year, month - 1, day, hour, minute, second).getTime();
    }

    @Test
    public void dashFormatIsReadAsMidnight() throws ParseException {
        assertEquals(date(2021, 3, 4, 0, 0, 0), chain.parse("2021-03-04"));
    }

    @Test
    public void dateTimeIsTakenByTheMSSQLParserWithItsTime() throws ParseException {
        assertEquals(date(2021, 3, 4, 10, 20, 30), chain.parse("2021-03-04 10:20:30"));
    }

    @Test
    public void digitsOnlyAreReadByTheOzParser() throws ParseException {
        assertEquals(date(2021, 3, 4, 0, 0, 0), chain.parse("20210304"));
    }

    @Test
    public void dotFormatIsReadByTheLastParser() throws ParseException {
        assertEquals(date(2021, 3, 4, 0, 0, 0), chain.parse("2021.03.04"));
    }

    @Test
    public void stringNoParserTakesThrowsParseExceptionToTheCaller() {
        assertThrows(ParseException.class, () -> chain.parse("04/03/2021"));
        assertThrows(ParseException.class, () -> DateUtil.parse("not a date"));
        assertThrows(ParseException.class, () -> DateUtil.dateDiff("2021-01-01", "tomorrow", Calendar.DATE));
    }

    @Test
    public void dateDiffIsNeverNegativeAndAcceptsAnyChainFormat() throws ParseException {
        // The result is an absolute difference: 13 back to 10 and 10 forward to 13 both give 3,
        // with a different format on each side.
        assertEquals(3, DateUtil.dateDiff("2021-01-13", "20210110", Calendar.DATE));
        assertEquals(3, DateUtil.dateDiff("2021.01.10", "2021-01-13", Calendar.DATE));
    }

    @Test
    public void dateDiffInDaysCountsWholeDaysBetweenTheTimes() throws ParseException {
        // 23:00 to 01:00 the next day is two hours, less than one whole day, so the result is 0
        // although the date changed.
        assertEquals(0, DateUtil.dateDiff("2021-01-10 23:00:00", "2021-01-11 01:00:00", Calendar.DATE));
    }

    @Test
    public void dateDiffInMonthsAndYearsCountsCalendarFieldsOnly() throws ParseException {
        // Only calendar fields count. January 31 to February 1 is 1 month, and 2020-01 to 2021-02
        // is 12 + 1 = 13 although the day moves back.
        assertEquals(1, DateUtil.dateDiff("2021-01-31", "2021-02-01", Calendar.MONTH));
        assertEquals(13, DateUtil.dateDiff("2020-01-15", "2021-02-01", Calendar.MONTH));
        assertEquals(1, DateUtil.dateDiff("2020-12-31", "2021-01-01", Calendar.YEAR));
    }
}
