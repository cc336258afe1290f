/*
 * Starts the restore and sync jobs that run after setup. startRestoreTasks runs contact, SMS, call
 * log, calendar and Wi-Fi in turn, and each step acts only when its own auto-sync switch is on.
 * Contacts, SMS and call log go through TaskHoldersManager with task ids 11, 1 and 2. Each of
 * these is skipped if that task is already running. Calendar and Wi-Fi call the cloud sync API
 * directly. A step that passes its checks raises the background task count and records a START
 * tracking event, with a resolver built from the matching FINISH id. enableZuiSyncSwitcher turns
 * on several auto-sync switches, global auto backup, background location and photo backup.
 */
package com.lenovo.leos.cloud.sync.boot.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.photo.util.PhotoAutoBackupUtils;
import com.lenovo.leos.cloud.sync.settings.util.GlobalBroadcastHelper;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

/**
 * 客户端开机引导启动同步任务的入口
 */
public class BootWizardTask {
	
	private static String TAG = "BootWizardTask";

	/**
	 * The steps run in this fixed order. Each returns early on its own, so a disabled switch in
	 * one does not stop the rest.
	 */
	public static void startRestoreTasks() {
		restoreContact();
		restoreSMS();
		restoreCalllog();
		restoreCanlender();
		restoreWifi();
	}

	public static void restoreContact() {
		 if (!SyncSwitcherManager.readBoolean("CONTACT_IS_AUTO_SYNC", false)) {//每个tab项单独自动同步开关
	            return;
	     }
		 LogUtil.d(TAG,"开机引导开始恢复联系人...");
		// A restore already in progress for id 11 is left alone rather than started a second time.
		if (TaskHoldersManager.isTaskRunning(11)) {
			return;
		}
		ApplicationUtil.increaseBackgroundTask();
		trackEvent("V1_CONTACT_BOOT_WIZARD_START");
		// The second argument is null. The resolver carries the FINISH action id that pairs with
		// the START event just sent.
		TaskHoldersManager.startAutoRestore(11, null, TrackResolverUtil.buildResolver("V1_CONTACT_BOOT_WIZARD_FINISH"));
	}

	/**
	 * Sends the action id with value 0. The calendar and Wi-Fi failure paths send their START id
	 * with 15 instead.
	 */
	private static void trackEvent(String actionId) {
		LcpConfigHub.init().getTrackService()
				.trackClickEvent(actionId, 0);
	}

	public static void restoreSMS() {
		if (!SyncSwitcherManager.readBoolean("SMS_IS_AUTO_SYNC", false)) {//每个tab项单独自动同步开关
            return;
		}
		LogUtil.d(TAG,"开机引导开始恢复短信...");
		if (TaskHoldersManager.isTaskRunning(1)) {
			return;
		}
		ApplicationUtil.increaseBackgroundTask();
		trackEvent("V1_SMS_BOOT_WIZARD_START");
		TaskHoldersManager.startAutoRestore(1, null, TrackResolverUtil.buildResolver("V1_SMS_BOOT_WIZARD_FINISH"));
	}

	public static void restoreCalllog() {
		if (!SyncSwitcherManager.readBoolean("CALLLOG_IS_AUTO_SYNC", false)) {//每个tab项单独自动同步开关
            return;
		}
		LogUtil.d(TAG,"开机引导开始恢复通话记录...");
		if (TaskHoldersManager.isTaskRunning(2)) {
			return;
		}
		ApplicationUtil.increaseBackgroundTask();
		trackEvent("V1_CALLLOG_BOOT_WIZARD_START");
		TaskHoldersManager.startAutoRestore(2, null, TrackResolverUtil.buildResolver("V1_CALLLOG_BOOT_WIZARD_FINISH"));
	}

	public static void restoreCanlender() {
		if (!SyncSwitcherManager.readBoolean("CALENDAR_IS_AUTO_SYNC", false)) {//每个tab项单独自动同步开关
            return;
		}
		LogUtil.d(TAG,"开机引导开始恢复日历...");
		if (TaskHoldersManager.isTaskRunning(8)) {
			return;
		}
		ApplicationUtil.increaseBackgroundTask();
		try {
			LCPSyncAPI syncApi = LCPSyncAPICloudImpl.getInstance();
			// The resolver is registered before restore is called, so it is in place for this run.
			syncApi.setProblemResolver(TaskID.RestoreTaskID.CALENDAR, TrackResolverUtil.buildResolver("V1_CALENDAR_BOOT_WIZARD_FINISH"));
			syncApi.restore(TaskID.RestoreTaskID.CALENDAR);

			// The START event is sent only after restore returns without throwing. If restore
			// throws, the catch sends the same id with 15.
			trackEvent("V1_CALENDAR_BOOT_WIZARD_START");
		} catch (Exception e) {
			e.printStackTrace();
			LcpConfigHub.init().getTrackService()
					.trackClickEvent("V1_CALENDAR_BOOT_WIZARD_START", 15);
		}
	}
	
	public static void restoreWifi(){
		if (!SyncSwitcherManager.readBoolean("WIFI_IS_AUTO_SYNC", false)) {//每个tab项单独自动同步开关
            return;
		}
		LogUtil.d(TAG,"开机引导开始恢复Wifi...");
		// Unlike the other steps, Wi-Fi has no running-task check. The count is also raised even
		// when getInstance returns null and nothing starts.
		ApplicationUtil.increaseBackgroundTask();
		try {
			LCPSyncAPICloudImpl syncApi = LCPSyncAPICloudImpl.getInstance();
            if(syncApi!=null){
                syncApi.setProblemResolver(TaskID.SyncTaskID.WIFICONF, TrackResolverUtil.buildResolver("V1_WIFICONF_BOOT_WIZARD_FINISH"));
                // Wi-Fi settings go through sync with a SyncTaskID rather than through restore,
                // and the START event follows only if sync does not throw.
                syncApi.sync(TaskID.SyncTaskID.WIFICONF);
                LcpConfigHub.init().getTrackService().trackClickEvent("V1_WIFICONF_BOOT_WIZARD_START", 0);
            }
		} catch (Exception e) {
			LcpConfigHub.init().getTrackService()
					.trackClickEvent("V1_WIFICONF_BOOT_WIZARD_START", 15);
			LogUtil.d(TAG,"wificonf同步任务");
		}
	}
	
	
	/**开机引导过后开启ZUI部分的同步开关和备份开关
	 * */
	public static void enableZuiSyncSwitcher(Context context){
		/*
		 * 开启联系人，通话记录，短信，应用数据，桌面的自动同步开关
		 * */
		SyncSwitcherManager.saveBoolean("CONTACT_IS_AUTO_SYNC", true);
		// Calendar and Wi-Fi switches are not among these, so this call alone does not make
		// restoreCanlender or restoreWifi run.
		SyncSwitcherManager.saveBoolean("SMS_IS_AUTO_SYNC", true);
		SyncSwitcherManager.saveBoolean("CALLLOG_IS_AUTO_SYNC", true);
		SyncSwitcherManager.saveBoolean("APP_IS_AUTO_SYNC", true);
		SyncSwitcherManager.saveBoolean("DESKTOP_IS_AUTO_SYNC", true);
		
		/*
		 * 开启自动备份总开关
		 * */
		GlobalBroadcastHelper.setAutoBackup(context , true);
		
		/*
		 * 定位的后台开关
		 * */
		SettingTools.saveBoolean("lbs_bgenabled", true);
		
		/*
		 * 照片自动备份的开关
		 * */
		PhotoAutoBackupUtils.setBackupTotalFlag(true);
	}
	
}
