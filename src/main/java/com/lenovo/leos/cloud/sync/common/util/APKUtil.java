package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/**
 * Reads an APK file that is not installed.
 */
public class APKUtil {

    /**
     * @return the resources of the APK at apkPath (for its label and icon), or null when the file
     * is no readable package
     */
    public static Resources getResources(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        ApplicationInfo appInfo = info.applicationInfo;
        appInfo.sourceDir = apkPath;
        appInfo.publicSourceDir = apkPath;
        try {
            return pm.getResourcesForApplication(appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
