/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): permission check and event priority. */
package com.lenovo.lps.reaper.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class SdkUtils {
    public static boolean hasPermission(Context context, String permission) {
        return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** An explicit priority wins; crash reports are always urgent; else the server decides (null). */
    public static Priority resolvePriority(String category, Priority priority) {
        if (priority != null) {
            return priority;
        }
        return "__THROWABLE__".equals(category) ? Priority.LV0 : null;
    }
}
