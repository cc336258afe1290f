package com.lenovo.base.lib.ui;

import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lenovo.base.lib.LogHelper;

/**
 * Colours the status bar of a window and picks dark or light icons for it.
 */
public final class StatusBarUtil {
    private static final String TAG = "StatusBarUtil";

    private StatusBarUtil() {
    }

    /**
     * @param darkIcons true for dark status bar icons (on a light colour), false for light ones
     */
    public static void setStatusBarColor(Window window, int color, boolean darkIcons) {
        if (window == null) {
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        setDarkStatusIcon3_0(window, darkIcons);
    }

    /**
     * Dark (true) or light (false) status bar icons, from Android 6.0 on; the bar colour stays.
     */
    public static void setDarkStatusIcon3_0(Window window, boolean dark) {
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Colour given as text ("#RRGGBB" or "#AARRGGBB"); the icons are dark on a light colour and
     * light on a dark one. Text that is not a colour leaves the bar as it is.
     */
    public static void setStatusBarColor(Window window, String colorValue) {
        if (TextUtils.isEmpty(colorValue)) {
            return;
        }
        int color;
        try {
            color = Color.parseColor(colorValue.trim());
        } catch (IllegalArgumentException e) {
            LogHelper.w(TAG, "bad status bar color " + colorValue);
            return;
        }
        setStatusBarColor(window, color, isLightColor(color));
    }

    /**
     * A dark bar with light icons.
     */
    public static void setStatusBarDark(Window window, int color) {
        setStatusBarColor(window, color, false);
    }

    /**
     * A white bar with dark icons.
     */
    public static void setStatusBarWhite(Window window) {
        setStatusBarColor(window, Color.WHITE, true);
    }

    static boolean isLightColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5;
    }
}
