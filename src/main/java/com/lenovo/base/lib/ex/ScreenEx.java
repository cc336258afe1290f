/*
 * Reads screen size, density and configuration from the window manager and resources. Some results
 * are computed once and cached in static fields, so later calls return the first value even if the
 * display changes. The size and orientation methods that take a Context query it on every call.
 */
package com.lenovo.base.lib.ex;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.lenovo.base.lib.TheApp;

public class ScreenEx {
    static int screenWidth;
    /**
     * Values below 1 mean not yet measured; getScreenHeight measures again until it gets a
     * positive height.
     */
    static int screenHeight = -1;
    /**
     * 是否是小屏幕，宽度<490
     */
    private static volatile Boolean isSmallScree;
    private static volatile DisplayMetrics metrics;

    /**
     * 是否是小屏幕，宽度<490
     */
    public static boolean isSmallScreenSize() {
        if (isSmallScree == null) {
            synchronized (ScreenEx.class) {
                if (isSmallScree == null) {
                    WindowManager wm = (WindowManager) TheApp.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    // This local variable hides the static metrics field, so this check never
                    // fills the cache used by getDisplayMetrics.
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    // Compares width in raw pixels, not dp, against 490.
                    if (metrics.widthPixels < 490) {
                        isSmallScree = true;
                    } else {
                        isSmallScree = false;
                    }
                }
            }
        }

        return isSmallScree;
    }

    public static DisplayMetrics getDisplayMetrics() {
        if (metrics == null) {
            synchronized (ScreenEx.class) {
                if (metrics == null) {
                    WindowManager wm = (WindowManager) TheApp.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                }
            }
        }

        return metrics;
    }

    public static int dip2px(float dpValue) {
        final float scale = TheApp.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results: 10 dp at density 2.625 gives
        // 26.25 + 0.5 = 26.75, stored as 26.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(float pxValue) {
        final float scale = TheApp.getResources().getDisplayMetrics().density;
        // Same rounding in reverse: 100 px at density 2.625 gives 38.1 + 0.5 = 38.6, stored as 38.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int getScreenWidth() {
        // Measured once and then cached, so a later rotation does not change the returned width.
        if (screenWidth <= 0) {
            WindowManager windowManager = (WindowManager) TheApp.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            screenWidth = display.getWidth();
        }
        return screenWidth;
    }

    public static int getScreenHeight() {
        if (screenHeight < 1) {
            WindowManager windowManager = (WindowManager) TheApp.getSystemService(Context.WINDOW_SERVICE);
            Display Dis = windowManager.getDefaultDisplay();
            screenHeight = Dis.getHeight();
        }
        return screenHeight;
    }

    public static boolean isWidthLowerThan360dp() {
        int smallestWidthDpValue = 0;
        boolean b = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Resources resources = TheApp.getResources();

            final Configuration configuration = resources.getConfiguration();
            smallestWidthDpValue = configuration.smallestScreenWidthDp;
            // smallestScreenWidthDp is the smallest width in dp for the current configuration, so
            // orientation does not affect it.
            b = smallestWidthDpValue < 360;
        } else {
            // The fallback compares the cached pixel width against the same 360 limit.
            smallestWidthDpValue = getScreenWidth();
            b = smallestWidthDpValue < 360;
        }
        return b;
    }

    public static int getMinScreenSize(Context context) {
        Point size = getScreenSize(context);
        if (isLandscape(context)) {
            // In landscape the navigation bar height is added back to the height before taking the
            // smaller side: a height of 1008 with a 72 px bar counts as 1080.
            size.y += getNavigationBarHeight(context);
        }
        return Math.min(size.x, size.y);
    }

    public static Point getScreenSize(Context context) {
        // Starts at -1, -1; both branches overwrite it.
        Point size = new Point(-1, -1);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.set(display.getWidth(), display.getHeight());
        }
        return size;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();

        // Looks up the platform dimension by name; getIdentifier returns 0 when it is absent, and
        // the method then returns 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }
}
