/*
 * Reacts to a broadcast, logged as an unlock, by running a chain of guard checks and starting the
 * calendar auto-sync task through its shared instance only if every check passes. The checks run
 * in this order: the global switch flag, API level 14 or higher, a 60-second throttle kept in
 * settings, user login, the absence of every listed sync app, and a non-null ActivityManager. The
 * throttle is the only step that writes state.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.auto;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.PhotoSettingManager;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

public class SignalChangedReceiver extends BroadcastReceiver {

	private static final String TAG = "CalendarAutoSyncTask";
	private static final String LAST_CHECK_TIME = "LAST_SCREEM_OFF_TIME";
	/**
	 * The throttle window in milliseconds: 60 * 1000 = 60000.
	 */
	private static final int SCREEM_OFF_INTERVAL = 60 * 1000;
	private Context context = null;

	public void onReceive(Context context, Intent intent) {
		// Kept so checkLeSyncAppInstalled can query installed packages with the context of this
		// broadcast.
		this.context = context;
		LogUtil.d(TAG, "sdk:检测到用户解锁操作");
		
		if (!CalendarAutoSyncController.IsAutoSyncSwitchOn) {
			LogUtil.d(TAG, "sdk:日历自动同步开关没有打开，退出自动同步");
			return;
		}

		if (Build.VERSION.SDK_INT < 14) {
			LogUtil.d(TAG, "sdk:系统不支持同步日历，退出自动同步");
			return;
		}

		// The throttle runs before the login and app checks, so an accepted event stores its time
		// even when a later check then aborts the sync.
		if (!checkCondition(intent)) {
			return;
		}

		if (!LsfWrapper.isUserLogin()) {
			LogUtil.d(TAG, "sdk:用户没有登录，退出自动同步");
			return;
		}

		if (checkLeSyncAppInstalled()) {
			LogUtil.d(TAG, "sdk:检测到有乐同步，退出自动同步");
			return;
		}

		ActivityManager am = (ActivityManager) this.context
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			LogUtil.d(TAG, "sdk:未知异常情况下获取的activityManager为null，退出自动同步");
			return;
		}

		CalendarAutoSyncTask.getIntance().execute();
	}

	/**
	 * Returns true and stores now once at least 60000 ms have passed since the stored time. For
	 * example, stored 1000 and now 50000 gives 49000, which returns false and leaves the stored
	 * time unchanged. A missing value reads as 0, so the first call passes.
	 */
	private boolean checkCondition(Intent intent) {
		// String literals are interned, so every block in the process that synchronizes on this
		// same literal shares this lock.
		synchronized ("CalendarAutoSyncTask") {// 并发控制，避免同一时间有多次解锁事件，导致多重同步
			long lastScreemOffTime = 0;
			long now = System.currentTimeMillis();
			long intervalTmp = now
					- SettingTools.readLong(LAST_CHECK_TIME, 0);

			// Storing now here makes the next check measure from the adjusted clock rather than
			// from the future timestamp.
			if (intervalTmp < 0) {// 当前时间小于上次时间，可能是系统时间修改所致，放弃本次自动备份（减少自检次数）
				LogUtil.d(TAG, "当前时间小于上次检查时间，说明系统时间有修改，退出检查");
				lastScreemOffTime = now;
				SettingTools.saveLong(LAST_CHECK_TIME, lastScreemOffTime);
				return false;
			} else if (intervalTmp < SCREEM_OFF_INTERVAL) {// 根据时间间隔，过滤频繁的解锁信号
				LogUtil.d(TAG, "2次解锁屏幕(通知)时间间隔小于60S，退出自动备份");
				return false;
			}

			lastScreemOffTime = now;
			SettingTools.saveLong(LAST_CHECK_TIME, lastScreemOffTime);
			return true;
		}
	}

	/**
	 * Returns true at the first listed package reported as installed, and false if none is,
	 * including when the list is empty.
	 */
	private boolean checkLeSyncAppInstalled() {
		for (String packageName : PhotoSettingManager.LENOVO_SYNC_PACKAGE_NAME) {
			if (PhotoSettingManager.isAppInstalled(this.context, packageName,
					null)) {
				return true;
			}
		}
		return false;
	}
}
