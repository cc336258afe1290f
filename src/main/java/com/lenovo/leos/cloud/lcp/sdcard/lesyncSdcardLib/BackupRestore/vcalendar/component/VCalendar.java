package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcalendar.component;

/**
 * The frame of a vCalendar 1.0 file: the head before the first VEVENT and the trail after the
 * last one.
 */
public final class VCalendar {
    private static final String NL = "\r\n";

    private VCalendar() {
    }

    public static String getVCalendarHead() {
        return "BEGIN:VCALENDAR" + NL + "PRODID:-//SyncCalendar//examplevendor//EN" + NL + "VERSION:1.0" + NL;
    }

    public static String getVCalendarTrail() {
        return "END:VCALENDAR";
    }
}
