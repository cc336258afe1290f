/*
 * Date and time helpers built on SimpleDateFormat and Calendar. The two getGMT methods convert
 * between milliseconds and a "yyyyMMdd'T'HHmmss'Z'" string read as wall-clock time in a chosen
 * timezone. The two getUTC methods reduce a time to its calendar date as seen in Asia/Hong_Kong.
 * CalendarManager chains a getUTC with a getGMT in opposite orders when reading and writing
 * all-day events. All other helpers use the default timezone.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * 日期时间
 *
 */
public final class DateTime {

	/**
	 * Threshold for end times: setEvent treats any DTEND below this value as unset and derives the
	 * end from DURATION instead.
	 */
	public static final long DT_MIN = 946656000000L;
	/**
	 * Pattern strings for the dtToString, dtToLong and stringToDt helpers.
	 */
	public final static String FMT_0 = "yyyy-MM-dd-HH-mm-ss";
	public final static String FMT_1 = "yyyyMMdd'T'HHmmss'Z'";
	public final static String FMT_2 = "yyyyMMdd";
	public final static String FMT_3 = "yyyy-MM-dd";
	public final static String FMT_4 = "yyyy-MM-dd HH:mm:ss";
	private DateTime(){}
	
	/**
	 * 转换字符串
	 * @param dt
	 * @param format
	 */
	public static String dtToString(Date dt, String format){
		// A new formatter is created on every call, so no formatter state is shared between calls.
		// Formatting uses the default timezone.
		SimpleDateFormat dtf = new SimpleDateFormat(format);
		return dtf.format(dt);
	}
	
	public static String dtToString(long dt, String format){
		SimpleDateFormat dtf = new SimpleDateFormat(format);
		return dtf.format(new Date(dt));
	}
	
	/**
	 * Unlike stringToDt, a parse failure is logged and returns 0 instead of throwing.
	 */
	public static long dtToLong(String dtStr, String format){
		long rtl = 0;
		SimpleDateFormat dtf = new SimpleDateFormat(format);
		try {
			rtl = dtf.parse(dtStr).getTime();
		} catch (ParseException e) {
			LogUtil.w(e);
		}
		return rtl;
	}
	
	/**
	 * 字符串转换日期
	 * @param dtStr
	 * @param format
	 */
	public static Date stringToDt(String dtStr, String format) throws ParseException{
		SimpleDateFormat dtf = new SimpleDateFormat(format);
		return dtf.parse(dtStr);   
	}

	/**
	 * The year, month and day helpers format in the default timezone. Month and day are not
	 * zero-padded.
	 */
	public static String getYear(long timeMillis) {
		Date date = new Date(timeMillis);
		SimpleDateFormat f = new SimpleDateFormat("yyyy");
		return f.format(date);
	}
	public static String getYear(Date date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy");
		return f.format(date);
	}

	public static String getMonth(long timeMillis) {
		Date date = new Date(timeMillis);
		SimpleDateFormat f = new SimpleDateFormat("M");
		return f.format(date);
	}
	public static String getMonth(Date date) {
		SimpleDateFormat f = new SimpleDateFormat("M");
		return f.format(date);
	}

	public static String getDay(long timeMillis) {
		Date date = new Date(timeMillis);
		SimpleDateFormat f = new SimpleDateFormat("d");
		return f.format(date);
	}
	public static String getDay(Date date) {
		SimpleDateFormat f = new SimpleDateFormat("d");
		return f.format(date);
	}


	/**
	 * Keeps the wall-clock reading and changes the zone. For example, 09:00 in timeZoneId becomes
	 * the instant that reads 09:00 in the device's default zone.
	 */
	public static long getAlldayTime(long utcTime, String timeZoneId) {
		String gmtTime = getGMT(utcTime, timeZoneId); // 转换成指定时区的时间字符串
		long targetTime = getGMT(gmtTime, TimeZone.getDefault().getID()); // 按用户时区解析该时间
		return targetTime;
	}

