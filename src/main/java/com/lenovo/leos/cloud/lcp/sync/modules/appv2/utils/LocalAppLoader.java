/*
 * Lists the local apps installed or updated since the last recorded task time and caches that list
 * in a static field. getLocalNewApps builds the list on its first call, marks each kept app
 * LOCAL_NEW_APP and sorts it. Later calls return that same list instance until
 * clearLocalNewAppsCache sets the field back to null. Both methods lock on the class object.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class LocalAppLoader {

	private LocalAppLoader() {
	}

	/**
	 * Cached result of getLocalNewApps; null means the list has not been built yet or has been
	 * cleared.
	 */
	private static List<AppInfo> localNewApps;

	/***
	 * 获取上次任务之后新安装或更新的应用（结果会被缓存）
	 */
	public static List<AppInfo> getLocalNewApps() {
		synchronized (LocalAppLoader.class) {
			if (localNewApps != null) {
				return localNewApps;
			}
			LogUtil.i("localNewAppInfos start:" + System.currentTimeMillis());

			localNewApps = new ArrayList<AppInfo>();
			List<AppInfo> localAppList = getLocalAppList();

			// The stored time is compared against millisecond timestamps. A value of 0, meaning
			// nothing is stored, makes every local app count as new.
			long lastTaskTime = SettingTools.readLong(APP_LAST_TASK_TIME, 0);
			LogUtil.devDebug("AppInfoLoader", "APP_LAST_TASK_TIME:" + lastTaskTime);
			if (lastTaskTime == 0) {
				for (AppInfo each : localAppList) {
					each.setAppStatus(AppStatus.LOCAL_NEW_APP);
					localNewApps.add(each);
				}
			} else {
				/* 获取最近安装或更新应用 */

				for (AppInfo each : localAppList) {
					// Below API 9 PackageInfo has no lastUpdateTime, so the modification time of
					// the apk at publicSourceDir is used instead.
					if (Build.VERSION.SDK_INT < 9) {
						/* android2.2及之前获取lastUpateTime的方式 */
						ApplicationInfo abi = each.getAppInfo();
						String resPath = abi.publicSourceDir;
						File file = new File(resPath);
						if (file.lastModified() > lastTaskTime) {
							each.setAppStatus(AppStatus.LOCAL_NEW_APP);
							localNewApps.add(each);
						}
						continue;
					} else {/* android2.2 之后获取lastUpateTime的方式 */
						// The cast requires each entry from localAppList to be a LocalAppInfo.
						// lastUpdateTime is in milliseconds, the same unit as lastTaskTime.
						if (((LocalAppInfo) each).getPackageInfo().lastUpdateTime > lastTaskTime) {
							each.setAppStatus(AppStatus.LOCAL_NEW_APP);
							localNewApps.add(each);
						}
					}
				}
			}
			AppUtil.sort(localNewApps);
			LogUtil.i("localNewAppInfos end:" + System.currentTimeMillis());
		}

		return localNewApps;
	}

	/** 清空本地新安装应用的缓存数据 **/
	public static void clearLocalNewAppsCache() {
		synchronized (LocalAppLoader.class) {
			if (localNewApps != null) {
				localNewApps = null;
			}
		}
	}

	/* 本地应用列表 */
	public static List<AppInfo> getLocalAppList() {

		return LocalAppUtils.localAppList(ContextUtil.getContext(), false);
	}

	/**
	 * Unlike getLocalNewApps, this applies no time filter and no cache: every local app is marked
	 * LOCAL_NEW_APP and added to a fresh list.
	 */
	public static List<AppInfo> getLocalAllAppList() {

		List<AppInfo> list = new ArrayList<AppInfo>();

		for (AppInfo each : LocalAppLoader.getLocalAppList()) {
			each.setAppStatus(AppStatus.LOCAL_NEW_APP);
			list.add(each);
		}
		return list;
	}

	/**
	 * Key under which SettingTools holds the last task time in milliseconds; it is read with a
	 * default of 0.
	 */
	public static final String APP_LAST_TASK_TIME = "APP_LAST_TASK_TIME";

}
