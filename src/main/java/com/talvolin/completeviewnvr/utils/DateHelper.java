package com.talvolin.completeviewnvr.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts between calendars and the server's UTC timestamps. A timestamp is
 * "yyyy-MM-ddTHH-mm-ss" (e.g. 2014-03-05T17-04-09): the fields sit at fixed character positions
 * (year 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15, second 17-18) and it holds nothing
 * that needs escaping, because it goes into request URLs as it is.
 */
public class DateHelper {
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";

	/**
	 * Display formats in UTC. Callers add the local zone offset to a UTC calendar first, so these
	 * print the local date and time, e.g. 2014-03-05 and 01:07:09 PM. Not thread safe.
	 */
	public static final SimpleDateFormat UTCDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	public static final SimpleDateFormat UTCTimeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.US);

	static {
		UTCDateFormat.setTimeZone(UTC);
		UTCTimeFormat.setTimeZone(UTC);
	}

	/**
	 * The moment of the calendar as a UTC timestamp, whatever the calendar's own zone.
	 */
	public static String getDateTimestampFromCalendar(Calendar calendar) {
		SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
		format.setTimeZone(UTC);
		return format.format(calendar.getTime());
	}

	/**
	 * Reads the fields from their fixed positions, so the separators may be any character, and
	 * returns a calendar in UTC with milliseconds at zero.
	 */
	public static Calendar getCalendarFromDateTimestamp(String timestamp) {
		Calendar calendar = new GregorianCalendar(UTC);
		calendar.clear();
		calendar.set(Integer.parseInt(timestamp.substring(0, 4)),
				Integer.parseInt(timestamp.substring(5, 7)) - 1,
				Integer.parseInt(timestamp.substring(8, 10)),
				Integer.parseInt(timestamp.substring(11, 13)),
				Integer.parseInt(timestamp.substring(14, 16)),
				Integer.parseInt(timestamp.substring(17, 19)));
		return calendar;
	}

	/**
	 * Moves the calendar to the UTC zone in place, keeping its moment: a local 10:00 at UTC-5
	 * then reads 15:00. Returns the same calendar.
	 */
	public static Calendar convertCalendarToUTC(Calendar calendar) {
		long millis = calendar.getTimeInMillis();
		calendar.setTimeZone(UTC);
		calendar.setTimeInMillis(millis);
		return calendar;
	}

	/**
	 * Whole seconds from start to end; negative when end is before start.
	 */
	public static int getSecondsBetweenCalendars(Calendar start, Calendar end) {
		return (int) ((end.getTimeInMillis() - start.getTimeInMillis()) / 1000);
	}
}
