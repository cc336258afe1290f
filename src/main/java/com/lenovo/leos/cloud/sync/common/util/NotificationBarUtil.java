/*
 * Sets the status bar icon style through a Window method looked up by reflection, which only some
 * system builds provide. The single instance looks up romUI_setDarkStatusIcon once, in its
 * constructor. If the lookup fails, the method stays null and every setDarkStatus call returns
 * without effect. The Activity overload also needs API 19; it makes the status and navigation bars
 * translucent before calling the method with false.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.lang.reflect.Method;

public class NotificationBarUtil {
    private static final String TAG = "NotificationBarUtil";
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static NotificationBarUtil instance;
    private Method methodSetDarkStatusIcon;

    public static NotificationBarUtil getInstance() {
        if (instance == null) {
            instance = new NotificationBarUtil();
        }
        return instance;
    }

    private NotificationBarUtil() {
        try {
            Class clazz = Class.forName("android.view.Window");
            methodSetDarkStatusIcon = clazz.getMethod("romUI_setDarkStatusIcon", boolean.class);
        } catch (ClassNotFoundException e) {
            LogUtil.d(TAG, "Exception : " + e.toString());
        } catch (NoSuchMethodException e) {
            LogUtil.d(TAG, "Exception : " + e.toString());
        }
    }

    /**
     * 设置通知栏属性
     *
     * @param window
     * @param isDark
     */
    public void setDarkStatus(Window window, boolean isDark) {

        Method method = this.methodSetDarkStatusIcon;
        if (method == null) {
            return;
        }
        try {
            // Exceptions thrown by the reflective call, including those from the method itself,
            // are logged and ignored.
            method.invoke(window, isDark);
        } catch (Exception e) {
            LogUtil.d(TAG, "Exception : " + e.toString());
        }
    }

    /**
     * 针对4.4以上，设置透明状态栏和导航栏，并设置状态栏图标样式
     *
     * @param activity
     */
    public void setDarkStatus(Activity activity) {
        if (!isSupport()) {
            return;
        }
        Window window = activity.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setDarkStatus(window, false);
    }

    /**
     * 是否支持4.4以上状态栏变化
     *
     * @return
     */
    private boolean isSupport() {
        // API 19 is the first level that has the translucent flags used by
        // setDarkStatus(Activity).
        if (Build.VERSION.SDK_INT < 19 ||
                methodSetDarkStatusIcon == null) {
            return false;
        }
        return true;
    }
}
