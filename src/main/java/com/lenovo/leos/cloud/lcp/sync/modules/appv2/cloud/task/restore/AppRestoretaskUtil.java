/*
 * Static helpers for the restore task. They decide whether an APK must be downloaded by comparing
 * installed and cloud version codes, and derive per-app and total byte counts from that choice.
 * They also check free space against a 100 MB margin and build dated breakpoint file names.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.restore;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppRestoretaskUtil {
    private static final long SDCARD_LOW_SIZE_100M = 100 * 1024 * 1024l;
    public static long calculateSize(Context mContext,List<CloudAppInfo> restoreAppList){
        long totalSize = 0;
        for (AppInfo appInfo : restoreAppList) {
            totalSize = totalSize + AppRestoretaskUtil.getAppTotalSize(mContext,appInfo);
        }
        return totalSize;
    }
    /**
     * With no APK needed and no data this falls back to the APK size, so a same-version app
     * without data still adds its APK size to the total.
     */
    public static long getAppTotalSize(Context mContext,AppInfo info) {
        long size = getAppDataSize(mContext,info);
        return size == 0 ? info.getSize(): size;
    }

    public static long getAppDataSize(Context mContext,AppInfo info) {
        if (!needDownlaodApp(mContext, info)) {
            return info.getZipedAppDataSize();
        }
        return info.getSize() + info.getZipedAppDataSize();
    }

    /**
     * True when the app is not installed or its versionCode differs in either direction.
     */
    public static boolean needDownlaodApp(Context mContext, AppInfo info) {
        LocalAppInfo localAppInfo = LocalAppUtils.tryToLoad(mContext, info.getPackageName());
        if (localAppInfo == null) {
            return true;
        }
        if (localAppInfo.getVersionCode() == info.getVersionCode()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Example: APK 50 MB, zip 20 MB, data 30 MB gives normal 90 MB and system 80 MB. On the system
     * storage this needs more than 270 MB; on another volume it needs more than 190 MB there and
     * more than 180 MB on the system storage.
     */
    public static boolean checkHasEnoughMemory(String operationStorage, CloudAppInfo item) {
        long normalSize = item.getSize() + item.getZipedAppDataSize() * 2;
        long systemSize = item.getSize() +item.getAppDataSize();
        String systemPath = ExternalStorage.getSystemDefaultStorage();
        if (systemPath != null && systemPath.equals(operationStorage)) {
            return (ExternalStorage.getStorageSize(operationStorage) <= (normalSize) + systemSize + SDCARD_LOW_SIZE_100M) ? false : true;
        }
        return (ExternalStorage.getStorageSize(operationStorage) > (normalSize) + SDCARD_LOW_SIZE_100M &&
                ExternalStorage.getStorageSize(systemPath) > systemSize + SDCARD_LOW_SIZE_100M) ? true : false;
    }
    /**
     * The name is built from the path, "true" or "false" for data, the current yyyyMMdd, "-", the
     * package and the APK size, so a breakpoint only matches on the same day.
     */
    public static String getAppBreakpointFile(String breakFilePath, AppInfo info,boolean isData) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String now = format.format(new Date());
        return breakFilePath +isData+ now + "-" + info.getPackageName() + info.getSize() + ".break";
    }


}
