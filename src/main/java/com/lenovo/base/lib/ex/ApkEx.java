/*
 * Answers package questions through the PackageManager of the context from TheApp.getApp(). It
 * covers installed packages by name, this app itself, and APK files on disk, which are parsed
 * without being installed. This app's label, version name and version code are fetched together by
 * retrievePkgInfo into static fields. After that the getters only read those fields, so the first
 * call does the lookup. Lookup failures are logged and returned as null, false, the package name
 * or an empty string instead of being thrown.
 */
package com.lenovo.base.lib.ex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;

import java.io.File;

public class ApkEx {
    private static final String TAG = "ApkEx";
    /**
     * Set only by retrievePkgInfo; stays null, and appVersionCode stays -1, until a lookup
     * succeeds.
     */
    private static String appVersion;
    private static String appName;
    private static int appVersionCode = -1;

    //needUpdate 判断是否需要升级
    public static boolean needUpdate(String packageName, int needupVersionCode) {
        PackageInfo packageInfo = getAppPkgInfo(packageName);
        if (packageInfo == null) {
            // A package that is not installed never needs an update.
            return false;
        }
        // An update is needed when no minimum is given (zero or less) or the installed versionCode
        // is below it: installed 5 with minimum 7 gives true, with minimum 5 gives false, with
        // minimum 0 gives true.
        return (needupVersionCode <= 0
                || packageInfo.versionCode < needupVersionCode);
    }

    //获取程序名称
    public static String getAppName(String packageName) {
        PackageInfo packageInfo = getAppPkgInfo(packageName);
        try {
            Context context = TheApp.getApp();
            if (packageInfo != null) {
                return packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
            }
        } catch (Exception e) {
            LogHelper.e("", "", e);
        }
        // Reached when the package is not installed or loading the label throws, so the package
        // name doubles as the display name.
        return packageName;
    }

    //获取程序包
    public static PackageInfo getAppPkgInfo(String packageName) {
        try {
            Context context = TheApp.getApp();
            // Flags 0 asks only for the basic package fields; a name that is not installed throws
            // NameNotFoundException, which becomes null here.
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            LogHelper.e("", "", e);
            return null;
        }
    }

    //获取本地程序包
    public static PackageInfo getCurrPkgInfo() {
        try {
            Context context = TheApp.getApp();
            String pkgName = context.getPackageName();
            return context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (Exception e) {
            LogHelper.e("", "", e);
            return null;
        }
    }

    //getApkPkgName 获取apk包名
    public static String getApkPkgName(String filePath) {
        String pkgName = "";
        // Parses the archive at filePath without installing it; an archive that cannot be parsed
        // gives null info and so the empty string.
        PackageInfo packageInfo = TheApp.getApp().getPackageManager().getPackageArchiveInfo(filePath, 0);
        if (packageInfo != null && packageInfo.applicationInfo != null) {
            pkgName = packageInfo.applicationInfo.packageName;
        }
        return pkgName;
    }

    //自身包名
    public static String getPackageName() {
        return TheApp.getApp().getPackageName();
    }

    public static String getAppName() {
        if (TextUtils.isEmpty(appName)) {
            retrievePkgInfo();
        }
        return appName;
    }

    public static String getVersion() {
        if (TextUtils.isEmpty(appVersion)) {
            retrievePkgInfo();
        }
        return appVersion;
    }

    public static int getVersionCode() {
        // The code is refetched on the same appVersion condition as getVersion, so one
        // retrievePkgInfo call fills both values.
        if (TextUtils.isEmpty(appVersion)) {
            retrievePkgInfo();
        }
        return appVersionCode;
    }

    private static void retrievePkgInfo() {
        try {
            Context context = TheApp.getApp();
            String pkgName = context.getPackageName();
            PackageManager pkgMgr = context.getPackageManager();
            PackageInfo packageInfo = pkgMgr.getPackageInfo(pkgName, 0);

            if (packageInfo != null) {
                // Appending "" turns a null label or versionName into the text "null", which is
                // not empty, so the getters do not retry after that.
                appName = packageInfo.applicationInfo.loadLabel(pkgMgr) + "";
                appVersion = packageInfo.versionName + "";
                appVersionCode = packageInfo.versionCode;
            }
        } catch (Exception e) {
            LogHelper.e(TAG,"retrievePkgInfo",e);
        }
    }

    //判断文件是否为Apk类型
    public static boolean isApk(File file) {
        if (file == null)
            return false;
        if (!file.exists())
            return false;
        if (file.isDirectory())
            return false;
        // ZIP archives, which APKs are, begin with the two bytes "PK"; only this signature is
        // checked, not the contents.
        return "PK".equals(FileEx.read(file, 2));
    }

    public static boolean isApkFileOK(String filePath) {
        try {
            Context context = TheApp.getApp();
            // True when the PackageManager can parse the archive with its activities; any
            // exception counts as invalid.
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
            return packageInfo != null;
        } catch (Exception e) {
            return false;
        }
    }


    public static boolean validateApkPackageName(String filePath, String expectedPackageName) {
        Context context = TheApp.getApp();
        // If the context is null or either argument is empty, nothing is checked and true is
        // returned; false comes only from an unparsable archive or a different package name.
        if(context != null&&!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(expectedPackageName)){
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                if (applicationInfo == null || !expectedPackageName.equals(applicationInfo.packageName)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

}
