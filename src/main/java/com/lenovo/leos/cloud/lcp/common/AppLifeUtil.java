/*
 * Records a true or false flag per Activity, keyed by the activity's toString(), and reports the
 * app as foreground when any recorded flag is true.
 */
package com.lenovo.leos.cloud.lcp.common;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: AppLifeUtil
 * @Description: 记录Activity生命周期
 */
public class AppLifeUtil {

    /**
     * Entries are only added or overwritten, never removed, so a key keeps its last flag for the
     * life of the process.
     */
    private static Map<String, Boolean> foregroundActivities = new HashMap<String, Boolean>();

    public static boolean isAppForeground() {
        for (Boolean isForeGround : foregroundActivities.values()) {
            if (isForeGround) {
                return true;
            }
        }
        return false;
    }

    public static void record(Activity activity, boolean increase) {
        foregroundActivities.put(activity.toString(), increase);
    }
}
