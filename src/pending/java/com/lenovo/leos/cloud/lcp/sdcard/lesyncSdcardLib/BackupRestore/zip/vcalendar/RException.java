/*
 * Keeps the dates a recurrence skips and converts them to and from a comma-separated list of
 * yyyyMMdd dates. paser replaces the whole list and drops any entry that fails to parse, while
 * toString(StringBuffer) appends the list to a buffer the caller owns.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.vcalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class RException {

	Vector<Date> dateVec = new Vector<Date>();
	
	private static final String regex = ",";
	
	public void addException(Date date) {
		dateVec.add(date);
	}
	
	public Vector<Date> getAll() {
		return dateVec;
	}
	
	public void clear() {
		dateVec.clear();
	}
	
	public void paser(String expression) {
		dateVec.clear();
		if (StringUtil.isNullOrEmpty(expression)){
			return;
		}
		String[] datestr = expression.split(regex);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		for(String date : datestr) {
			try {
				dateVec.add(formatter.parse(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void toString(StringBuffer sb) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		for(Date date : dateVec) {
			sb.append(formatter.format(date));
			sb.append(regex);
		}
		
		// Removes the comma written after the last date, so two dates come out as d1,d2 with no
		// trailing separator.
		if(sb.length() > 0 && sb.charAt(sb.length() - 1) == regex.charAt(0)) {
			sb.setLength(sb.length() - 1);
		}
		
	}
	
}
