/*
 * Turns a yyyyMMdd day string into start and end times, in seconds since the epoch, that bound
 * that day in the default time zone.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时光轴相簿，查询格式
 *
 */
public class TimelineVO {

	public long startTime;

	public long endTime;

	/**
	 * @param queryTime 保存的是yyyyMMdd的日期
	 */
	public TimelineVO(String queryTime) {
		//根据queryTime获取startTime和endTime
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",
				Locale.getDefault());
		try {
			Date date = sdf.parse(queryTime);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			startTime = calendar.getTimeInMillis() / 1000;
			// Adds 23 h, 59 s and 59 min to midnight, so endTime is normally startTime + 86399.
			calendar.add(Calendar.HOUR_OF_DAY, 23);
			calendar.add(Calendar.SECOND, 59);
			calendar.add(Calendar.MINUTE, 59);
			endTime = calendar.getTimeInMillis() / 1000;
		} catch (ParseException e) {
			// On a parse failure both times stay 0; a null queryTime throws NullPointerException,
			// which this catch does not handle.
			e.printStackTrace();
		}
	}
}
