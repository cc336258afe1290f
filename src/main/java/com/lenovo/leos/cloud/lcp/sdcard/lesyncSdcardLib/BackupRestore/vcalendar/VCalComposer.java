package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcalendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar.CalendarItem;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar.CalendarManager;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcalendar.component.VCalendar;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.protocal.CalendarSupport;

/**
 * Builds the text of a vCalendar backup file: the head, one VEVENT block per calendar event (with
 * its reminders and attendees), and the end.
 */
public class VCalComposer {
    private static final String TAG = "VCalComposer";
    private static final String BEGIN_VEVENT = "BEGIN:VEVENT";
    private static final String END_VEVENT = "END:VEVENT";

    private final ContentResolver mResolver;
    private final CalendarManager mManager = new CalendarManager();

    public VCalComposer(Context context) {
        mResolver = context.getContentResolver();
    }

    public String getVCalHead() {
        return VCalendar.getVCalendarHead();
    }

    public String getVCalEnd() {
        return VCalendar.getVCalendarTrail() + "\r\n";
    }

    /**
     * The VEVENT block of the event with that id, ending with CRLF; null when there is no such
     * event.
     */
    public String buildVEventString(long eventId) {
        Cursor cursor = null;
        try {
            cursor = mResolver.query(CalendarSupport.CALANDEREVENTURI, null,
                    CalendarSupport._ID + "=?", new String[] {String.valueOf(eventId)}, null);
            if (cursor == null || !cursor.moveToFirst()) {
                LogUtil.w(TAG, "no event " + eventId);
                return null;
            }
            CalendarItem item = mManager.getFirstItem(cursor, mResolver);
            String vcal = item.getVCalendar();
            int start = vcal.indexOf(BEGIN_VEVENT);
            int end = vcal.lastIndexOf(END_VEVENT);
            if (start < 0 || end < start) {
                return null;
            }
            return vcal.substring(start, end + END_VEVENT.length()) + "\r\n";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
