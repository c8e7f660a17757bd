// Part of the stand-in for the NVR server (see NvrStub), not the real product.
package nvrstub;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

/**
 * UTC timestamps with their fields at fixed positions: year 0-3, month 5-6, day 8-9, hour 11-12,
 * minute 14-15, second 17-18. The characters between the fields and any suffix after position 19
 * form the "form" of a timestamp; answers reuse the form of the request's own timestamps, so the
 * strings the app gets back are written exactly like the ones it sent.
 */
final class Stamp {
	/** Form used where no request timestamp gives one (live frames), the app's own: 2024-01-02T03-04-05. */
	static final String URL_FORM = "--T--";
	/** Form of the text drawn on frames: 2024-01-02 03:04:05 UTC. */
	static final String TEXT_FORM = "-- :: UTC";

	private Stamp() {
	}

	/** Seconds since the epoch, or -1 when s is not a timestamp. */
	static long parse(String s) {
		if (s == null || s.length() < 19) return -1;
		try {
			return LocalDateTime.of(field(s, 0, 4), field(s, 5, 7), field(s, 8, 10), field(s, 11, 13),
					field(s, 14, 16), field(s, 17, 19)).toEpochSecond(ZoneOffset.UTC);
		}
		catch (RuntimeException e) {
			return -1;
		}
	}

	/** The separators and suffix of a timestamp that parse accepted. */
	static String form(String s) {
		return "" + s.charAt(4) + s.charAt(7) + s.charAt(10) + s.charAt(13) + s.charAt(16) + s.substring(19);
	}

	static String format(long seconds, String form) {
		LocalDateTime t = LocalDateTime.ofEpochSecond(seconds, 0, ZoneOffset.UTC);
		return String.format(Locale.ROOT, "%04d%c%02d%c%02d%c%02d%c%02d%c%02d%s", t.getYear(), form.charAt(0),
				t.getMonthValue(), form.charAt(1), t.getDayOfMonth(), form.charAt(2), t.getHour(), form.charAt(3),
				t.getMinute(), form.charAt(4), t.getSecond(), form.substring(5));
	}

	private static int field(String s, int from, int to) {
		int v = 0;
		for (int i = from; i < to; i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9') throw new IllegalArgumentException(s);
			v = v * 10 + (c - '0');
		}
		return v;
	}
}
