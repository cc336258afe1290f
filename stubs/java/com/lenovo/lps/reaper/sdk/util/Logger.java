/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): its log, shown when showLog(true) was called. */
package com.lenovo.lps.reaper.sdk.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "AnalyticsTrackerLog";
    private static volatile boolean showLog = false;

    public static void setShowLog(boolean show) {
        showLog = show;
    }

    public static boolean isLogEnabled() {
        return showLog;
    }

    public static boolean isDebugEnabled() {
        return showLog;
    }

    public static boolean isErrorEnabled() {
        return true;
    }

    public static void log(String tag, String msg) {
        if (showLog) {
            Log.i(tag, msg);
        }
    }

    public static void debug(String msg) {
        if (showLog) {
            Log.d(TAG, "[debug] " + msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (showLog) {
            Log.d(tag, msg);
        }
    }

    public static void info(String msg) {
        if (showLog) {
            Log.i(TAG, "[info] " + msg);
        }
    }

    public static void status(String msg) {
        if (showLog) {
            Log.i(TAG, "[status] " + msg);
        }
    }

    public static void title(String msg) {
        info(msg);
    }

    public static void banner(String msg) {
        info(msg);
    }

    public static void warn(String msg) {
        warning(msg);
    }

    public static void warning(String msg) {
        Log.w(TAG, "[warning] " + msg);
    }

    public static void error(String msg) {
        Log.e(TAG, "[error] " + msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
