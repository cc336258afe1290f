/*
 * Drives desktop layout backup and restore in the launcher by broadcasting requests to it and
 * waiting for DeskBroadcastReceiver to deliver the result. A start method records the operation
 * type and start time, sends the request and posts a timeout runnable on the business handler. The
 * receiver cancels that runnable and reports through desktopCallback to the single static
 * listener. All this state is static and shared, so only one operation is tracked at a time. The
 * launcher's auto-backup switch is read and written through its settings content provider, and a
 * system setting holds the restore auto-download flag.
 */
package com.lenovo.leos.cloud.sync.settings.util;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper;
import com.lenovo.leos.cloud.sync.common.util.SettingsConfigUtil;
import com.lenovo.leos.cloud.sync.common.util.TextUtil;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.List;

public class GlobalBroadcastHelper {

	public static final String TAG = "DeskTopLayout Helper";
	/**
	 * Launcher settings provider, reached through ContentResolver.call with the methods getValue
	 * and setValue.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.syteza.launcher.settings.export/export_settings");

	/**
	 * Describe the latest backup start; the receiver and desktopCallback read them when the result
	 * arrives.
	 */
	public static volatile String mLastBackupSource;
	private static volatile boolean mLastBackupIsAuto;
	public static volatile boolean mLastBackupIsRetry;

	private static final String KEY_RESTORE_AUTODOWNLOAD = "restore_autodownload";
	public static final String TIME_OUT = "Time out!";
	public static final String  NO_LAUNCHER_BACKUP = "no_launcher_backup";
	private Context context;
	/**
	 * Timeouts in milliseconds: 60000 for a backup and twice that, 120000, for a restore.
	 */
	private static final int BROADCAST_TIME_OUT = 60000;
	private static final int BROADCAST_TIME_OUT_RESTORE = 2 * BROADCAST_TIME_OUT;
	/**
	 * Set by each start method and read by the timeout runnable to pick the result it reports.
	 */
	private static volatile int mType = 0; // 0 backup 1 restore
	/**
	 * The only listener; each register call or start-with-listener call replaces the previous one.
	 */
	private static volatile IDesktopCallBack deskCallBack;
	private static volatile long mStartTime;

	/**
	 * Runs when no result cancelled it in time: a backup is stored as failed, both types report
	 * TIME_OUT, and then the listener is dropped so a late launcher result reaches nobody.
	 */
	private static Runnable runnable = new Runnable() {

		@Override
		public void run() {
			LogUtil.d(TAG, "backup time out mType : " + mType);
			if (mType == 0) {
				SyncSwitcherManager.saveBoolean(
						"last_backup_desktop_result", false);
				desktopCallback("backup", false, TIME_OUT);
			} else if (mType == 1) {
				desktopCallback("restore", false, TIME_OUT);
			}
			deskCallBack = null;
		}
	};

	public GlobalBroadcastHelper(Context context) {
		this.context = context;
	}

	public interface IDesktopCallBack {
		public void onBackUpFinish(boolean success, String msg, boolean isAuto);

		public void onRestoreFinish(boolean success, String msg, boolean isAuto);

		public void onGetBackUpTimeFinish(boolean success, String time);

		public void onBackUpProgress(boolean success, String percent, boolean isAuto);
	}
	
	public static class SimpleDesktopCallBack implements IDesktopCallBack {

		@Override
		public void onBackUpFinish(boolean success, String msg, boolean isAuto) {
		}

		@Override
		public void onRestoreFinish(boolean success, String msg, boolean isAuto) {
		}

		@Override
		public void onGetBackUpTimeFinish(boolean success, String time) {
		}

		@Override
		public void onBackUpProgress(boolean success, String percent, boolean isAuto) {
		}
		
	}

	/**
	 * Clears the listener only if it is still the given one, so a caller leaving does not remove a
	 * listener that another caller set.
	 */
	public static void removeCallBackIfNeed(IDesktopCallBack callBack) {
		if (callBack == deskCallBack) {
			deskCallBack = null;
		}
	}

	/**
	 * Backup with no retry flag and the default source "Zlayout".
	 */
	public static void startDesktopBackUp(Context context, boolean isAuto) {
		startDesktopBackUp(context, isAuto, false, "Zlayout");
	}

