/*
 * Keeps one process-wide list of AppInfo entries, with every accessor synchronized on the class.
 * Callers fill it with setAppList and read it by copy, position or count.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.util;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class AppChooserUtils {

    private static List<AppInfo> appList = new ArrayList<AppInfo>();

    private AppChooserUtils() {
    }

    /**
     * Returns a new list on each call, so callers can change it without touching the shared one.
     */
    public static synchronized List<AppInfo> getAppList() {
        List<AppInfo> list = new ArrayList<AppInfo>();
        if (appList != null && appList.size() > 0) {
            list.addAll(appList);
        }
        return list;
    }

    public static synchronized void setAppList(List<AppInfo> list) {
        appList.clear();
        if (list != null) {
            appList.addAll(list);
        }
    }

    /**
     * A position at or past the size returns null, but a negative position reaches ArrayList.get,
     * which throws.
     */
    public static synchronized AppInfo getAppInfoByPosition(int position) {
        if (appList != null && position < appList.size()) {
            return appList.get(position);
        }
        return null;
    }

    public static synchronized int getAppCount() {
        return appList == null ? 0 : appList.size();
    }

    public static synchronized void removeApp(AppInfo info) {
        if (appList != null) {
            appList.remove(info);
        }
    }
}
