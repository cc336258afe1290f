/*
 * Adjusts the status and navigation bars of an activity window. It sets bar colors from resources,
 * plus the light-bar visibility flags that switch bar icons between dark and light. setNavbarColor
 * turns on the light navigation bar when dark mode is off, while the gallery variant always clears
 * it. Each method that takes an activity logs and returns when the activity is null.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;

public class SystemUiUtils {
    private static final String TAG = "SystemUiUtils";


    public static void setLightNavigationBar(Activity activity, boolean state) {
        if (activity == null) {
            LogUtil.e(TAG, "setLightNavigationBar : activity is null");
            return;
        }
        // Reads the current visibility bits and flips only the light navigation flag, so other
        // system UI flags set on the decor view are kept.
        int vis = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (state) {
            vis = vis | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            vis = vis & (~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(vis);
    }

    public static void setNavbarColor(Activity activity) {
        if (activity == null) {
            LogUtil.e(TAG, "setNavbarColor : activity is null");
            return;
        }
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The navigation bar color is set only from Lollipop, and the light navigation flag only
        // from M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setNavigationBarColor(activity.getResources().getColor(R.color.navbar_color));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // In dark mode the light flag is cleared, keeping icons light over the bar. Otherwise
            // the flag is set, giving dark icons.
            if (ThemeHelper.Companion.getDarkModeStatus(activity)) {
                setLightNavigationBar(activity, false);
            } else {
                setLightNavigationBar(activity, true);
            }
        }
    }

    public static void setGalleryNavbarColor(Activity activity) {
        if (activity == null) {
            LogUtil.e(TAG, "setNavbarColor : activity is null");
            return;
        }
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setNavigationBarColor(activity.getResources().getColor(R.color.picture_background));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The gallery bar always has the light flag cleared, whatever the dark mode status.
            setLightNavigationBar(activity, false);
        }
    }

    /**
     * Same read-modify-write as setLightNavigationBar, applied to the light status bar flag.
     */
    public static void setLightStatusBar(Activity activity, boolean state) {
        if (activity == null) {
            LogUtil.e(TAG, "setLightStatusBar : activity is null");
            return;
        }
        int vis = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (state) {
            vis = vis | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            vis = vis & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(vis);
    }

    /**
     * Unlike the other setters, this adds the bar-background flag only on Lollipop and later. The
     * int is applied directly as the navigation bar color, with no resource lookup.
     */
    public static void setNavbarColor(Activity activity, int resId) {
        if (activity == null) {
            LogUtil.e(TAG, "setNavbarColor : activity is null");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(resId);
        }
    }

    /**
     * Does nothing when view or the input method service is null. The view supplies the window
     * token the keyboard is attached to.
     */
    public static void hideInputManager(Context content, View view) {
        InputMethodManager imm = (InputMethodManager) content.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
