package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar;

/**
 * String checks of the calendar entity code.
 */
final class StringUtil {

    private StringUtil() {
    }

    /** Null, empty or only white space. */
    static boolean isNullOrEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
