/*
 * Counts the device's calendar entries and returns the total as a decimal string. It returns null
 * when the platform is below API 14, when calendar support is not initialised, or when any query
 * throws. Reminder and birthday counts are added to the event count only when the support module
 * reports that sync is available.
 */
package com.lenovo.leos.cloud.sync.calendar.util;

import android.content.Context;
import android.os.Build;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.appfeatrue.AppFeatrue;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.BirthDayDaoImp;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.LeReminderDaoImp;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;

public class CalendarUtil{

	/**
	 * <h3>本地日程总条数，包括纪念日和大事件</h3><br/>
	 * Don't Call in UI Main Thread<br/>
	 * 
	 * @param context
	 * @return 日程总条数，不支持或出错时返回 null
	 */
	public static String doQueryLocalCalendarNumber(Context context) {
		try {
			//API 14 以下不同步
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				if(AppFeatrue.initSupportCalendar(context)){
					CalendarDaoImpl calendarDao = new CalendarDaoImpl();
					int calendarNumber = 0;
					calendarNumber = calendarDao.getEventCount();
					if (CalendarSupportUtils.isSyncAvailable()) {
						int reminder = new LeReminderDaoImp().getTotalCount();
						int birthday = new BirthDayDaoImp().getTotalCount();
						// For example, 10 events, 3 reminders and 2 birthdays give "15"; when sync
						// is not available the result is "10".
						calendarNumber = calendarNumber + reminder + birthday;
					}
					return "" + calendarNumber;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}
	
	
}
