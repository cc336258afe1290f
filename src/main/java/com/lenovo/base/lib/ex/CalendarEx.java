/*
 * Date helpers: a calendar-day comparison and strict parsing of slash-separated dates into epoch
 * milliseconds.
 */
package com.lenovo.base.lib.ex;

import com.lenovo.base.lib.LogHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarEx {
    static String TAG = "CalendarEx";


    /**
     * 判断是否为同一天
     */
    public static boolean isSameDay(Calendar date1, Calendar date2) {
        // Compares year, month and day of month as each Calendar reports them in its own time
        // zone, so time of day is ignored.
        return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) && date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH) && date1.get(Calendar.DAY_OF_MONTH) == date2.get(Calendar.DAY_OF_MONTH);
    }



    /**
     * convert yyyy/mm/dd string to millis so as to compare in between.
     */
    public static long date(String date_str) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        // Strict parsing rejects out-of-range fields such as a thirteenth month instead of rolling
        // them over.
        dateFormat.setLenient(false);
        try {
            if (!StringEx.isEmptyOrNull(date_str)) {
                Date date = dateFormat.parse(date_str);
                return date.getTime();
            }
        } catch (ParseException e) {
            LogHelper.e(TAG, "parse date:" + date_str + " error ", e);
        }
        // Empty, "null" and unparsable input all give 0; a parsed date gives midnight in the
        // default time zone.
        return 0;
    }

}
