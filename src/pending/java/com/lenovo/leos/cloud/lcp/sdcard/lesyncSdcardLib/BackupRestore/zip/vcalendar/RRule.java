/*
 * Holds one calendar recurrence rule as plain strings, plus an end date and a set of skipped
 * dates. paser reads a semicolon-separated rule into the fields and normalises monthly weekday
 * rules, and toString writes back only the fields that suit the frequency. The EXCEPTION: part
 * goes through paserException and getExceptionString, which hand the date list to RException.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.vcalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RRule {

	public static final String EXCEPTION = "EXCEPTION:";

	public static final String DAILY = "DAILY";

	public static final String WEEKLY = "WEEKLY";

	public static final String MONTHLY = "MONTHLY";

	public static final String YEARLY = "YEARLY";

	private static final String FREQ = "FREQ=";

	private static final String ENDDATE = "UNTIL=";

	private static final String INTERVAL = "INTERVAL=";

	private static final String WKST = "WKST=MO";

	private static final String BYDAY = "BYDAY=";

	private static final String BYMONTHDAY = "BYMONTHDAY=";

	private static final String BYMONTH = "BYMONTH=";

	private static final String BYSETPOS = "BYSETPOS=";

	private static final String SPLIT = ";";

	private String freq = null;

	private String Interval = null;

	private String DayOfWeekMask = null;

	private String DayOfMonth = null;

	private String Instance = null;

	private String MonthOfYear = null;

	private Date endDate = null;

	private RException exception = null;

	public String getFreq() {
		return freq;
	}

	public String getInterval() {
		return Interval;
	}

	public String getDayOfWeekMask() {
		return DayOfWeekMask;
	}

	public String getDayOfMonth() {
		return DayOfMonth;
	}

	public String getInstance() {
		return Instance;
	}

	public String getMonthOfYear() {
		return MonthOfYear;
	}

	public void setFreq(String freq) {
		this.freq = freq;
	}

	public void setInterval(String interval) {
		Interval = interval;
	}

	public void setDayOfWeekMask(String dayOfWeekMask) {
		DayOfWeekMask = dayOfWeekMask;
	}

	public void setDayOfMonth(String dayOfMonth) {
		DayOfMonth = dayOfMonth;
	}

	public void setInstance(String instance) {
		Instance = instance;
	}

	public void setMonthOfYear(String monthOfYear) {
		MonthOfYear = monthOfYear;
	}

	public void clear() {
		freq = null;
		Interval = null;
		DayOfWeekMask = null;
		DayOfMonth = null;
		Instance = null;
		MonthOfYear = null;
	}

	/**
	 * Parses a rule string such as FREQ=MONTHLY;WKST=WE. EXCEPTION parts are parsed by paserException.
	 */
	public void paser(String expression) {
		if (StringUtil.isNullOrEmpty(expression)) {
			return;
		}
		// Each part is matched with contains, and replace then strips the key to leave the value,
		// so INTERVAL=2 gives 2.
		String[] exprs = expression.split(SPLIT);
		for (int i = 0; i < exprs.length; i++) {
			if (exprs[i].contains(FREQ)) {
				freq = exprs[i].replace(FREQ, "");
			} else if (exprs[i].contains(INTERVAL)) {
				Interval = exprs[i].replace(INTERVAL, "");
			} else if (exprs[i].contains(BYDAY)) {
				DayOfWeekMask = exprs[i].replace(BYDAY, "");
			} else if (exprs[i].contains(BYMONTHDAY)) {
				DayOfMonth = exprs[i].replace(BYMONTHDAY, "");
			} else if (exprs[i].contains(BYSETPOS)) {
				Instance = exprs[i].replace(BYSETPOS, "");
			} else if (exprs[i].contains(BYMONTH)) {
				MonthOfYear = exprs[i].replace(BYMONTH, "");
			} else if (exprs[i].contains(ENDDATE)) {
				// Skips the six characters of UNTIL=, so this assumes the part starts with that
				// key.
				String date = exprs[i].substring(6);
				// parseData returns null on a bad date, so a malformed UNTIL leaves endDate null.
				endDate = parseData(date);
			}
		}
		// clear resets the pattern strings but not endDate or exception, so an UNTIL read above is
		// kept.
		if(StringUtil.isNullOrEmpty(freq)) {
			clear();
			return;
		}
		if (StringUtil.isNullOrEmpty(Interval) || freq.equals(MONTHLY)) {
			if (StringUtil.isNullOrEmpty(Interval)) {
				Interval = "1";
			}
			if (freq.equals(MONTHLY)) {
				// Splits a monthly BYDAY value that carries its position: 2TU has length 3, giving
				// Instance 2 and mask TU, and -1FR has length 4, giving Instance -1 and mask FR.
				if(!StringUtil.isNullOrEmpty(DayOfWeekMask) && StringUtil.isNullOrEmpty(Instance)) {
					if(DayOfWeekMask.length() > 3) {
						Instance = DayOfWeekMask.substring(0, 2);
					} else {
						Instance = DayOfWeekMask.substring(0, 1);
					}
					DayOfWeekMask = DayOfWeekMask.replace(Instance, "");
				}
			} else {
				// Reached for a non-monthly rule with no INTERVAL; clear also resets the Interval
				// just set to 1, and with freq null toString returns an empty string.
				clear();
			}
		}
	}
	
	@Override
	public String toString() {
		
		if(freq == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		
		sb.append(FREQ);
		sb.append(freq);
		sb.append(SPLIT);
		
		// An interval of 1 is left out because it is the default that paser restores.
		if(! "1".equals(Interval)) {
			sb.append(INTERVAL);
			sb.append(Interval);
			sb.append(SPLIT);
		}

		if (freq.equals(DAILY)) {
			if(!StringUtil.isNullOrEmpty(DayOfWeekMask)) {
				sb.append(BYDAY);
				sb.append(DayOfWeekMask);
				sb.append(SPLIT);
			}
		} else if (freq.equals(WEEKLY)) {
			if(!StringUtil.isNullOrEmpty(DayOfWeekMask)) {
				sb.append(BYDAY);
				sb.append(DayOfWeekMask);
				sb.append(SPLIT);
			}

		} else if (freq.equals(MONTHLY)) {
			// Rejoins the position and the weekday, so Instance 2 and mask TU are written back as
			// BYDAY=2TU.
			if(!StringUtil.isNullOrEmpty(Instance)) {
				sb.append(BYDAY);
				sb.append(Instance);
				sb.append(DayOfWeekMask);
				sb.append(SPLIT);
			} else {
				sb.append(BYMONTHDAY);
				sb.append(DayOfMonth);
				sb.append(SPLIT);
			}
			
		} else if (freq.equals(YEARLY)) {
			// A yearly rule can write both the day-of-month form and the weekday form when all of
			// their fields are set.
			if(!StringUtil.isNullOrEmpty(DayOfMonth) && !StringUtil.isNullOrEmpty(MonthOfYear)) {
				sb.append(BYMONTHDAY);
				sb.append(DayOfMonth);
				sb.append(SPLIT);
				sb.append(BYMONTH);
				sb.append(MonthOfYear);
				sb.append(SPLIT);
			}
			if(!StringUtil.isNullOrEmpty(DayOfWeekMask) && !StringUtil.isNullOrEmpty(MonthOfYear)&& !StringUtil.isNullOrEmpty(Instance)) {
				sb.append(BYDAY);
				sb.append(DayOfWeekMask);
				sb.append(SPLIT);
				sb.append(BYMONTH);
				sb.append(MonthOfYear);
				sb.append(SPLIT);
				sb.append(BYSETPOS);
				sb.append(Instance);
				sb.append(SPLIT);
			}
		}
		else {
			// A frequency other than the four known ones gives an empty string even though freq is
			// set.
			return "";
		}
		
		if(endDate != null) {
			sb.append(ENDDATE);
			sb.append(formatDateString(endDate));
			sb.append(SPLIT);
		}
		
		// Always ends the rule with WKST=MO, so the output never ends in a semicolon.
		sb.append(WKST);
		
		return sb.toString();
	}

	public void paserException(String value) {

		// Each call builds a new RException and replaces any earlier one; the substring assumes
		// EXCEPTION: is at the start of value.
		if (value.contains(EXCEPTION)) {
			exception = new RException();
			exception.paser(value.substring("EXCEPTION:".length()));
		}
	}

	public String getExceptionString() {
		StringBuffer sb = new StringBuffer();
		
		// Gives an empty string when no exception list was read or set.
		if(exception != null) {
			sb.append(EXCEPTION);
			exception.toString(sb);
		}

		return sb.toString();
	}
	
	private String formatDateString(Date date) {
		
		// The Z is a literal character, so the time is formatted in the formatter's default time
		// zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		
		return formatter.format(date);
	}
	
	/**
	 * Reads the date-only form "yyyyMMdd" that all-day rules use, or the date-time form with or
	 * without its trailing 'Z', which parse leaves unread.
	 */
	private Date parseData(String date) {
		
		SimpleDateFormat formatter = new SimpleDateFormat(date.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss");
		
		try {
			return formatter.parse(date);
		} catch (ParseException e) {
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

	public RException getException() {
		return exception;
	}

	public void setException(RException exception) {
		this.exception = exception;
	}
	
	
}
