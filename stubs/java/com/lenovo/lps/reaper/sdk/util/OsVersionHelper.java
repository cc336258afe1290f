/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): the OS version attached to events when asked for. */
package com.lenovo.lps.reaper.sdk.util;

import android.os.Build;

public class OsVersionHelper {
    public static boolean hasInterOsVersion() {
        return OsVersionUtil.interOsVersion;
    }

    public static String getInterOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
