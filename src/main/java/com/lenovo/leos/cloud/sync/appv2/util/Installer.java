/*
 * Launch helpers built on one cached PackageManager. runApp starts a package's launch intent when
 * one exists. isAppCanRun reports whether such an intent exists.
 */
package com.lenovo.leos.cloud.sync.appv2.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class Installer {

    public static final int APP_INSTALL_RESULT = 0x0a;

    /**
     * Taken from the first Context passed in and reused for all later calls.
     */
    private static PackageManager pm;

    private synchronized static PackageManager getPackageManager(Context context) {
        if (pm == null) {
            pm = context.getPackageManager();
        }
        return pm;
    }

    public static void runApp(Context context, String packageName) {
        PackageManager pm = getPackageManager(context);
        // PackageManager returns null when the package is not installed or has no launcher
        // activity; startActivity is then skipped.
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public static boolean isAppCanRun(Context context, String pkgName) {
        PackageManager pm = getPackageManager(context);
        return pm.getLaunchIntentForPackage(pkgName) != null;
    }
}
