/*
 * Reacts to a broadcast by checking, on a new thread, whether a user is logged in. On logout it
 * resets two stored ints, clears the task cache and the private calendar database, then tells
 * registered observers; on login it only tells them. LsfUserStatusObserver is a lazily created
 * singleton whose add, remove and notify methods all lock on that instance. Observers are
 * therefore called on the background thread with the lock held.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 监听lenovo账号登陆状态
 */
public final class LenovoUserStatusReceiver extends BroadcastReceiver {
	private static final String TAG = "LenovoUserStatusReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			LogUtil.d(TAG, "sdk onReceive : " + intent.getAction());
			// Any non-null intent triggers a check, because the action itself is only logged.
			onUserStatusChanged(context);
		}
	}

	private void onUserStatusChanged(final Context context) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!LsfWrapper.isUserLogin()) {
						LogUtil.d(TAG, "sdk 检测到帐号登出");

						try {
							SettingTools.saveInt("version", 0);
							SettingTools.saveInt("preference_name_vip_level", 0);
							TaskCache.clear();
							PrivateDBHelper.clearData();
							LogUtil.d(TAG, "sdk 已清空日程私有数据");
						} catch (Exception e) {
							// A cleanup failure is logged, and observers are still told of the
							// logout.
							LogUtil.d(TAG, "sdk 清空日程私有数据失败");
						}

						LsfUserStatusObserver.getInstance().notifyObservable(false);
					} else {
						LogUtil.d(TAG, "sdk 检测到帐号登录");
						LsfUserStatusObserver.getInstance().notifyObservable(true);
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}).start();
	}

	public static interface LsfUserStatusObservable {
		void onLsfLogin();

		void onLsfLogout();
	}

	public static class LsfUserStatusObserver {
		private static LsfUserStatusObserver selfInstance;
		private List<LsfUserStatusObservable> observables = Collections
				.synchronizedList(new ArrayList<LsfUserStatusObservable>());

		private LsfUserStatusObserver() {

		}

		public static synchronized LsfUserStatusObserver getInstance() {
			if (selfInstance == null) {
				selfInstance = new LsfUserStatusObserver();
			}
			return selfInstance;
		}

		/**
		 * Ignores an observer already in the list, so each one is notified once per event.
		 */
		public void addObservable(LsfUserStatusObservable osb) {
			// selfInstance is set by getInstance, the only way to obtain an instance to call this
			// on.
			synchronized (selfInstance) {
				if (!observables.contains(osb)) {
					observables.add(osb);
				}
			}
		}

		public void removeObservable(LsfUserStatusObservable osb) {
			synchronized (selfInstance) {
				observables.remove(osb);
			}
		}

		public void notifyObservable(boolean isLogin) {
			synchronized (selfInstance) {
				for (LsfUserStatusObservable osb : observables) {
					if (isLogin) {
						osb.onLsfLogin();
					} else {
						osb.onLsfLogout();
					}
				}
			}
		}

	}
}
