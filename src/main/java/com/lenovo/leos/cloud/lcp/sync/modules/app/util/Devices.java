/*
 * Static helpers that query the package manager about installed apps and broadcast receivers, and
 * convert byte counts to megabytes; each method works only from its arguments and keeps no state.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.math.BigDecimal;
import java.util.List;

/**
 * 获得应用是否安装
 *
 */
public final class Devices {
	private final static String TAG = "Devices";

	public static int iconWidth = 48;
	public static int iconHeight = 48;

	private Devices() {
	}

	public static boolean isAppInstalled(Context context, String packageName,
			String versionCode) {
		// With a null versionCode any installed version counts; otherwise the installed integer
		// version code is compared as text, so 12 matches "12" but not "012". A missing package
		// leaves the result false.
		boolean installed = false;
		try {
			PackageManager pkgManager = context.getPackageManager();
			if (pkgManager != null) {
				PackageInfo packageInfo = pkgManager.getPackageInfo(
						packageName, 0);
				if (packageInfo != null) {
					installed = true;
					if (versionCode != null) {
						// 按照服务器和本地安装版本版本号进行比对
						installed = String.valueOf(packageInfo.versionCode)
								.equals(versionCode);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "APP not installed");
		}
		return installed;
	}

	/**
	 * 判断手机系统是系统自带的应用程序还是用户安装的应用程序
	 *
	 * @param applicationInfo
	 *            手机的包信息
	 * @return true表示系统自带的应用程序，false表示用户安装的应用程序
	 */
	public static boolean isSystemApp(ApplicationInfo applicationInfo) {
		return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	/**
	 * 获取某一个应用在手机里面占用空间数据（单位是MB）
	 *
	 * @param byteSize
	 *            单位字节
	 * @return 单位是MB的应用占用空间
	 *
	 */
	public static double getMBSize(long byteSize) {
		// Dividing by 1048576 always gives a finite decimal, so the unscaled divide cannot throw;
		// the result is rounded half up to two places, e.g. 1572864 bytes gives 1.50 and 1000000
		// bytes (0.95367...) gives 0.95.
		BigDecimal byteBigDecimal = new BigDecimal(byteSize);
		BigDecimal divideNum = new BigDecimal(1024 * 1024);
		BigDecimal size = byteBigDecimal.divide(divideNum);
		size = size.setScale(2, BigDecimal.ROUND_HALF_UP);
		return size.doubleValue();
	}

	/**
	 * 检查系统中是否有接收这个Intent的receiver
	 *
	 * @param context
	 * @param intentName
	 * @return true 有receiver
	 */
	public static boolean isReceiverAvailable(Context context, String intentName) {
		PackageManager pkgManager = context.getPackageManager();
		Intent intent = new Intent(intentName);
		List<ResolveInfo> list = null;
		if (pkgManager != null) {
			list = pkgManager.queryBroadcastReceivers(intent, 1);
		}
		// False when the package manager is missing or no receiver matches the action.
		return list == null || list.size() <= 0 ? false : true;
	}
}
