/* Stand-in for the account SDK's sign-in service (not served by any registry): its log switch. */
package com.lenovo.lsf.lenovoid.utility;

import android.util.Log;

public class LogUtil2 {
    public static boolean enabled = true;

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void logDebug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
