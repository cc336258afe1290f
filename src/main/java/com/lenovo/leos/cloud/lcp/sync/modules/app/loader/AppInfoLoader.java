/*
 * Builds lists of installed apps as LocalAppInfo objects and shares a static cache keyed by
 * package name. The cache holds weak references, so its entries can disappear once nothing else
 * holds them. localAppList walks the package manager's installed list, reusing a cached object
 * when the package is already known and building a new one otherwise, and it caches only the
 * non-system apps it returns. localAppInfos and loadLocalApp narrow that list to apps whose size
 * is nonzero. getAppInfoFromCache drops stale entries and reloads through tryToLoad, which returns
 * null when the package cannot be found.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lenovo.leos.cloud.lcp.sync.modules.app.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.app.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.app.model.SelectableAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.app.util.Devices;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Describe: load app info
 */
public final class AppInfoLoader {
    /**
     * Shared by every caller and changed during lookups, hence a ConcurrentHashMap; a key can
     * still map to a reference whose object has already been collected.
     */
    private static Map<String, WeakReference<LocalAppInfo>> apps = new ConcurrentHashMap<String, WeakReference<LocalAppInfo>>();

    /**
     * Only static methods are offered, so construction is blocked.
     */
    private AppInfoLoader() {

    }

    /**
     * load local applications,not include system application!
     *
     * @param context
     * @return collections AppInfo
     */
    public static List<AppInfo> localAppInfos(Context context) {
        List<AppInfo> result = new ArrayList<AppInfo>();
        List<SelectableAppInfo> appList = localAppList(context, false);
        for (SelectableAppInfo appInfo : appList) {
            // Size zero is the same test isMoved uses, so apps whose package file is missing are
            // left out.
            if (appInfo.getSize() != 0)
                result.add(appInfo);
        }
        return result;
    }

    /**
     * load local applications,set switch param then judge load system application or not!
     *
     * @param context
     * @param containSysApp
     * @return collections AppInfo
     */

    public static List<LocalAppInfo> loadLocalApp(Context context, boolean containSysApp) {
        List<LocalAppInfo> result = new ArrayList<LocalAppInfo>();
        List<SelectableAppInfo> appList = localAppList(context, containSysApp);
        for (SelectableAppInfo appInfo : appList) {
            // The cast holds because localAppList only adds objects made by
            // LocalAppInfo.newAppInfo or taken from the cache, all of them LocalAppInfo.
            if (appInfo.getSize() != 0)
                result.add((LocalAppInfo) appInfo);
        }
        return result;
    }

    /**
     * load list<SelectableAppInfo>
     *
     * @param context
     * @param containSysApp
     * @return
     */
    public static List<SelectableAppInfo> localAppList(Context context,
                                                       boolean containSysApp) {
        // Returns null rather than an empty list when the context gives no package manager.
        PackageManager pm = context.getPackageManager();
        if (pm == null)
            return null;

        LocalAppInfo localAppInfo = null;
        List<ApplicationInfo> list = pm.getInstalledApplications(0);
        List<SelectableAppInfo> result = new ArrayList<SelectableAppInfo>();
        for (ApplicationInfo info : list) {
            boolean isSystemApp = Devices.isSystemApp(info);
            // A known package goes through getAppInfoFromCache, which may still reload it if the
            // cached object was collected or reports size zero.
            if (apps.containsKey(info.packageName)) {
                localAppInfo = getAppInfoFromCache(context, info.packageName);
            } else {
                localAppInfo = LocalAppInfo
                        .newAppInfo(context, info);
            }
            // Null can only come from the cache path, when the reload finds no package under that
            // name.
            if (localAppInfo == null)
                continue;

            if (isSystemApp) {
                if (containSysApp) {
                    result.add(localAppInfo);
                }
            } else {
                result.add(localAppInfo);
                String pName = localAppInfo.getPackageName();
                // System apps are never cached by this method, even when containSysApp puts them
                // in the result.
                if (!apps.containsKey(pName)) {
                    addCache(pName, localAppInfo);
                }
            }
        }
        return result;
    }

    private static void addCache(String pName, LocalAppInfo localAppInfo) {
        apps.put(pName, new WeakReference<LocalAppInfo>(localAppInfo));
    }


    /**
     * @param app
     * @return just judge size==0
     */
    public static boolean isMoved(LocalAppInfo app) {
        // LocalAppInfo.getSize returns 0 when no file exists at publicSourceDir, so zero is read
        // as the package having moved.
        return app.getSize() == 0;
    }

    /**
     * @param context
     * @param pName   package name
     * @return LocalAppInfo
     */
    public static LocalAppInfo getAppInfoFromCache(Context context,
                                                   String pName) {
        LocalAppInfo tryToLoad = null;
        if (apps.containsKey(pName)) {
            WeakReference<LocalAppInfo> ref = apps.get(pName);
            if (ref != null) {
                tryToLoad = ref.get();
                // A collected or zero-size entry is removed, and the code falls through to a fresh
                // load.
                if (tryToLoad != null && !isMoved(tryToLoad)) {
                    return tryToLoad;
                } else {
                    apps.remove(pName);
                }
            } else {
                apps.remove(pName);
            }
        }

        // Without a context nothing can be reloaded, so the result is null.
        if (context != null) {
            tryToLoad = tryToLoad(context, pName);
            if (tryToLoad == null) return null;
            addCache(pName, tryToLoad);
            return tryToLoad;
        }
        return null;
    }

    /**
     * Returns null when the package manager is missing or the name is not installed, because
     * NameNotFoundException is caught and ignored.
     */
    public static LocalAppInfo tryToLoad(Context context, String packageName) {
        LocalAppInfo tryToLoad = null;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) return null;
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName,
                    0);
            tryToLoad = LocalAppInfo.newAppInfo(context, applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return tryToLoad;
    }

}