	/**
	 * The parameters shadow the static fields, so the assignments name the class explicitly;
	 * without that they would write to the parameters.
	 */
	public static void startDesktopBackUp(Context context, boolean isAuto,
			boolean mLastBackupIsRetry, String mLastBackupSource) {
		GlobalBroadcastHelper.mLastBackupIsAuto = isAuto;
		GlobalBroadcastHelper.mLastBackupIsRetry = mLastBackupIsRetry;
		GlobalBroadcastHelper.mLastBackupSource = mLastBackupSource;
		mType = 0;
		LogUtil.d(TAG, "startDesktopBackUp isAuto : " + isAuto);
		Intent intent = new Intent();
		intent.setPackage("com.syteza.launcher");
		intent.setAction("com.lenovo.leos.cloud.sync.launcher.backup");
		sendIndividualBroadcast(context, intent,
				"com.lenovo.leos.cloud.sync.permission.COMMON_SERVICE_MANAGER");
		// Each start posts another timeout; removeCallback removes every pending post of this
		// runnable.
		HandlerHelper.getBusinessHandler().postDelayed(runnable,
				BROADCAST_TIME_OUT);
		// The start time is taken after the broadcast; the receiver subtracts it to get the
		// duration.
		mStartTime = System.currentTimeMillis();

		V5TraceEx.INSTANCE
				.performanceEvent(
						mLastBackupSource,
						"Start_Back",
						null,
						"layout",
						isAuto ? "0" : "1",
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						GlobalBroadcastHelper.mLastBackupIsRetry ? "1" : "0");
	}

	public static void registerListener(IDesktopCallBack listener) {
		deskCallBack = listener;
	}

	public static void startDesktopBackUp(Context context, IDesktopCallBack listener) {
        deskCallBack = listener;
		startDesktopBackUp(context, false);
	}

	/**
	 * Restore reuses the same listener and timeout runnable with the longer limit. It does not
	 * update the auto, retry or source fields, so its results report the last backup's auto flag.
	 */
	public static void startDesktopRestore(Context context) {
		LogUtil.d(TAG, "startDesktopRestore");
		mType = 1;
		Intent intent = new Intent();
		intent.setPackage("com.syteza.launcher");
		intent.setAction("com.lenovo.leos.cloud.sync.launcher.restore");
		sendIndividualBroadcast(context, intent,
				"com.lenovo.leos.cloud.sync.permission.COMMON_SERVICE_MANAGER");
		HandlerHelper.getBusinessHandler().postDelayed(runnable,
				BROADCAST_TIME_OUT_RESTORE);
		mStartTime = System.currentTimeMillis();

		V5TraceEx.INSTANCE.performanceEvent("Zlayout",
				"Start_recover", null, "layout");
	}

	public static void startDesktopRestore(Context context, IDesktopCallBack listener) {
        deskCallBack = listener;
		startDesktopRestore(context);
	}

	/**
	 * Sends one explicit copy of the intent to each receiver the package manager resolves, each
	 * with its component set; with no matching receivers nothing is sent. A blank permission sends
	 * without requiring one.
	 */
	private static void sendIndividualBroadcast(Context context, Intent intent,
			final String permission) {
		List<ResolveInfo> receivers = context.getPackageManager()
				.queryBroadcastReceivers(intent, 0);

		for (ResolveInfo info : receivers) {
			Intent explicitIntent = new Intent(intent);
			ComponentName cn = new ComponentName(
					info.activityInfo.applicationInfo.packageName,
					info.activityInfo.name);
			LogHelper
					.d(TAG, "sendIndividualBroadcast-permission=" + permission
					+ ",cn=" + cn);
			explicitIntent.setComponent(cn);
			if (TextUtil.isNullOrEmptyWithTrim(permission)) {
				context.sendBroadcast(explicitIntent);
			} else {
				context.sendBroadcast(explicitIntent, permission);
			}
		}

	}
	
