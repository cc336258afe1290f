/*
 * Gates Android log output behind one static switch that starts off, so every level method and
 * printStackTrace stays silent until debug(..., true) is called. The single-argument overloads log
 * under a shared static tag, which starts as OkHttpFacade.TAG and which debug can replace; both
 * values apply to every caller in the process.
 */
package com.syteza.net.utils;

import android.util.Log;

import com.syteza.net.OkHttpFacade;

public class NetLogger {
	
    private static String tag = OkHttpFacade.TAG;
    private static boolean isLogEnable = false;
    
    /**
     * Passes the current tag back in, so only the on/off switch changes.
     */
    public static void debug(boolean isLogEnable) {
        debug(tag, isLogEnable);
    }
    
    public static void debug(String debugTag, boolean isLogEnable) {
        tag = debugTag;
        NetLogger.isLogEnable = isLogEnable;
    }

    public static void v(String msg) {
        v(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (isLogEnable) {
            Log.v(tag, msg);
        }
    }


    public static void d(String msg) {
        d(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (isLogEnable) {
            Log.d(tag, msg);
        }
    }


    public static void i(String msg) {
        i(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (isLogEnable) {
            Log.i(tag, msg);
        }
    }


    public static void w(String msg) {
        w(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (isLogEnable) {
            Log.w(tag, msg);
        }
    }


    public static void e(String msg) {
        e(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (isLogEnable) {
            Log.e(tag, msg);
        }
    }

    /**
     * Prints through Throwable to standard error rather than through Log, and does nothing for a
     * null argument.
     */
    public static void printStackTrace(Throwable t) {
        if (isLogEnable && t != null) {
            t.printStackTrace();
        }
    }
}
