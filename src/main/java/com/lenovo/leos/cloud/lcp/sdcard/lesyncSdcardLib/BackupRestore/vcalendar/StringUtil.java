package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcalendar;

/**
 * String checks of the vCalendar file helpers.
 */
final class StringUtil {

    private StringUtil() {
    }

    /** Null, empty or only white space. */
    static boolean isNullOrEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
