package com.lenovo.leos.cloud.lcp.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The photo auto-backup switches (on/off, and Wi-Fi only), kept with the engine's settings.
 */
public final class PhotoSettingManager {
    private static final String TAG = "PhotoSettingManager";
    /** Packages of the sync app, in the order they are preferred. */
    public static final String[] LENOVO_SYNC_PACKAGE_NAME = new String[]{
            "com.lenovo.leos.cloud.sync",
            "com.lenovo.lps.cloud.sync",
            "com.lenovo.leos.cloud.sync.row",
            "com.lenovo.lps.cloud.sync.row"
    };
    static final String KEY_AUTO_SYNC = "PHOTO_IS_AUTO_SYNC";
    static final String KEY_AUTO_SYNC_WLAN = "PHOTO_IS_AUTO_SYNC_WLAN";
    static final String KEY_SUPPORT_AUTO_SYNC = "PHOTO_SUPPORT_AUTO_SYNC_SETTING";

    private PhotoSettingManager() {
    }

    /** Whether this app offers the photo auto-backup switches at all. */
    public static void setSupportPhotoAutoSyncSetting(boolean support) {
        SettingTools.saveBoolean(KEY_SUPPORT_AUTO_SYNC, support);
    }

    /** True once the auto-backup switch has been stored. */
    public static boolean checkContainsPhotoSettings() {
        return SettingTools.existsConfigItem(KEY_AUTO_SYNC);
    }

    /** The auto-backup switch; always off where the app does not offer it. */
    public static boolean readPhotoAutoSyncIsOpen(boolean defValue) {
        if (!SettingTools.readBoolean(KEY_SUPPORT_AUTO_SYNC, false)) {
            return false;
        }
        return SettingTools.readBoolean(KEY_AUTO_SYNC, defValue);
    }

    public static void writePhotoAutoSyncIsOpen(boolean open) {
        SettingTools.saveBoolean(KEY_AUTO_SYNC, open);
    }

    public static boolean readPhotoAutoSyncWlanIsOpen(boolean defValue) {
        return SettingTools.readBoolean(KEY_AUTO_SYNC_WLAN, defValue);
    }

    public static void writePhotoAutoSyncWlanIsOpen(boolean open) {
        SettingTools.saveBoolean(KEY_AUTO_SYNC_WLAN, open);
    }

    /**
     * Whether the package is installed; with a version given, only when its version code reads
     * the same.
     */
    public static boolean isAppInstalled(Context context, String packageName, String versionCode) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info != null && (versionCode == null || String.valueOf(info.versionCode).equals(versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.d(TAG, packageName + " not installed");
            return false;
        }
    }
}
