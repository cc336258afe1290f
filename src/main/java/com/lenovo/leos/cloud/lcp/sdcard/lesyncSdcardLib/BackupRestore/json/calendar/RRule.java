/*
 * Parses and writes a recurrence rule made of ";"-separated KEY=value parts, keeping each value as
 * a string, plus an end date and an optional RExceptionUtil of excluded dates. paser fills the
 * fields from text and normalizes them for MONTHLY rules. toString rebuilds a rule from the fields
 * and ends it with WKST=MO. paserException and getExceptionString handle the separate "EXCEPTION:"
 * date list. The fields persist between calls, and paser does not reset them before reading.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RRule  {
	public static final String DAILY = "DAILY";
	public static final String WEEKLY = "WEEKLY";
	public static final String MONTHLY = "MONTHLY";
	public static final String YEARLY = "YEARLY";
	public static final String EXCEPTION = "EXCEPTION:";
	
	private static final String SPLIT=";";
	private static final String FREQ = "FREQ=";
	private static final String INTERVAL = "INTERVAL=";
	private static final String WKST = "WKST=MO";
	private static final String BYDAY = "BYDAY=";
	private static final String BYMONTHDAY = "BYMONTHDAY=";
	private static final String BYSETPOS = "BYSETPOS=";
	private static final String BYMONTH = "BYMONTH=";
	private static final String ENDDATE = "UNTIL=";
		
	
	private String freq;
	private String interval;
	private String dayOfWeekMask;
	private String dayOfMonth;
	private String instance;
	private String monthOfYear;
	private Date endDate;
	private RExceptionUtil exception;


	public String getFreq() {
		return freq;
	}
	public String getInterval() {
		return interval;
	}
	public String getDayOfWeekMask() {
		return dayOfWeekMask;
	}
	public String getDayOfMonth() {
		return dayOfMonth;
	}
	public String getInstance() {
		return instance;
	}
	public String getMonthOfYear() {
		return monthOfYear;
	}
	public void setFreq(String freq) {
		this.freq = freq;
	}
	public void setInterval(String interval) {
		this.interval = interval;
	}
	public void setDayOfWeekMask(String dayOfWeekMask) {
		this.dayOfWeekMask = dayOfWeekMask;
	}
	public void setDayOfMonth(String dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}
	public void setInstance(String instance) {
		this.instance = instance;
	}

	public void setMonthOfYear(String monthOfYear) {
		this.monthOfYear = monthOfYear;
	}

	/**
	 * Resets only the six string fields; endDate and exception keep their values.
	 */
	public void clear() {
		freq = null;
		interval = null;
		dayOfWeekMask = null;
		dayOfMonth = null;
		instance = null;
		monthOfYear = null;
	}
	/**
	 * Each part is matched by substring and sets at most one field; parts matching no key, such as
	 * WKST=MO, are ignored.
	 */
	public void paser(String content) {
		if (StringUtil.isNullOrEmpty(content)) {
			return ;
		}
		
		String rules[] = content.split(SPLIT);
		for (int i = 0; i < rules.length; i++) {
			if (rules[i].contains(FREQ)) {
				freq = rules[i].replace(FREQ, "");
			} else if (rules[i].contains(INTERVAL)) {
				interval = rules[i].replace(INTERVAL, "");
			} else if (rules[i].contains(BYDAY)) {
				dayOfWeekMask = rules[i].replace(BYDAY, "");
			} else if (rules[i].contains(BYMONTHDAY)) {
				dayOfMonth = rules[i].replace(BYMONTHDAY, "");
			} else if (rules[i].contains(BYSETPOS)) {
				instance = rules[i].replace(BYSETPOS, "");
			} else if (rules[i].contains(BYMONTH)) {
				monthOfYear = rules[i].replace(BYMONTH, "");
			} else if (rules[i].contains(ENDDATE)) {
				// substring(6) drops the six-character "UNTIL=" prefix, so the part must begin
				// with it.
				endDate = parseData(rules[i].substring(6));
			}
		}
		
		// Without FREQ, all the string fields are cleared, so toString then returns "".
		if (StringUtil.isNullOrEmpty(freq)) {
			clear();
			return;
		}
		
		// A missing INTERVAL defaults to 1. For
		// MONTHLY, the position prefix moves from BYDAY into instance: "-1SU" (length 4) gives
		// instance "-1" and mask "SU", and "2MO" gives "2" and "MO". An unknown frequency without
		// INTERVAL is cleared.
		if (StringUtil.isNullOrEmpty(interval) || freq.equals(RRule.MONTHLY)) {
			if (StringUtil.isNullOrEmpty(interval)) {
				interval = "1";
			}
			if (freq.equals(RRule.MONTHLY)) {
				if (!StringUtil.isNullOrEmpty(dayOfWeekMask)) {
					if (dayOfWeekMask.length() > 3) {
						instance = dayOfWeekMask.substring(0, 2);
					}
					else if (dayOfWeekMask.length() == 3) {
						instance = dayOfWeekMask.substring(0, 1);
					}
					if (!StringUtil.isNullOrEmpty(instance)) {
						dayOfWeekMask = dayOfWeekMask.replace(instance, "");
					}
				}
			}
			else if (!freq.equals(DAILY) && !freq.equals(WEEKLY) && !freq.equals(YEARLY)) {
				clear();
			}
		}
		
	}
	
	/**
	 * Example: WEEKLY, interval "2", mask "MO,WE", no end date gives
	 * "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;WKST=MO"; an interval of "1" is left out and only
	 * logged.
	 */
	@Override
	public String toString(){
		if (freq == null) {
			return "";
		}
		StringBuffer vcal = new StringBuffer();
		vcal.append(FREQ);
		vcal.append(freq);
		vcal.append(SPLIT);
		if ("1".equals(interval)) {
			LogUtil.i("make android rrule string");
		} else {
			vcal.append(INTERVAL);
			vcal.append(interval);
			vcal.append(SPLIT);
		}
		if (freq.equals(DAILY)) {
			if (!StringUtil.isNullOrEmpty(dayOfWeekMask)){
				vcal.append(BYDAY);
				vcal.append(dayOfWeekMask);
				vcal.append(SPLIT);
			}
		} else if (freq.equals(WEEKLY) ) {
			if (!StringUtil.isNullOrEmpty(dayOfWeekMask)){
				vcal.append(BYDAY);
				vcal.append(dayOfWeekMask);
				vcal.append(SPLIT);
			}
		} else if (freq.equals(MONTHLY)) {
			// Rejoins what paser split, so instance "-1" and mask "SU" write "BYDAY=-1SU"; without
			// an instance, the day of the month is written instead.
			if (!StringUtil.isNullOrEmpty(instance)) {
				vcal.append(BYDAY);
				vcal.append(instance);
				vcal.append(dayOfWeekMask);
				vcal.append(SPLIT);
			} else {
				vcal.append(BYMONTHDAY);
				vcal.append(dayOfMonth);
				vcal.append(SPLIT);
			}

		} else if (freq.equals(YEARLY)) {
			// A YEARLY rule can write both forms; the day-of-week form needs mask, month and
			// instance, and writes the position as its own BYSETPOS part.
			if (!StringUtil.isNullOrEmpty(dayOfMonth) && !StringUtil.isNullOrEmpty(monthOfYear)) {
				vcal.append(BYMONTHDAY);
				vcal.append(dayOfMonth);
				vcal.append(SPLIT);
				vcal.append(BYMONTH);
				vcal.append(monthOfYear);
				vcal.append(SPLIT);
			}
			
			if (!StringUtil.isNullOrEmpty(dayOfWeekMask) && !StringUtil.isNullOrEmpty(monthOfYear) && !StringUtil.isNullOrEmpty(instance)) {
				vcal.append(BYDAY);
				vcal.append(dayOfWeekMask);
				vcal.append(SPLIT);
				vcal.append(BYMONTH);
				vcal.append(monthOfYear);
				vcal.append(SPLIT);
				vcal.append(BYSETPOS);
				vcal.append(instance);
				vcal.append(SPLIT);
			}
		} else {
			// Any other frequency writes no rule at all.
			return "";
		}
		
		if (endDate != null) {
			vcal.append(ENDDATE);
			vcal.append(formatDateString(endDate));
			vcal.append(SPLIT);
		}
		
		vcal.append(WKST);
		
		return vcal.toString();
	}

	/**
	 * substring(10) drops the ten-character "EXCEPTION:" prefix, so the prefix must start exStr;
	 * if it is absent, any existing exception list is kept.
	 */
	public void paserException(String exStr) {
		if (exStr.contains(EXCEPTION)) {
			exception = new RExceptionUtil();
			exception.paser(exStr.substring(10));
		}
		
	}
	
	/**
	 * Gives "" when there is no exception list; otherwise "EXCEPTION:" and the comma-joined dates,
	 * the form paserException reads.
	 */
	public String getExceptionString() {
		StringBuffer sb = new StringBuffer();
		if (exception != null) {
			sb.append(EXCEPTION);
			exception.toString(sb);
		}
		return sb.toString();
	}

	/**
	 * Uses parseData's date-time pattern, with its 'Z', so that UNTIL values read back in.
	 */
	private String formatDateString(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		return sdf.format(date);
	}
	
	/**
	 * Reads the date-only form "yyyyMMdd" that all-day rules use, or the date-time form with or
	 * without its trailing 'Z', which parse leaves unread.
	 */
	private Date parseData(String dateStr) {
		SimpleDateFormat sdf = new SimpleDateFormat(dateStr.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss");
		try {
			return sdf.parse(dateStr);
		} catch (ParseException e) {
			// On failure, null is returned, and paser stores it as endDate, so toString then omits
			// UNTIL.
			e.printStackTrace();
		}
		return null;
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public RExceptionUtil getException() {
		return exception;
	}
	public void setException(RExceptionUtil exception) {
		this.exception = exception;
	}
}
