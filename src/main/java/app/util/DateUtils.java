/*
 * Formats and parses local-time dates for display, compact storage strings and ISO-style
 * timestamps, and converts wall-clock fields to epoch milliseconds. The int-based formatters share
 * validateDateTime for range checks. The Calendar overloads read the fields and add one to
 * Calendar's zero-based month before delegating. formatCompactDateTime writes the same 14-digit
 * yyyyMMddHHmmss layout that parseTimestamp reads back through toLocalMillis.
 */
package app.util;

import app.diag.model.DateStamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class DateUtils {
	private static String amMarker = "AM", pmMarker = "PM";

	/**
	 * Checks only fixed ranges, so day may be up to 31 in any month. sec may be -1, which
	 * formatDisplayDateTime treats as "omit seconds". Each failure throws IllegalArgumentException
	 * naming the field.
	 */
	private static final void validateDateTime(int year, int month, int day, int hour, int min, int sec) {
		if(year < 1 || year > 9999)
			throw new IllegalArgumentException("year is out of bounds");

		if(month < 1 || month > 12)
			throw new IllegalArgumentException("month is out of bounds");

		if(day < 1 || day > 31)
			throw new IllegalArgumentException("day is out of bounds");

		if(hour < 0 || hour > 23)
			throw new IllegalArgumentException("hour is out of bounds");

		if(min < 0 || min > 59)
			throw new IllegalArgumentException("minute is out of bounds");

		if(sec != -1 && (sec < 0 || sec > 59))
			throw new IllegalArgumentException("second is out of bounds");
	}

	/**
	 * Builds yyyyMMddHHmmss from zero-padded fields, the 14-character form parseTimestamp accepts.
	 */
	public static final String formatCompactDateTime(int year, int month, int day, int hour, int min, int sec) {
		validateDateTime(year, month, day, hour, min, sec);

		StringBuffer buf = new StringBuffer();
		buf.append(StringUtils.padInt(year, 4));
		buf.append(StringUtils.padInt(month, 2));
		buf.append(StringUtils.padInt(day, 2));
		buf.append(StringUtils.padInt(hour, 2));
		buf.append(StringUtils.padInt(min, 2));
		buf.append(StringUtils.padInt(sec, 2));

		return buf.toString();
	}

	public static final String formatCompactDateTime(Calendar cal) {
		return formatCompactDateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
	}

	/**
	 * Produces yyyy-MM-ddTHH:mm:ss.SSS; ms is padded to three digits but is not range-checked
	 * here.
	 */
	public static final String formatIsoTimestamp(int year, int month, int day, int hour, int min, int sec, int ms) {
		validateDateTime(year, month, day, hour, min, sec);

		StringBuffer buf = new StringBuffer();
		buf.append(StringUtils.padInt(year, 4));
		buf.append('-');
		buf.append(StringUtils.padInt(month, 2));
		buf.append('-');
		buf.append(StringUtils.padInt(day, 2));
		buf.append('T');
		buf.append(StringUtils.padInt(hour, 2));
		buf.append(':');
		buf.append(StringUtils.padInt(min, 2));
		buf.append(':');
		buf.append(StringUtils.padInt(sec, 2));
		buf.append('.');
		buf.append(StringUtils.padInt(ms, 3));

		return buf.toString();
	}

	public static final String formatIsoTimestamp(Calendar cal) {
		return formatIsoTimestamp(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
				cal.get(Calendar.MILLISECOND));
	}

	/**
	 * Renders MM/dd/yy hh:mm AM|PM in the default time zone without validation, since the Calendar
	 * supplies the fields.
	 */
	public static final String formatShortDateTime(long time) {
		Calendar cal = calendarOf(time);

		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);

		StringBuffer buf = new StringBuffer();
		buf.append(StringUtils.padInt(month, 2));
		buf.append('/');
		buf.append(StringUtils.padInt(day, 2));
		buf.append('/');

		// The padded four-digit year keeps only characters 2 and 3, its last two digits.
		String yearStr = StringUtils.padInt(year, 4);
		if(yearStr.length() >= 4)
			yearStr = yearStr.substring(2, 4);
		buf.append(yearStr);

		buf.append(' ');
		boolean am = (hour < 12);
		// Converts 24-hour to 12-hour time: 13 becomes 01 PM, 12 stays 12 and is PM, and 0 stays
		// 00 and is AM, because only hours above 12 are reduced.
		buf.append(StringUtils.padInt((hour > 12) ? (hour % 12) : hour, 2)).append(':').append(StringUtils.padInt(min, 2));
		buf.append(' ').append(am ? amMarker : pmMarker);

		return buf.toString();
	}

	public static final String formatTimeOfDay(long time) {
		Calendar cal = calendarOf(time);

		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);

		StringBuffer buf = new StringBuffer();
		boolean am = (hour < 12);
		buf.append(StringUtils.padInt((hour > 12) ? (hour % 12) : hour, 2)).append(':').append(StringUtils.padInt(min, 2));
		buf.append(' ').append(am ? amMarker : pmMarker);

		return buf.toString();
	}

	public static final String formatDate(int year, int month, int day) {
		// Fake out the time components even though we don't care about them
		validateDateTime(year, month, day, 0, 0, 0);

		StringBuffer buf = new StringBuffer();
		buf.append(StringUtils.padInt(month, 2));
		buf.append('/');
		buf.append(StringUtils.padInt(day, 2));
		buf.append('/');
		buf.append(StringUtils.padInt(year, 4));

		return buf.toString();
	}

	/**
	 * Passing sec as -1 drops the seconds part, giving MM/dd/yyyy hh:mm AM|PM.
	 */
	public static final String formatDisplayDateTime(int year, int month, int day, int hour, int min, int sec) {
		validateDateTime(year, month, day, hour, min, sec);

		StringBuffer buf = new StringBuffer();
		buf.append(StringUtils.padInt(month, 2));
		buf.append('/');
		buf.append(StringUtils.padInt(day, 2));
		buf.append('/');
		buf.append(StringUtils.padInt(year, 4));

		buf.append(' ');

		boolean am = (hour < 12);
		buf.append(StringUtils.padInt((hour > 12) ? (hour % 12) : hour, 2)).append(':').append(StringUtils.padInt(min, 2));
		if(sec != -1) {
			buf.append(':');
			buf.append(StringUtils.padInt(sec, 2));
		}
		buf.append(' ').append(am ? amMarker : pmMarker);

		return buf.toString();
	}

	public static final String formatDisplayDateTimeNoSeconds(Calendar cal) {
		return formatDisplayDateTime(cal, true);
	}

	public static final String formatDisplayDateTime(Calendar cal, boolean noSeconds) {
		return formatDisplayDateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), noSeconds ? -1 : cal.get(Calendar.SECOND));
	}

	/**
	 * Calendar.getInstance starts at the current time in the default zone, so every field down to
	 * milliseconds is overwritten to make the result depend only on the arguments. The default
	 * lenient Calendar rolls out-of-range values over; for example, month 13 becomes January of
	 * the next year.
	 */
	public static long toLocalMillis(int year, int month, int day, int hour, int min, int sec) {
		Calendar localTime = Calendar.getInstance();
		localTime.set(Calendar.YEAR, year);
		localTime.set(Calendar.MONTH, month - 1);
		localTime.set(Calendar.DAY_OF_MONTH, day);
		localTime.set(Calendar.HOUR_OF_DAY, hour);
		localTime.set(Calendar.MINUTE, min);
		localTime.set(Calendar.SECOND, sec);
		localTime.set(Calendar.MILLISECOND, 0);
		return localTime.getTime().getTime();
	}

	/**
	 * Uses the same field-by-field setup as toLocalMillis, but reads the fields as UTC, so the
	 * result does not depend on the default zone.
	 */
	public static long toUtcMillis(int year, int month, int day, int hour, int min, int sec) {
		GregorianCalendar utcTime = new GregorianCalendar();
		utcTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		utcTime.set(Calendar.YEAR, year);
		utcTime.set(Calendar.MONTH, month - 1);
		utcTime.set(Calendar.DAY_OF_MONTH, day);
		utcTime.set(Calendar.HOUR_OF_DAY, hour);
		utcTime.set(Calendar.MINUTE, min);
		utcTime.set(Calendar.SECOND, sec);
		utcTime.set(Calendar.MILLISECOND, 0);
		return utcTime.getTime().getTime();
	}

	/**
	 * Compares year, month and day in the default time zone, so whether two instants share a day
	 * depends on that zone.
	 */
	public static final boolean isSameDay(long time1, long time2) {
		Calendar cal1 = calendarOf(time1), cal2 = calendarOf(time2);

		int year1 = cal1.get(Calendar.YEAR);
		int month1 = cal1.get(Calendar.MONTH) + 1;
		int day1 = cal1.get(Calendar.DAY_OF_MONTH);

		int year2 = cal2.get(Calendar.YEAR);
		int month2 = cal2.get(Calendar.MONTH) + 1;
		int day2 = cal2.get(Calendar.DAY_OF_MONTH);

		return ((year1 == year2) && (month1 == month2) && (day1 == day2));
	}

	public static final Calendar now() {
		return calendarOf(System.currentTimeMillis());
	}

	/**
	 * Subtracts the default zone's current offset, including daylight saving, from the epoch time.
	 * With an offset of +3600000, the result is one hour less than System.currentTimeMillis.
	 */
	public static final long nowUtcMillis() {
		Calendar now = Calendar.getInstance();
		TimeZone tz = now.getTimeZone();
		int offset = tz.getOffset(now.getTimeInMillis());
		return java.lang.System.currentTimeMillis() - offset;
	}

	/**
	 * Returns -1 for null, for a length other than 14, or for any non-digit. Otherwise the fields
	 * are cut at offsets 0, 4, 6, 8, 10 and 12 and read as local time without range checks.
	 */
	public static final long parseTimestamp(String instr) {
		if(instr == null)
			return -1L;
		if(instr.length() != 14)
			return -1L;
		if(!StringUtils.isDigits(instr))
			return -1L;

		int year = Integer.parseInt(instr.substring(0, 4));
		int month = Integer.parseInt(instr.substring(4, 6));
		int day = Integer.parseInt(instr.substring(6, 8));
		int hour = Integer.parseInt(instr.substring(8, 10));
		int min = Integer.parseInt(instr.substring(10, 12));
		int sec = Integer.parseInt(instr.substring(12, 14));

		return toLocalMillis(year, month, day, hour, min, sec);
	}

	public static final Calendar calendarOf(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new java.util.Date(time));
		return cal;
	}

	private DateUtils() {
	}

	/**
	 * Uses a fixed six-byte buffer, which DateStamp.encode writes into from offset 0 using the
	 * local Calendar for the instant.
	 */
	public static final byte[] toPackedBytes(long time) {
		byte[] stamp = new byte[6];
		new DateStamp(calendarOf(time)).encode(stamp, 0);
		return stamp;
	}
}
