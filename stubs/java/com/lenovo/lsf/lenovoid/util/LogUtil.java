/* Stand-in for the account SDK's sign-in service (not served by any registry): its log. */
package com.lenovo.lsf.lenovoid.util;

import com.lenovo.lsf.lenovoid.utility.LogUtil2;

public class LogUtil {
    public static void log(String tag, String msg) {
        LogUtil2.log(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        LogUtil2.logDebug(tag, msg);
    }
}
