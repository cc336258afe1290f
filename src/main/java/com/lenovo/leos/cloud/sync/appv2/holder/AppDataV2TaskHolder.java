/*
 * Runs the app module's cloud backup and restore as a singleton task holder that hands each job to
 * NetAppManagerImpl and reacts to its progress through sdkProgressListener. Each start method
 * first reads the app-data flag from the extras, then stores the returned sync API, which
 * cancelTask later uses. When a job finishes, the listener may record a restore notification,
 * marks preload caches dirty when items were added, and saves the backup time on a successful
 * backup. The isAppData flag set at start decides the notification type chosen at finish.
 */
package com.lenovo.leos.cloud.sync.appv2.holder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.task.apptask.NotificationAppDBUtil;
import com.lenovo.leos.cloud.sync.appv2.manager.NetAppManagerImpl;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.task.ParentTaskHolderAbs;
import com.lenovo.leos.cloud.sync.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil;

public class AppDataV2TaskHolder extends SimpleTaskHolder {
	private static AppDataV2TaskHolder mHolder;
	private boolean isAppData;
	private NotificationAppDBUtil regainAppDBUtil;

	private AppDataV2TaskHolder(Context context) {
		super(context);
		regainAppDBUtil = NotificationAppDBUtil.getInstance(context);
	}

	/**
	 * A new holder replaces the cached one when none exists yet or when the inherited isOutOfDate
	 * check reports the cached one as stale.
	 */
	public static AppDataV2TaskHolder getInstance(Context context) {
		if (mHolder == null || mHolder.isOutOfDate()) {
			mHolder = new AppDataV2TaskHolder(context);
		}
		return mHolder;
	}

	@Override
	protected void reloadModuleData() {
		StatisticsInfoDataSource.getInstance(context).reloadAppData();
	}

    @Override
    protected LCPSyncAPI onStartSyncTask(Context context, Object[] extras) {
        return null;
    }
    
    @Override
    protected LCPSyncAPI onStartBackupTask(Context context, Object... extras) {
    	try {
    		// The flag is captured before starting so the finish callback can pick the matching
    		// notification type.
    		isAppData = getNeedAppData(extras);
    		syncAPI = NetAppManagerImpl.getInstance().startBackup(context, sdkProgressListener, extras);
    	} catch (UnSupportedTaskTypeException e) {
    		LogUtil.e(e);
    		trackException(extras);
    	} catch (DuplicateTaskException e) {
    		LogUtil.e(e);
    		trackException(extras);
    	}
    	return syncAPI;
    }

    @Override
    protected LCPSyncAPI onStartRestoreTask(Context context, Object... extras) {
    	try {
    		isAppData = getNeedAppData(extras);
    		syncAPI = NetAppManagerImpl.getInstance().startRestore(context, sdkProgressListener, extras);
    	} catch (UnSupportedTaskTypeException e) {
    		LogUtil.e(e);
    		trackException(extras);
    	} catch (DuplicateTaskException e) {
    		LogUtil.e(e);
    		trackException(extras);
    	}
    	return syncAPI;
    }
    
    /**
     * Takes the first Boolean found among the extras, e.g. extras (list, true) gives true; with no
     * Boolean present the result is false.
     */
    private boolean getNeedAppData(Object... extras) {
    	for (Object obj : extras) {
    		if (obj instanceof Boolean) {
    			return (Boolean) obj;
    		}
    	}
    	return false;
    }
    
    public boolean isAppData() {
    	return isAppData;
    }
    
    public void setIsAppData(boolean isAppData) {
    	this.isAppData = isAppData;
    }

	@Override
	public void cancelTask() {
		// Only status 1 is cancelled; without a sync API there is nothing to cancel.
		if (taskStatus.taskStatus != 1) {
			return;
		}
		if (syncAPI == null)
			return;
		// Task type 1 is paired with the backup cancel ID and type 2 with the restore ID; other
		// types do nothing.
		if (taskStatus.taskType == 1) {
			syncAPI.cancel(TaskID.BackupTaskID.APP);
		} else if (taskStatus.taskType == 2) {
			syncAPI.cancel(TaskID.RestoreTaskID.APP);
		}
	}
	
	@Override
	protected String getTaskModule() {
		return "app";
	}

	@Override
	public int getTaskModuleId() {
		return 3;
	}

	ProgressListener sdkProgressListener = new ParentTaskHolderAbs.ParentProgressListener() {
		
		@Override
		public void onProgress(long curPro, long totalPro, Bundle bundle) {
			// A paused progress report raises the app dialog flag before the parent listener
			// handles it.
			if (bundle != null && bundle.getBoolean("paused")) {
				DialogUtil.BOOLEAN_FLAG_APP = true;
			}
			super.onProgress(curPro, totalPro, bundle);
		}
		
		@Override
		public void onFinish(Bundle arg0) {
			// After a restore (type 2) that added at least one item, the notification data is
			// recorded before the parent finish handling runs.
			if (taskStatus.taskType == 2) {
				final int countOfAdd = arg0.getInt("countOfAdd");
				if (countOfAdd > 0) {
					saveNotificationAppDBUtil();
				}
			}
			super.onFinish(arg0);
			final int countOfAdd = arg0.getInt("countOfAdd");
			// Any added item invalidates the seven cloud, local and install preload caches, so
			// they are reloaded on their next use.
			if (countOfAdd > 0) {
				PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_APP_DATA");
				PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_APP_DATA");
				PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_APP");
				PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_APP");
				PreloadTask.getInstance().setDirty("PRELOAD_TYPE_APP_INSTALL");
				PreloadTask.getInstance().setDirty("PRELOAD_TYPE_APP_DATA_INSTALL");
				PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_APP_V5");
			}
			// Only a backup (type 1) that reports result 0 saves the time and sends the finish
			// broadcast.
			if (taskStatus.taskType == 1
					&& arg0.getInt("result") == 0) {
				// 应用备份成功保存当前时间
				SettingTools.saveLong("app_last_backup_time", System.currentTimeMillis());
				notifyBackupFinish(context.getPackageName() + ".app.backupFinish");
			}
		}
		
		private void saveNotificationAppDBUtil() {
			// Type 100 is used for app-only restores and 101 when app data was included.
			int type = 100;
			if (isAppData) {
				type = 101;
			}
			// The record is updated before the counts are read, so the notification shows the
			// refreshed totals; saving comes after the notification is shown.
			regainAppDBUtil.updata(type);
			int count = regainAppDBUtil.getCount();
			int successInstallCount = regainAppDBUtil.getSuccessInstallCount();
			// 发送通知
			NotificationUtil.showAppNotification(context, isAppData, type, count, successInstallCount);
			regainAppDBUtil.save(type);
		}
	};

}