	/**
	 * @param context
	 * @return true if the launcher auto backup is on
	 */
	public static boolean isAutoBackup(Context context) {
		// Asks the provider for launcher_auto_backup. A null result, an empty value or any
		// exception, such as a non-numeric value, yields false, and any number above zero yields
		// true; for example "1" is on and "0" is off.
		boolean isBackup = false;
		ContentResolver cr = context.getContentResolver();
		Bundle bundle = new Bundle();
		bundle.putString("name", "launcher_auto_backup");
		try {
			Bundle out = cr.call(CONTENT_URI, "getValue", null, bundle);
			if (out == null) {
				return isBackup;
			}
			String value = out.getString("value");
			if (TextUtils.isEmpty(value)) {
				return isBackup;
			}
			if (Integer.parseInt(value) > 0) {
				LogHelper.d(TAG, "AutoBackup true");
				isBackup = true;
			} else {
				LogHelper.d(TAG, "AutoBackup false");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isBackup;
	}

	/**
	 * Writes the switch and then starts the settings backup via SettingsConfigUtil.
	 */
	public static void setAutoBackup(Context context, boolean on) {
		String value;
		value = on ? "1" : "0";
		setAutoBackup(context, value);
		SettingsConfigUtil.INSTANCE.asyncBackSettings(context);
	}

	/**
	 * Writes the switch only, without the settings backup that the two-argument form starts.
	 */
	public static void setAutoBackup(Context context, boolean on, boolean getUrl) {
		setAutoBackup(context, on ? "1" : "0");
	}
	
	private static void setAutoBackup(Context context, String value) {
		ContentResolver cr = context.getContentResolver();
		Bundle bundle = new Bundle();
		bundle.putString("name", "launcher_auto_backup");
		bundle.putString("value", value);
		LogHelper.d(TAG, "value:" + value);
		try {
			// Provider failures are printed and ignored, so a caller cannot tell whether the write
			// took effect.
			cr.call(CONTENT_URI, "setValue", null, bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	

	/**
	 * Unlike the start methods, this sends one permission-guarded broadcast limited to the
	 * launcher package and posts no timeout, so the listener hears back only if the launcher
	 * answers with RETURN_TIME.
	 */
	public static void queryDesktopLastBackUpTime(Context context,
			IDesktopCallBack listener) {
		LogHelper.d(TAG, "Global-getDesktopLastBackUpTime");
		deskCallBack = listener;
		Intent intent = new Intent();
		intent.setPackage("com.syteza.launcher");
		intent.setAction("com.lenovo.leos.cloud.sync.launcher.get_time");
		context.sendBroadcast(intent,
				"com.lenovo.leos.cloud.sync.permission.COMMON_SERVICE_MANAGER");

	}

	public static void removeCallback() {
		HandlerHelper.getBusinessHandler().removeCallbacks(runnable);
	}

	public static long getStartTime() {
		return mStartTime;
	}

	/**
	 * Synchronized so results from the receiver and from the timeout runnable reach the listener
	 * one at a time. An empty message is replaced by "empty", types are matched ignoring case, and
	 * an unknown type or a missing listener drops the result.
	 */
	public synchronized static void desktopCallback(String type, boolean ret,
			String msg) {
		if (TextUtils.isEmpty(msg)) {
			msg = "empty";
		}
		LogUtil.d(TAG, " desktopCallback : " + deskCallBack +" type : " + type +" ret : "+ret+" msg : "+msg);
		if (deskCallBack != null) {
			if (type.equalsIgnoreCase("backup")) {
				deskCallBack.onBackUpFinish(ret, msg, mLastBackupIsAuto);
			} else if (type.equalsIgnoreCase("restore")) {
				deskCallBack.onRestoreFinish(ret, msg, mLastBackupIsAuto);
			} else if (type.equalsIgnoreCase("gettime")) {
				deskCallBack.onGetBackUpTimeFinish(ret, msg);
			}else if(type.equalsIgnoreCase("backup_progress")){
				deskCallBack.onBackUpProgress(ret, msg, mLastBackupIsAuto);
			}
		}
	}

	/**
	 * 
	 * @param context
	 * @return default true
	 */
	public static boolean getIsRestoreAutoDownload(Context context) {
		String value = Settings.System.getString(context.getContentResolver(),
				KEY_RESTORE_AUTODOWNLOAD);
		LogHelper.d(TAG, " getIsRestoreAutoDownload ： " + value);
		// A missing or empty setting counts as on; otherwise only the exact string "true" is on.
		return TextUtils.isEmpty(value) || value.equals("true");
	}

	public static void putRestoreAutoDownload(Context context, boolean on) {
		try {
			// Any failure writing the system setting is printed and swallowed, leaving the stored
			// flag as it was.
			Settings.System.putString(context.getContentResolver(),
					KEY_RESTORE_AUTODOWNLOAD, on ? "true" : "false");
			LogHelper.d(TAG, " putRestoreAutoDownload ： " + Settings.System.getString(context.getContentResolver(),
					KEY_RESTORE_AUTODOWNLOAD));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static void notifyBackupStatus(final Context context,int status,int progress){
		// Only progress values of zero or below, and exactly 100, are logged.
		if (progress <= 0 || progress == 100) {
			LogUtil.d(TAG, " notifyBackupStatus status : " + status
					+ " progress : " + progress);
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lenovo.leos.cloud.sync.BACKUP.STATUS.ACTION");
		broadcastIntent.putExtra("status", status);

		// A negative progress leaves the extra out, which is how the two-argument overload sends
		// the status alone.
		if (progress >= 0) {
			broadcastIntent.putExtra("progress", progress);
		}
		// A null context falls back to ContextUtil.getContext().
		sendIndividualBroadcast(context == null ? ContextUtil.getContext() : context, broadcastIntent,
				"com.lenovo.leos.cloud.sync.OPTION_QUERY");
	}

	public static void notifyBackupStatus(final Context context,int status){
		notifyBackupStatus(context, status, -1);
	}
}
