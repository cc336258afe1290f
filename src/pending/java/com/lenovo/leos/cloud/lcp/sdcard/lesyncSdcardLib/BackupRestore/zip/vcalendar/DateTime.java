/*
 * Static date helpers for the calendar backup code: SimpleDateFormat formatting and parsing in the
 * device's default zone, plus conversions between epoch milliseconds and compact
 * "yyyyMMddTHHmmssZ" strings in a chosen zone. CalendarManager pairs getUTC(long) with
 * getGMT(String, zone) when reading all-day events and getGMT(long, zone) with getUTC(String) when
 * writing them, moving a date between midnight in the event's zone and 00:00 UTC.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.vcalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateTime {
	// earliest end time (in millis) accepted as valid
	public final static long DT_MIN = 946656000000L ; 
	/**
	 * Patterns for SimpleDateFormat; in FMT_1 the T and Z are quoted literals, so formatting still
	 * uses the default zone and the Z does not mark UTC.
	 */
	public final static String FMT_0 = "yyyy-MM-dd-HH-mm-ss";
	public final static String FMT_1 = "yyyyMMdd'T'HHmmss'Z'";
	public final static String FMT_2 = "yyyyMMdd";
	public final static String FMT_3 = "yyyy-MM-dd";
	public final static String FMT_4 = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * A new SimpleDateFormat per call, using the default zone and locale, so no formatter instance
	 * is shared between threads.
	 */
	public static String dtToString(Date time, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		String dd = df.format(time);
		return dd;
	}

	public static String dtToString(long date, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		String dd = df.format(new Date(date));
		return dd;
	}

	/**
	 * A failed parse returns 0, so a result of 0 may mean failure; stringToDt throws the
	 * ParseException instead.
	 */
	public static long dtToLong(String date, String format) {
		SimpleDateFormat f = new SimpleDateFormat(format);
		long d = 0;
		try {
			d = f.parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}

	public static Date stringToDt(String time, String format) throws ParseException {
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.parse(time);
	}

	public static String getYear(long time) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
		return formatter.format(new Date(time));
	}

	public static String getYear(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
		return formatter.format(date);
	}

	/**
	 * "M" and "d" are unpadded, so March gives "3" and the ninth day gives "9".
	 */
	public static String getMonth(long time) {
		SimpleDateFormat formatter = new SimpleDateFormat("M");
		return formatter.format(new Date(time));
	}

	public static String getMonth(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("M");
		return formatter.format(date);
	}

	public static String getDay(long time) {
		SimpleDateFormat formatter = new SimpleDateFormat("d");
		return formatter.format(new Date(time));
	}

	public static String getDay(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("d");
		return formatter.format(date);
	}

	/**
	 * Keeps the wall-clock time seen in remoteTimezone but re-reads it in the device's default
	 * zone, dropping milliseconds; e.g. 00:00 in UTC becomes 00:00 local time.
	 */
	public static long getAlldayTime(long startTime, String remoteTimezone) {
		long time = 0;
		time = DateTime.getGMT(DateTime.getGMT(startTime, remoteTimezone), TimeZone.getDefault().getID());
		return time;
	}

	/**
	 * Needs at least 15 characters: date at 0-7, the character at 8 skipped, time at 9-14; shorter
	 * input throws StringIndexOutOfBoundsException, and TimeZone.getTimeZone falls back to GMT for
	 * an unknown ID.
	 */
	public static long getGMT(String date, String remoteTimeZone) {
		long dd = 0;		
			int year = Integer.valueOf(date.substring(0, 4));
			int month = Integer.valueOf(date.substring(4, 6));
			int day = Integer.valueOf(date.substring(6, 8));
			
			int hour = Integer.valueOf(date.substring(9, 11));
			int minutes = Integer.valueOf(date.substring(11, 13));
			int seconds = Integer.valueOf(date.substring(13, 15));
			Calendar c = GregorianCalendar.getInstance(TimeZone.getTimeZone(remoteTimeZone));
			c.set(year, month-1, day, hour, minutes, seconds);
			// getInstance starts from the current time and set leaves its millisecond field as it
			// was, so dividing and multiplying by 1000 drops that leftover.
			dd = c.getTimeInMillis()/1000*1000;// remove msc			
		
		return dd;
	}

	/**
	 * Gives the wall-clock time in the zone (the default one when null or empty) as
	 * yyyyMMddTHHmmss followed by a literal Z, even though the time is not UTC.
	 */
	public static String getGMT(long milliSeconds, String timezone) {
		String value = "";
		Calendar c = GregorianCalendar.getInstance(StringUtil.isNullOrEmpty(timezone) ? TimeZone
				.getDefault() : TimeZone.getTimeZone(timezone));
		c.setTimeInMillis(milliSeconds);

		value = String.format("%04d", c.get(Calendar.YEAR));
		value += String.format("%02d", c.get(Calendar.MONTH) + 1);
		value += String.format("%02dT", c.get(Calendar.DATE));
		value += String.format("%02d", c.get(Calendar.HOUR_OF_DAY));
		value += String.format("%02d", c.get(Calendar.MINUTE));
		value += String.format("%02dZ", c.get(Calendar.SECOND));
		return value;
	}

	public static long getUTC(String date) {
		long dd = 0;
		
			// Reads only the date part; 08:00 in Asia/Hong_Kong, a UTC+8 zone, is 00:00 UTC, so
			// any input dated March 1 yields March 1 00:00 UTC.
			int year = Integer.valueOf(date.substring(0, 4));
			int month = Integer.valueOf(date.substring(4, 6));
			int day = Integer.valueOf(date.substring(6, 8));
			int hour = 8;// 不足8小时补充8小时
			int minutes = 0;
			int seconds = 0;
			//系统用的是GMT+8的时区
			Calendar c = GregorianCalendar.getInstance(TimeZone.getTimeZone("Asia/Hong_Kong"));
			c.set(year, month-1, day, hour, minutes, seconds);
			dd = c.getTimeInMillis()/1000*1000;// remove msc
		return dd;
	}

	public static String getUTC(long milliSeconds) {
		String value = "";
        //系统用的是GMT+8的时区
		Calendar c = GregorianCalendar.getInstance(TimeZone.getTimeZone("Asia/Hong_Kong"));
		c.setTimeInMillis(milliSeconds);
		value = String.format("%04d", c.get(Calendar.YEAR));
		value += String.format("%02d", c.get(Calendar.MONTH) + 1);
		value += String.format("%02dT", c.get(Calendar.DATE));
		// The time fields are always zero, so only the Hong Kong date survives: 23:00 UTC on March
		// 1 is 07:00 there on March 2 and gives March 2 at 000000.
		value += String.format("%02d", 0);
		value += String.format("%02d", 0);
		value += String.format("%02dZ", 0);
		return value;
	}

	/**
	 * Returns milliSeconds unchanged; isAllDay and timeZone are ignored.
	 */
	public static long getTime(long milliSeconds, String isAllDay, String timeZone) {
		return milliSeconds;
	}

}
