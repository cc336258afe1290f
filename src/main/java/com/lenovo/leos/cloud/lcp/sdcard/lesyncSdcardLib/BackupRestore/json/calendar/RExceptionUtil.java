/*
 * Holds a list of exception dates and converts it to and from comma-separated "yyyyMMdd" text:
 * paser fills the list from text, and toString appends it to the caller's buffer.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RExceptionUtil {
	ArrayList<Date> dateVec = new ArrayList<Date>();
	private static final String regex = ",";
	
	public void addException(Date dt) {
		dateVec.add(dt);
	}
	
	public ArrayList<Date> getAll() {
		return dateVec;
	}

	public void clear() {
		dateVec.clear();
	}

	/**
	 * The list is cleared first, so it holds only this string's dates; an entry that fails to
	 * parse is logged and skipped, so two good entries and one bad one leave two dates.
	 */
	public void paser(String exstr) {
		dateVec.clear();
		if (StringUtil.isNullOrEmpty(exstr)) {
			return ;
		}
		
		SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMdd");
		String[] exs = exstr.split(regex);
		for (String exc : exs) {
			try {
				dateVec.add(dtFormat.parse(exc));
			} catch (ParseException e) {
				LogUtil.w(e);
			}
		}
		return ;
	}
	
	public void toString(StringBuffer buffer) {
		SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMdd");
		for(Date dt : dateVec) {
			buffer.append(dtFormat.format(dt));
			buffer.append(regex);
		}
		// Drops the comma left after the last date.
		if (buffer.charAt(buffer.length() - 1) == regex.charAt(0)) {
			buffer.setLength(buffer.length() - 1);
		}
	}
}
