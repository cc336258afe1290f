/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): whether events carry the OS version. */
package com.lenovo.lps.reaper.sdk.util;

public class OsVersionUtil {
    static volatile boolean interOsVersion = false;

    public static void setInterOsVersion(boolean flag) {
        interOsVersion = flag;
    }
}
