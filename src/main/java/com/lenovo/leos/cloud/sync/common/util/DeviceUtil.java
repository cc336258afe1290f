package com.lenovo.leos.cloud.sync.common.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Screen size and density of the device, and logs of them for layout work.
 */
public class DeviceUtil {
    private static final String TAG = "DeviceUtil";

    /**
     * @return {width, height} in pixels of the current display
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static void logScreenInfo(Activity activity) {
        logScreen(activity);
        logDensity(activity);
        logScreenDip(activity);
    }

    public static void logScreen(Activity activity) {
        int[] size = getScreenSize(activity);
        Log.d(TAG, "screen px: " + size[0] + "x" + size[1]);
    }

    public static void logDensity(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        Log.d(TAG, "density=" + dm.density + ", densityDpi=" + dm.densityDpi + ", scaledDensity=" + dm.scaledDensity);
    }

    public static void logScreenDip(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        Log.d(TAG, "screen dip: " + px2dip(dm, dm.widthPixels) + "x" + px2dip(dm, dm.heightPixels));
    }

    public static void logPx2dip(Activity activity, int px) {
        Log.d(TAG, px + "px = " + px2dip(activity.getResources().getDisplayMetrics(), px) + "dip");
    }

    private static int px2dip(DisplayMetrics dm, float px) {
        return (int) (px / dm.density + 0.5f);
    }
}