	/**
	 * 按时区解析 yyyyMMdd'T'HHmmss 格式的时间字符串，返回毫秒数（精确到秒）
	 * 
	 * @param utcTime
	 *            时间字符串
	 * @param timeZoneId 时区
	 */
	public static long getGMT(String utcTime, String timeZoneId) {

		// Fixed offsets: 0-4 is the year, 4-6 the month, 6-8 the day, index 8 (the 'T') is
		// skipped, and 9-15 is the time. A shorter string throws StringIndexOutOfBoundsException.
		int year = Integer.valueOf(utcTime.substring(0, 4));
		int month = Integer.valueOf(utcTime.substring(4, 6));
		int day = Integer.valueOf(utcTime.substring(6, 8));

		int hour = Integer.valueOf(utcTime.substring(9, 11));
		int minute = Integer.valueOf(utcTime.substring(11, 13));
		int second = Integer.valueOf(utcTime.substring(13, 15));

		Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone(timeZoneId));
		// Calendar months are zero-based, hence month - 1.
		cal.set(year, month - 1, day, hour, minute, second);
		// set() leaves the milliseconds of the current time in place, so dividing and multiplying
		// by 1000 drops them and gives a whole-second result.
		long time = cal.getTimeInMillis() / 1000L;
		return time * 1000L;
	}

	/**
	 * 根据时区将毫秒数格式化为 yyyyMMdd'T'HHmmss'Z' 字符串
	 * 
	 * @param time
	 *            毫秒数
	 * @param timeZoneId 时区，为空时使用默认时区
	 */
	public static String getGMT(long time, String timeZoneId) {
		TimeZone tz;
		// A null or empty timeZoneId falls back to the default zone, unlike the other getGMT
		// method.
		if (StringUtil.isNullOrEmpty(timeZoneId)) {
			tz = TimeZone.getDefault();
		} else {
			tz = TimeZone.getTimeZone(timeZoneId);
		}

		Calendar cal = GregorianCalendar.getInstance(tz);
		cal.setTimeInMillis(time);

		String utcTime = String.format("%04d", cal.get(Calendar.YEAR));
		utcTime += String.format("%02d", cal.get(Calendar.MONTH) + 1);
		utcTime += String.format("%02dT", cal.get(Calendar.DAY_OF_MONTH));

		utcTime += String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
		utcTime += String.format("%02d", cal.get(Calendar.MINUTE));
		utcTime += String.format("%02dZ", cal.get(Calendar.SECOND));

		return utcTime;
	}

	/**
	 * 解析 yyyyMMdd 开头的时间字符串，返回该日期在 Asia/Hong_Kong 时区 8 点的毫秒数
	 * 
	 * @param utcTime
	 *            时间字符串
	 */
	public static long getUTC(String utcTime) {

		int year = Integer.valueOf(utcTime.substring(0, 4));
		int month = Integer.valueOf(utcTime.substring(4, 6));
		int day = Integer.valueOf(utcTime.substring(6, 8));

		// The zone is fixed, so the result does not depend on the device timezone.
		Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("Asia/Hong_Kong"));
		cal.set(year, month - 1, day, 8, 0, 0);
		long time = cal.getTimeInMillis() / 1000L;
		return time * 1000L;
	}

	/**
	 * 返回 Asia/Hong_Kong 时区下的日期字符串，时分秒固定为 000000
	 * 
	 * @param time 毫秒数
	 */
	public static String getUTC(long time) {
		String timezone = "Asia/Hong_Kong";
		Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone(timezone));
		cal.setTimeInMillis(time);

		String utcTime = String.format("%04d", cal.get(Calendar.YEAR));
		utcTime += String.format("%02d", cal.get(Calendar.MONTH) + 1);
		utcTime += String.format("%02dT", cal.get(Calendar.DAY_OF_MONTH));

		// The time fields are always zero, so only the date survives. When passed to
		// getGMT(String, tz), the result is midnight of that date in tz.
		utcTime += String.format("%02d", 0);
		utcTime += String.format("%02d", 0);
		utcTime += String.format("%02dZ", 0);

		return utcTime;
	}

	/**
	 * Returns time unchanged. The timezone and path arguments are not read.
	 */
	public static long getTime(long time,String timezone,String path){
		return time;
	}
}
