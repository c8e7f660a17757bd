package com.talvolin.completeviewnvr.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** The server's UTC timestamps: local picks on either side of a daylight saving change, and back. */
public class DateHelperTest {

	@Test
	public void localPicksBecomeUtcTimestampsAndReadBackAsTheSameMoment() {
		TimeZone zone = TimeZone.getDefault(), newYork = TimeZone.getTimeZone("America/New_York");
		TimeZone.setDefault(newYork);
		try {
			check(newYork);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private static void check(TimeZone newYork) {
		String[][] picks = { { "2014-01-15T10:30", "2014-01-15T15-30-00" }, { "2014-07-15T22:30", "2014-07-16T02-30-00" } };
		for (String[] pick : picks) {
			Calendar local = new GregorianCalendar(newYork);
			local.clear();
			local.set(2014, Integer.parseInt(pick[0].substring(5, 7)) - 1, Integer.parseInt(pick[0].substring(8, 10)),
					Integer.parseInt(pick[0].substring(11, 13)), 30);
			long moment = local.getTimeInMillis();
			String stamp = DateHelper.getDateTimestampFromCalendar(DateHelper.convertCalendarToUTC(local));
			assertEquals(pick[1], stamp);
			Calendar back = DateHelper.getCalendarFromDateTimestamp(stamp);
			assertEquals(moment, back.getTimeInMillis());
			assertEquals(stamp, DateHelper.getDateTimestampFromCalendar(back));
		}
		// the server may write its own separators; UTC has no daylight saving change; an end before its start counts negative
		Calendar start = DateHelper.getCalendarFromDateTimestamp("2014-03-09 06:59:30Z");
		assertEquals(-90, DateHelper.getSecondsBetweenCalendars(start, DateHelper.getCalendarFromDateTimestamp("2014-03-09T06-58-00")));
		assertEquals(86400, DateHelper.getSecondsBetweenCalendars(start, DateHelper.getCalendarFromDateTimestamp("2014-03-10T06-59-30")));
	}
}
