/*
 * Reacts to account-status broadcasts when background network use is allowed: it schedules the
 * sync job, then checks on a new thread whether the user is logged in. On logout it notifies
 * registered listeners, cancels running tasks, wipes per-account settings, caches and databases,
 * and clears notifications. On login it notifies listeners, refreshes disk records, may restore
 * settings, and may record a full-account flag. Either way, it then blanks the UI's remote counts
 * if the UI is in the foreground. The nested singleton keeps the listener list that receives these
 * login and logout calls.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.PhotoSettingManager;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogIncrementalBackupManage;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.BreakpointFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactRuntimeCacheHolder;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.ImagePrivateDBDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup.SmsIncrementalBackupManage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsStateDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.wifi.Misc;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.UIv5.ThirdLoginHelper;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil;
import com.lenovo.leos.cloud.sync.common.util.SettingsConfigUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.disk.persist.DiskDownloadItemDBUtil;
import com.lenovo.leos.cloud.sync.disk.persist.DiskUploadItemDBUtil;
import com.lenovo.leos.cloud.sync.disk.task.DiskSyncDataChooser;
import com.lenovo.leos.cloud.sync.disk.util.DiskReaperUtil;
import com.lenovo.leos.cloud.sync.photo.util.PhotoAutoBackupUtils;
import com.lenovo.leos.cloud.sync.photo.util.checksum.AutoImageChecksumFactory;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.syteza.cloudservice.sync.JobSyncService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 乐云数据同步信号接收器
 * 
 **/
public final class LenovoUserStatusReceiver extends BroadcastReceiver {

	private static final String TAG = "LenovoUserStatusReceiver";

	@Override
	public void onReceive(final Context context, Intent intent) {
		// When background network use is not allowed, the broadcast is dropped entirely, and no
		// job is scheduled.
		if(!BackgroundDataTools.canConnectInternet()){
            LogUtil.d("butnet", "LenovoUserStatusReceiver BackgroundDataTools.isEnable false");
            return;
        }
		if (intent != null) {
			LogUtil.d(TAG, "onReceive : " + intent.getAction());
			onUserStatusChanged(context);
		}
	}

