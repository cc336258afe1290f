package com.lenovo.base.lib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lenovo.base.lib.ex.FileEx;
import com.lenovo.base.lib.ex.ScreenEx;
import com.lenovo.base.lib.net.NetworkEx;

/**
 * Small device helpers: network kind, display size, dp conversion, files and packages.
 */
public final class Tool {
    private Tool() {
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnection(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        return NetworkEx.isWifi(activeNetwork(context));
    }

    /**
     * True on a connected mobile network of a 2G kind (GPRS, EDGE, CDMA, 1xRTT).
     */
    public static boolean is2GNetWork() {
        NetworkEx.check2GNetWork();
        return NetworkEx.is2G();
    }

    public static boolean is4GNetWork(Context context) {
        NetworkInfo info = activeNetwork(context);
        return NetworkEx.isMobile(info) && info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE;
    }

    public static boolean is3GWap(Context context) {
        return NetworkEx.is3GWap(activeNetwork(context));
    }

    public static Point getDisplaySize(Context context) {
        return ScreenEx.getScreenSize(context);
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static boolean deleteFile(String path) {
        return FileEx.deleteFile(path);
    }

    /**
     * The file can be parsed as a package by the package manager.
     */
    public static boolean isApkFileOK(Context context, String path) {
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
            return info != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The package is installed, enabled and not force-stopped.
     */
    public static boolean isAppCanRun(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info.enabled && (info.flags & ApplicationInfo.FLAG_STOPPED) == 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
