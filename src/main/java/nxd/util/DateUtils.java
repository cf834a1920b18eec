package nxd.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Static date helpers. Times as numbers are seconds since 1970; text times use
 * SimpleDateFormat patterns ("yyyyMMddHHmm").
 */
public class DateUtils {

	/** Seconds since 1970. */
	public static int currentSeconds() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/** Minutes since 1970. */
	public static int currentMinutes() {
		return (int) (System.currentTimeMillis() / 60000);
	}

	/** The current time in the pattern. */
	public static String formatNow(String fmt) {
		return format(fmt, new Date());
	}

	/** A time given in seconds since 1970, in the pattern. */
	public static String format(String fmt, long seconds) {
		// Seconds are turned into milliseconds for Date.
		return format(fmt, new Date(seconds * 1000));
	}

	public static String format(String fmt, Date date) {
		// A new SimpleDateFormat is made per call, since one instance can't be shared between
		// threads.
		return new SimpleDateFormat(fmt).format(date);
	}

	/** A text time in the pattern as seconds since 1970; 0 when it can't be read. */
	public static long parse(String fmt, String value) {
		try {
			// An unreadable value gives 0, which is 1970 itself.
			return new SimpleDateFormat(fmt).parse(value).getTime() / 1000;
		} catch (Exception e) {
			return 0;
		}
	}

	/** A text time from one pattern to another; the value unchanged when it can't be read. */
	public static String convert(String fromFmt, String toFmt, String value) {
		try {
			return format(toFmt, new SimpleDateFormat(fromFmt).parse(value));
		} catch (Exception e) {
			return value;
		}
	}

	/** The current time plus seconds (negative: earlier), in the pattern. */
	public static String nowWithOffset(String fmt, int seconds) {
		return strftimeAdd(fmt, "second", seconds);
	}

	/** The current time plus days, in the pattern. */
	public static String strftimeAdd(String fmt, int day) {
		return strftimeAdd(fmt, "day", day);
	}

	/** The current time plus mod units, in the pattern; units: year, month, day, hour, minute, second. */
	public static String strftimeAdd(String fmt, String unit, int mod) {
		Calendar cal = Calendar.getInstance();
		cal.add(toField(unit), mod);
		return format(fmt, cal.getTime());
	}

	private static int toField(String unit) {
		String u = StringUtil.null2str(unit).toLowerCase();
		if (u.startsWith("y")) return Calendar.YEAR;
		// "mon" must be tested before "m", or month would be taken as minute. Unknown units and
		// null give SECOND.
		if (u.startsWith("mon")) return Calendar.MONTH;
		if (u.startsWith("d")) return Calendar.DAY_OF_MONTH;
		if (u.startsWith("h")) return Calendar.HOUR_OF_DAY;
		if (u.startsWith("m")) return Calendar.MINUTE;
		return Calendar.SECOND;
	}

	/**
	 * Cuts time into len slots of mod minutes, starting at the time rstr (in the pattern);
	 * returns the start of each slot in the pattern.
	 */
	public static String[] strftimeArr(String fmt, String rstr, int mod, int len) {
		String[] res = new String[Math.max(len, 0)];
		// An unreadable rstr starts the slots at 1970. E.g. mod 15 and len 3 give start, start +
		// 15 min and start + 30 min.
		long start = parse(fmt, rstr);
		for (int i = 0; i < res.length; i++)
			res[i] = format(fmt, start + TimeUnit.MINUTES.toSeconds((long) mod * i));
		return res;
	}

	/**
	 * Whole days that the first date lies after the second (both in the pattern); negative when
	 * it lies before. daysBetween(fmt, expiry, today) is the number of days left until expiry.
	 */
	public static int daysBetween(String fmt, String first, String second) {
		long d = parse(fmt, first) - parse(fmt, second);
		// Rounding absorbs a daylight saving hour: 23 hours (82800 s) is 0.96 days and counts as
		// 1.
		return (int) Math.round(d / 86400.0);
	}
}