	private void onUserStatusChanged(final Context context) {
		// Increased before the worker thread starts and decreased in that thread's finally block,
		// so the counter covers the whole time the work is pending.
		ApplicationUtil.increaseBackgroundTask();
		
		// Scheduled on the receiver's thread before the login check, so it happens for both login
		// and logout.
		JobSyncService.Companion.scheduleWork(context);
		
		ThreadUtil.runOnNewThread(new Runnable() {
			
			@Override
			public void run() {
				try{
					
					// 当前用户是否登陆
					LogUtil.d(TAG, "onUserStatusChanged LsfWrapper.isUserLogin:"+ LsfWrapper.isUserLogin());
					// Login state is read again after a 100 ms pause, and the branch below uses
					// this second read, not the value that was logged.
					Utility.sleepForMilliseconds(100);
					if (!LsfWrapper.isUserLogin()) {
						LogUtil.i(TAG, "user logout");
						// 通知乐云账号退出
						LsfUserStatusObserver.getInstance().notifyObservable(false);
						// 关闭开关，停止备份，还原时读取设备上的设置信息
						cancelRunningTask();

                        // `cancelRunningTask` only starts its waiting thread and then returns, so
                        // this reset can run while tasks are still stopping.
                        checkAndResetSettingParams(context);
						
						ThirdLoginHelper.clearWeiXinUserInfo();

						NotificationUtil.cancelAllNotification(context);
					} else {
						LsfUserStatusObserver.getInstance().notifyObservable(true);
						LogUtil.i(TAG, "user login");

						// 从新获取磁盘数据的记录
						DiskReaperUtil.reaperIfAccountExitsAsync();
						
						// Settings are restored only when the stored flag is true and
						// `isNeedConfirm()` is false.
						boolean isRestore = SettingTools.readBoolean("system_paramter_get", false);
						if(!BackgroundDataTools.isNeedConfirm()  && isRestore){
							SettingsConfigUtil.INSTANCE.asyncRestoreSettings(context);
						}
						// The full-account flag is only ever set here on login;
						// `checkAndResetSettingParams` removes it on logout.
						if(!LsfWrapper.isHalfAccount(context))
						{
							SettingTools.saveBoolean("V54_IS_ALL_COUNT", true);
						}
					}
					// 根据当前状态刷新设备上数据状态
					reloadUIDataNumber(context);
				}catch (Exception e) {
					// Any exception is logged and ends the work early, but the finally block still
					// decreases the background-task counter.
					LogUtil.e(e);
				}finally {
					ApplicationUtil.decreaseBackgroundTask(context);
				}
			}
			
			private void cancelRunningTask() {	
				TaskHoldersManager.cancelAllTask();
				ThreadUtil.runOnNewThread(new Runnable() {
					@Override
					public void run() {
						//关闭最多等待10次，每次1秒
						int tryCount = 0;
						// Thanks to short-circuit evaluation, `tryCount` only grows while tasks
						// are running, so the loop sleeps at most 10 times of one second each. For
						// example, if tasks stop after about 3 s, the fourth check ends the loop
						// without a further increment.
						while(TaskHoldersManager.isTaskRunning(true)&&tryCount++<10){
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								// An interrupt is only printed, and the wait loop goes on.
								e.printStackTrace();
							}
						}

						// Runs after the wait whether the tasks stopped or the 10 tries ran out.
						TaskHoldersManager.clearAllTaskIfFinish(true);

					}
				});

			}
		});
	}

	/**
	 * Static and public, so it can run outside the logout path. The settings resets run
	 * synchronously on the caller's thread, then two extra threads clear the databases and the
	 * breakpoint files.
	 */
	public static void checkAndResetSettingParams(final Context context) {
		LogHelper.d("LAST_SMS_AUTO_BACKUP_TIME","checkAndResetSettingParams");

		// Clears the stored private contact data, the contact caches and the contact sync markers.
		PrivateContactData.clearData(context);
		ContactRuntimeCacheHolder.getInstance().clearCache ();
		ContactMetadataManagerImpl.getInstance().resetLastestLocalChange();
		SettingTools.saveString("CONTACT_SYNC_TIME", null);
		SettingTools.remove("LOCAL_SOME_CODE");
		SettingTools.saveBoolean("CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED", false);

		SettingTools.remove("app_first_entry");
		PhotoAutoBackupUtils.resetBackupFlag();

		// Removes the stored auto-sync switches and turns photo auto-sync off, including the
		// WLAN-only option.
		SyncSwitcherManager.remove ("PHOTO_IS_AUTO_SYNC_WLAN");
		PhotoSettingManager.writePhotoAutoSyncIsOpen (false);
		PhotoSettingManager.writePhotoAutoSyncWlanIsOpen (false);

		SyncSwitcherManager.remove ("CONTACT_IS_AUTO_SYNC");
		SyncSwitcherManager.remove ("SMS_IS_AUTO_SYNC");
		SyncSwitcherManager.remove ("CALLLOG_IS_AUTO_SYNC");
		SyncSwitcherManager.remove ("CALENDAR_IS_AUTO_SYNC");
		SyncSwitcherManager.remove ("WIFI_IS_AUTO_SYNC");

		// Setting the last auto-backup times to 0 makes each type look as if it was never
		// auto-backed up.
		SyncSwitcherManager.saveLong ("LAST_CONTACT_AUTO_BACKUP_TIME", 0l);
		SyncSwitcherManager.saveLong ("LAST_SMS_AUTO_BACKUP_TIME", 0l);
		SyncSwitcherManager.saveLong ("LAST_CALLLOG_AUTO_BACKUP_TIME", 0l);
		SyncSwitcherManager.saveLong ("LAST_CALENDAR_AUTO_BACKUP_TIME", 0l);
		SyncSwitcherManager.saveLong ("LAST_WIFI_AUTO_BACKUP_TIME", 0l);
		SyncSwitcherManager.saveLong ("LAST_PHOTO_AUTO_BACKUP_TIME", 0l);

		SettingTools.saveBoolean("IS_SHOW_BACKUP_TIP", true);
		SettingTools.saveBoolean("has_sync_anything", false);
		SettingTools.saveBoolean("IS_SIM_IMPORT", false);
		SettingTools.saveBoolean("CONTACT_SIM_HAS_AUTO_IMPORT_FLAG", false);

		SettingTools.saveLong ("CHECK_CALLLOG_LAST_BACKED_TIME", 0l);
		SettingTools.saveLong ("CHECK_CALLLOG_SUMTIME", 0l);
		SettingTools.saveLong ("CHECK_SMS_LAST_BACKED_TIME", 0l);
		SettingTools.saveLong ("CHECK_SMS_SUMTIME", 0l);

		//最新版本的
		SettingTools.saveLong ("CONTACT_BUBBLE_LAST_SERVER_VERSION", 0l);
		SettingTools.saveLong ("CONTACT_LAST_SYNC_SERVER_VERSION2", 0l);

		// `lucky_draw_date` and `lucky_draw_space` are removed here and then written again further
		// down as "" and 0, so after this method they exist with empty values.
		// `V54_WE_CHAT_AUTHENTICATE` is handled the same way and ends as false.
		SettingTools.remove("user_space");
		SettingTools.remove("lucky_draw_date");
		SettingTools.remove("lucky_draw_space");
		SettingTools.remove("lastBackupPhotoDate");
		SettingTools.remove("photo_last_backup_time");
		SettingTools.remove("app_last_backup_time");


		SettingTools.saveLong("SMS_BACKUP_LAST_TIME", 0);
        SettingTools.saveLong("SMS_BACKUP_SERVER_TIME", 0);

		SettingTools.remove("APP_LAST_TASK_TIME");


        SettingTools.saveString("SETTING_PHOTO_LAST_MODIFY_TIME","");
        AutoImageChecksumFactory.getInstance().resetTime();

		SmsIncrementalBackupManage.getInstance().clearAll();
		SettingTools.remove("SMS_AUTO_BACKUP_LAST_TIME");

		CalllogIncrementalBackupManage.getInstance().clearAll();
		SettingTools.remove("CALLLOG_AUTO_BACKUP_LAST_TIME");
		
		SettingTools.remove("disk_account_exist");
		SettingTools.saveString("lucky_draw_date", "");
		SettingTools.saveInt("lucky_draw_space", 0);

		SettingTools.remove("V54_WE_CHAT_AUTHENTICATE");
		SettingTools.saveBoolean("V54_WE_CHAT_AUTHENTICATE", false);

		// Sets `is_contect_apk` to true on the custom bean that the account API returns for the
		// contact service host.
		LenovoIDApi.getCustomBean(context,"contact.cloud.lps.lenovo.com").is_contect_apk=true;
		
		
		SettingTools.remove("V54_IS_ALL_COUNT");
		SettingTools.remove("V54_IS_HALF_COUNT");
        SyncSwitcherManager.saveString("LAST_ACCOUNT_SYNC","",true);
		// Clears the Wi-Fi config preferences, the normal albums and the preload cache.
		Misc.WifiConfPreference.cleanAllPref();
		AlbumUtils.clearNormalAlbum();
		PreloadTask.getInstance().clearCachedData();


        // This thread has its own counter increment, matched by the decrease at its end. Each
        // cleanup step has its own try block, so one failure does not skip the steps after it or
        // the decrease.
        ApplicationUtil.increaseBackgroundTask();
		ThreadUtil.runOnNewThread(new Runnable() {
			@Override
			public void run() {
                try {
                    new SmsStateDaoImpl().deleteAll();
                } catch (Exception e) {
                    LogUtil.e(e);
                }

                try {
                    new ImagePrivateDBDao().clearBackupTag();
                } catch (Exception e) {
                    LogUtil.e(e);
                }

                try {
                    DiskUploadItemDBUtil.getInstance().cleanAllItems();
                    DiskDownloadItemDBUtil.getInstance().cleanAllItems();
                    DiskSyncDataChooser.clearAllSyncData();
                } catch (Exception e) {
                    LogUtil.e(e);
                }

                ApplicationUtil.decreaseBackgroundTask(context);
			}
		});

        // Breakpoint file cleanup runs on a separate thread that the background-task counter does
        // not count.
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                BreakpointFileUtil.clearBreakFile();
            }
        });

	}

	void reloadUIDataNumber(Context context) {
		// Only done while the UI is marked as in the foreground: the remote and prepare counts are
		// blanked, and listeners are told with `notifyDataChange(0)`.
		if (LeSyncAppInitWork.getInstance(context).isUiRuning()) {
			// 默认显示的是正确地业务数目地数据，正式业务的时候不需要该操作
			StatisticsInfoDataSource statisticsInfo = StatisticsInfoDataSource
					.getInstance(context);
			statisticsInfo.getStatisticsData().put("PREPARE_OPERATE_BACKUP", "");
			statisticsInfo.getStatisticsData().put("PREPARE_OPERATE_RESTORE","");
			statisticsInfo.getStatisticsData().put("CONTACTS_REMOTE", "");
			statisticsInfo.getStatisticsData().put("SMS_REMOTE", "");
			statisticsInfo.getStatisticsData().put("PHOTO_REMOTE", "");
			statisticsInfo.getStatisticsData().put("APP_REMOTE", "");
			statisticsInfo.getStatisticsData().put("APP_DATA_REMOTE", "");
			statisticsInfo.getStatisticsData().put("CALLLOG_REMOTE", "");
			statisticsInfo.notifyDataChange(0);
		}
	}
	
	/**
	 * Singleton list of login/logout listeners. Add, remove and notify all lock the singleton
	 * itself, so a check-then-add cannot race, and the list holds no duplicates.
	 */
	public static class LsfUserStatusObserver {
		private static LsfUserStatusObserver selfInstance;
		private List<LsfUserStatusObservable> observables;
		
		private LsfUserStatusObserver(){
			// The list is also synchronized on its own, but the methods below hold the singleton's
			// lock for compound actions.
			observables = Collections.synchronizedList(new ArrayList<LenovoUserStatusReceiver.LsfUserStatusObservable>());
		}
		
		public static synchronized LsfUserStatusObserver getInstance(){
			// getInstance itself is synchronized on the class.
			if(selfInstance == null){
				selfInstance = new LsfUserStatusObserver();
			}
			return selfInstance;
		}
		
		public void addObservable(LsfUserStatusObservable observable){
			// Locking `selfInstance` assumes `getInstance()` has already created it; these methods
			// are only reached through that instance.
			synchronized (selfInstance) {
				if(!observables.contains(observable))
					this.observables.add(observable);
			}
		}
		
		public void removeObservable(LsfUserStatusObservable observable){
			synchronized (selfInstance) {
				this.observables.remove(observable);
			}
		}
		
		public void notifyObservable(boolean isLogin){
			synchronized (selfInstance) {
				// Callbacks run on the notifying thread while the lock is held, so add or remove
				// calls from other threads wait until every listener has returned.
				for(LsfUserStatusObservable obs : observables){
					if(isLogin)
						obs.onLsfLogin();
					else
						obs.onLsfLogout();
				}
			}
		}
	}

	/**
	 * `onLsfLogin` is called when a login is detected, and `onLsfLogout` on logout.
	 */
	public interface LsfUserStatusObservable{
		public void onLsfLogin();

		public void onLsfLogout();
	}
}
