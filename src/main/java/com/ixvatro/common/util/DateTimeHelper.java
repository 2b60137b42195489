package com.ixvatro.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Conversions between time stamps (ms) and the date/time texts and numbers used by the EFA
 * (date yyyyMMdd, time HHmm) and the views.
 */
public class DateTimeHelper {

	private static final String DEFAULT_TIME_FORMAT = "HH:mm";
	private static final String DEFAULT_DATE_FORMAT = "dd.MM.yyyy";

	public static long now() {
		return System.currentTimeMillis();
	}

	private static String format(long stamp, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(stamp));
	}

	/** Time of the stamp in the given format (HH:mm if null). */
	public static String getTimeString(long stamp, String format) {
		return format(stamp, format == null ? DEFAULT_TIME_FORMAT : format);
	}

	/** As getTimeString; with dateIfNotToday the date is put in front for a stamp not of today. */
	public static String getTimeString(long stamp, boolean dateIfNotToday, String format) {
		String time = getTimeString(stamp, format);
		if (dateIfNotToday && !isToday(stamp))
			return getDateString(stamp, null) + " " + time;
		return time;
	}

	public static String getTimeStringHHMMSS(long stamp) {
		return format(stamp, "HH:mm:ss");
	}

	/** Time of the stamp, with the date in front when the stamp is not today. */
	public static String getTimeAndOptionalDateString(long stamp) {
		return getTimeString(stamp, true, null);
	}

	/** Date of the stamp in the given format (dd.MM.yyyy if null). */
	public static String getDateString(long stamp, String format) {
		return format(stamp, format == null ? DEFAULT_DATE_FORMAT : format);
	}

	/** As getDateString; withWeekday puts the short weekday name in front. */
	public static String getDateString(long stamp, String format, boolean withWeekday) {
		String date = getDateString(stamp, format);
		if (withWeekday)
			return format(stamp, "EE") + ", " + date;
		return date;
	}

	private static boolean isToday(long stamp) {
		Calendar a = Calendar.getInstance();
		Calendar b = Calendar.getInstance();
		b.setTimeInMillis(stamp);
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** Time of day as number HHmm, e.g. 905 for 09:05. */
	public static int getTimeAsInt(long stamp) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(stamp);
		return c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
	}

	/** Date as number yyyyMMdd. */
	public static int getDateAsInt(long stamp) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(stamp);
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	/** Stamp from a date yyyyMMdd and a time HHmm given as numbers. */
	public static long getStamp(int date, int time) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(date / 10000, (date / 100) % 100 - 1, date % 100, time / 100, time % 100, 0);
		return c.getTimeInMillis();
	}

	/**
	 * Stamp from a date text yyyyMMdd and a time text HHmm (an optional ':' is ignored).
	 * -1 if one of them is missing or not a number.
	 */
	public static long getStamp(String date, String time) {
		if (date == null || time == null)
			return -1;
		try {
			return getStamp(Integer.parseInt(date.trim()), Integer.parseInt(time.replace(":", "").trim()));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Parses a date/time text yyyyMMdd-HHmm as written into navigation URIs; -1 if unreadable. */
	public static long parseDate(String s) {
		try {
			return new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).parse(s).getTime();
		} catch (ParseException e) {
			return -1;
		} catch (NullPointerException e) {
			return -1;
		}
	}

	/** Duration between two stamps, e.g. "1 h 25 min" or "25 min". */
	public static String getDurationString(long from, long to, boolean withSeconds) {
		return getDurationString(to - from, withSeconds);
	}

	/** Duration given in ms, e.g. "1 h 25 min" or "25 min" (with seconds "25 min 10 s"). */
	public static String getDurationString(long duration, boolean withSeconds) {
		long seconds = Math.max(0, duration) / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds % 3600) / 60;
		StringBuilder sb = new StringBuilder();
		if (hours > 0)
			sb.append(hours).append(" h ");
		sb.append(minutes).append(" min");
		if (withSeconds)
			sb.append(' ').append(seconds % 60).append(" s");
		return sb.toString();
	}

	/** Duration between two stamps as H:mm, e.g. "1:25". */
	public static String getDurationStringJustNumbers(long from, long to) {
		long minutes = Math.max(0, to - from) / 60000;
		return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
	}

	/**
	 * Date and time formatted for the given language (or country) code; with withDate false only
	 * the time.
	 */
	public static String getLocalizedDateTime(Date date, String language, boolean withDate) {
		Locale locale = language == null ? Locale.getDefault() : new Locale(language.toLowerCase(Locale.US));
		DateFormat df = withDate ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)
				: DateFormat.getTimeInstance(DateFormat.SHORT, locale);
		return df.format(date);
	}

	/** Stamp as .NET JSON date "/Date(ms)/", with withOffset the local zone offset appended (+hhmm). */
	public static String jsonDate(long stamp, boolean withOffset) {
		String s = "/Date(" + stamp;
		if (withOffset) {
			int offset = java.util.TimeZone.getDefault().getOffset(stamp) / 60000;
			s += String.format(Locale.US, "%s%02d%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
		}
		return s + ")/";
	}
}
