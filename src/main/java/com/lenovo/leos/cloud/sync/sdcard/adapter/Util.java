/*
 * Turns the string counts of a backup record into a calendar total.
 */
package com.lenovo.leos.cloud.sync.sdcard.adapter;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.FileReadFinishMessage;

public class Util {

    /**获取所有的日历数据的条数*/
    public static int getAllCalendarNumber(FileReadFinishMessage message){
        // A null message gives 0. Reminder and birthday counts are added only when calendar sync
        // is available. For counts "3", "2" and "1" that gives 6; otherwise it gives 3.
        int count = 0;
        if(message==null){
            return count ;
        }
        count = getCountByString(message.getCalendarCount());
        if (CalendarSupportUtils.isSyncAvailable()) {
            count += getCountByString(message.getCalendarReminderCount())
                     + getCountByString(message.getCalendarBirthdayCount());
        }
        return count  ;
    }
    
    public static int getCountByString(String aString) {
        int aCount = 0 ;
        // A null or empty string gives 0, as does any string Integer.valueOf rejects, which is
        // logged as a warning. "12" gives 12.
        if(!TextUtils.isEmpty(aString)){
            try {
                aCount =  Integer.valueOf(aString);
            } catch (Exception e) {
                LogUtil.w(e);
            }

        }
        return aCount ;
    }
}
