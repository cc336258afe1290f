/*
 * Receives result broadcasts from the launcher and turns them into stored state, analytics events
 * and calls into GlobalBroadcastHelper. A backup or restore result cancels the helper's pending
 * timeout and records the outcome through SyncSwitcherManager. It then logs an end event timed
 * from the helper's start time and reports to the registered listener via desktopCallback.
 * Backup-time broadcasts store the time and forward it; progress broadcasts are turned into a
 * percentage and forwarded.
 */
package com.lenovo.leos.cloud.sync.settings.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

public class DeskBroadcastReceiver extends BroadcastReceiver {
	public static final String TAG = "DeskTopLayout";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts without an action carry nothing to dispatch on, so they are dropped before
		// any logging.
		if (intent == null || intent.getAction() == null) {
			return;
		}
		String intentAction = intent.getAction();
		LogHelper.i(TAG,
				"Global-onReceive intentAction:" + intentAction);
		if (intentAction.equalsIgnoreCase("com.syteza.launcher.BACKUP_RESULT")) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Bundle.getBoolean returns false for a missing key, so a result without a backup
				// flag is handled as a restore, and one without a success flag as a failure.
				final boolean backup = bundle.getBoolean("backup");
				LogUtil.i(TAG, "Global-onReceive backup:" + backup);
				final boolean success = bundle.getBoolean("success");
				// Cancels the timeout runnable first so a later timeout cannot report a second
				// result for this operation.
				GlobalBroadcastHelper.removeCallback();
				String errMsg = null;
				if (backup) {
					if (success) {
						LogUtil.d(TAG, "backup success:");
						SyncSwitcherManager.saveBoolean(
								"last_backup_desktop_result",
								true);
						SyncSwitcherManager.saveLong(
								"LAST_DESKTOP_AUTO_BACKUP_TIME",
								System.currentTimeMillis());
						// The duration argument is the time elapsed since GlobalBroadcastHelper
						// recorded the start, in milliseconds; the result flag is "1" here and "0"
						// in the failure branch.
						V5TraceEx.INSTANCE
								.performanceEvent(
										GlobalBroadcastHelper.mLastBackupSource,
										"End_Back",
										null,
										"layout",
										null,
										"1",
										null,
										null,
										String.valueOf(System
												.currentTimeMillis()
												- GlobalBroadcastHelper
														.getStartTime()), null,
										null, null,
										GlobalBroadcastHelper.mLastBackupIsRetry ? "1"
												: "0");

					} else {
						SyncSwitcherManager.saveBoolean(
								"last_backup_desktop_result",
								false);
						// errMsg is only read on failure; on success it stays null and
						// desktopCallback replaces it with "empty".
						errMsg = bundle.getString("errMsg");
						LogUtil.e(TAG, "backup failed:" + errMsg);
						V5TraceEx.INSTANCE
								.performanceEvent(
										GlobalBroadcastHelper.mLastBackupSource,
										"End_Back",
										null,
										"layout",
										null,
										"0",
										null,
										null,
										String.valueOf(System
												.currentTimeMillis()
												- GlobalBroadcastHelper
														.getStartTime()), null,
										null, null,
										GlobalBroadcastHelper.mLastBackupIsRetry ? "1"
												: "0");
					}
					GlobalBroadcastHelper.desktopCallback("backup", success,
							errMsg);
				} else {
					if (success) {
						LogUtil.d(TAG, "restore success:");
						V5TraceEx.INSTANCE
								.performanceEvent(
										"Zlayout",
										"End_recover",
										null,
										"layout",
										null,
										"1",
										null,
										null,
										String.valueOf(System
												.currentTimeMillis()
												- GlobalBroadcastHelper
														.getStartTime()));
					} else {
						errMsg = bundle.getString("errMsg");
						LogUtil.e(TAG, "restore failed:" + errMsg);
						V5TraceEx.INSTANCE
								.performanceEvent(
										"Zlayout",
										"End_recover",
										null,
										"layout",
										null,
										"0",
										null,
										null,
										String.valueOf(System
												.currentTimeMillis()
												- GlobalBroadcastHelper
														.getStartTime()));
					}
					GlobalBroadcastHelper.desktopCallback("restore", success,errMsg);
				}
				// These last-operation records are written for backups and restores alike, after
				// the listener has been called.
				SyncSwitcherManager.saveBoolean(
						"last_desktop_operate_is_backup",
						backup);
				SyncSwitcherManager.saveBoolean(
						"last_desktop_operate_result",
						success);
				SyncSwitcherManager.saveLong(
						"last_desktop_operate_time",
						System.currentTimeMillis());
			}

		} else if (intentAction.equalsIgnoreCase("com.syteza.launcher.RETURN_TIME")) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String backup_time = bundle.getString("backup_time");
				LogUtil.i(TAG, "Global-get backup_time success:" + backup_time);
				SyncSwitcherManager.saveLong(
						"last_backup_desktop_time",
						TextUtils.isEmpty(backup_time) ? 0 : Long
								.valueOf(backup_time));
				GlobalBroadcastHelper.desktopCallback("gettime",true,backup_time);
			}else{
				// A broadcast without extras is reported as a failure, and the empty message
				// reaches the listener as "empty".
				GlobalBroadcastHelper.desktopCallback("gettime",false,"");
			}
		} else if (intentAction
				.equalsIgnoreCase("com.syteza.launcher.RETURN_PROGRESS")) {
			Bundle bundle = intent.getExtras();
			
			LogHelper.i(TAG, "Global-get backup_progress bundle : " + bundle);
			if (bundle != null) {
				long progress = bundle.getLong("progress");
				long total_size = bundle.getLong("total_size");
				// The size check avoids dividing by zero, and multiplying before dividing keeps
				// integer precision: 30 of 120 gives 3000 / 120 = 25. A zero or negative size
				// sends no progress at all.
				if (total_size > 0) {
					long calculate_progress = progress * 100/ total_size;
					GlobalBroadcastHelper.desktopCallback("backup_progress", true,String.valueOf(calculate_progress));
				}
			}
		}

	}

}
