/*
 * Keeps one process-wide list of apps whose SD card handling failed, each paired with a file path.
 * Callers add entries, read snapshots and clear the list, and every access locks on the list
 * itself.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.util;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

public final class SDCardFailedAppListUtil {

    /**
     * Shared by all callers and used as its own lock, so it must never be reassigned or the
     * synchronized blocks would lock on different objects.
     */
    private static List<FailedAppInfo> failedAppList = new ArrayList<FailedAppInfo>();

    public static void setFailedAppInfo(AppInfo appInfo, String filePath) {
        synchronized (failedAppList) {
            failedAppList.add(new FailedAppInfo(appInfo, filePath));
        }
    }

    public static void clearFailedAppInfo() {
        synchronized (failedAppList) {
            failedAppList.clear();
        }
    }

    public static List<FailedAppInfo> getFailedAppInfo() {
        synchronized (failedAppList) {
            // Returns a copy, so callers can iterate it after the lock is released while other
            // threads add or clear entries.
            return new ArrayList<FailedAppInfo>(failedAppList);
        }
    }

    public static class FailedAppInfo {

        private AppInfo appInfo;
        private String path;

        public FailedAppInfo(AppInfo appInfo, String path) {
            this.appInfo = appInfo;
            this.path = path;
        }

        public AppInfo getAppInfo() {
            return appInfo;
        }

        public String getPath() {
            return path;
        }
    }
}
