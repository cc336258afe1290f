/*
 * Styles the navigation and status bars and reads a system-property version string as an integer
 * scaled by 100. getZuiVersion caches that value in a volatile field with double-checked locking.
 * The activity overload of setNavbarColor applies a fixed color only when the version is 390 or
 * higher. Each bar call is guarded by SDK checks.
 */
package com.lenovo.leos.cloud.sync.zuiguide.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SysProp;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XUIUtil {
    /**
     * -1 means unread or unparsable. It stays -1 when the property is empty or holds no number, so
     * the property is read again on every call.
     */
    private static volatile int zuiVersion = -1;
    /**
     * Guards the first read so that concurrent callers parse the property only once.
     */
    private static Object zuiVersionLock = new Object();

    public static void setNavbarColor(final Activity act) {
        // A threshold of 390 equals the version string "3.9" after scaling.
        if (XUIUtil.getZuiVersion() >= 390) {
            Window window = act.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setNavigationBarColor(act.getResources().getColor(R.color.zuiguide_navbar_color));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setLightNavigationBar(window, true);
            }
        }
    }

    public static void setNavbarColor(final Window window, int statusBarColor, boolean lightMode) {
        // A translucent navigation flag would override the color set below, so it is cleared
        // first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        //In order for statusBarColor and navigationBarColor to take effect
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setNavigationBarColor(statusBarColor);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setLightNavigationBar(window, lightMode);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void setLightNavigationBar(final Window window, boolean enable) {
        // Read-modify-write keeps every other system UI flag and toggles only the light navigation
        // bar bit.
        int oldSystemUiFlags = window.getDecorView().getSystemUiVisibility();
        int newSystemUiFlags = oldSystemUiFlags;

        if (enable) {
            newSystemUiFlags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            newSystemUiFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(newSystemUiFlags);
    }

    /**
     * ZUI版本号
     *
     * @return ZUI版本号
     */
    public static int getZuiVersion() {
        // The unsynchronized check skips the lock once the value is cached; the second check stops
        // a thread that waited on the lock from parsing again.
        if (zuiVersion < 0) {
            synchronized (zuiVersionLock) {
                if (zuiVersion < 0) {
                    String version = SysProp.get("ro.com.zui.version", "");
                    try {
                        if (!TextUtils.isEmpty(version)) {
                            Matcher matcher;
                            String v = null;
                            // Takes the first decimal number in the string. For example, "3.9.012"
                            // matches "3.9", and moving the point two places gives 390; "11" gives
                            // 1100.
                            Pattern pattern = Pattern.compile("[0-9]*\\.?[0-9]+");
                            matcher = pattern.matcher(version);

                            if (matcher.find()) {
                                v = matcher.group();
                            }

                            if (v != null)
                                zuiVersion = new BigDecimal(v).movePointRight(2).intValue();
                        }
                    } catch (Exception e) {
                        // Parse errors leave the version at -1.
                        LogUtil.w("", " a warning ", e);
                    }
                }
            }
        }
        return zuiVersion;
    }

    public static void initTransparentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Replaces all UI visibility flags so content is laid out under the status bar, which
            // is then made transparent.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

}
