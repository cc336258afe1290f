/*
 * Holds the single SMS backup/restore task for the sync screens. getInstance keeps one holder and
 * builds a new one when none exists or isOutOfDate reports the old one stale. The start hooks hand
 * the work to NetSmsManagerImpl together with one shared progress listener and keep the returned
 * API in syncAPI, which cancelTask later uses. When a run finishes having added items, that
 * listener marks the cloud or local SMS preload caches dirty, chosen by task type, and then passes
 * the result on to the parent listener. Two-way sync is not handled here: onStartSyncTask returns
 * null.
 */
package com.lenovo.leos.cloud.sync.smsv2.task.taskholder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.task.ParentTaskHolderAbs;
import com.lenovo.leos.cloud.sync.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.smsv2.manager.impl.NetSmsManagerImpl;

public class SmsV2TaskHolder extends SimpleTaskHolder {

    private static SmsV2TaskHolder mHolder;
    
    public static final int SMSV2_CONVERSION_TASK		= 1;
    public static final int SMSV2_SELECT_TIME_TASK		= 2;
    public static final int SMSV2_SEARCH_KEYWORD_TASK	= 3;

    private SmsV2TaskHolder(Context context) {
        super(context);
    }
    
    
    public static SmsV2TaskHolder getInstance(Context context) {
        // A new holder is built only when none exists or the current one is out of date, so the
        // context argument is used only on those calls.
        if (mHolder == null || mHolder.isOutOfDate()) {
            mHolder = new SmsV2TaskHolder(context);
        }
        return mHolder;
    }
    
    /**
     * One listener instance serves both backup and restore runs; the branch below decides which
     * side's caches are stale.
     */
    ProgressListener sdkProgressListener = new ParentTaskHolderAbs.ParentProgressListener() {
        @Override
        public void onFinish(Bundle result){
            // Bundle.getInt yields 0 for a missing key, so a result without countOfAdd marks no
            // cache dirty.
            int countOfAdd = result.getInt("countOfAdd");
            if (countOfAdd > 0) {
                // 1 = backup: cloud data changed; otherwise local data changed
                if (taskStatus.taskType == 1) {
                	PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_SMS");
                    PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_SMS_CONTENT");
                }else {
                	PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_SMS");
                    PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_SMS_CONTENT");
                }
            }
            // The parent listener still receives every result, whether or not anything was added.
            super.onFinish(result);
        }
    };

	@Override
	protected LCPSyncAPI onStartSyncTask(Context context, Object[] args) {
		return null;
	}

	@Override
	protected LCPSyncAPI onStartBackupTask(Context context, Object... args) {
		try {
			// The returned API is kept in the syncAPI field so that cancelTask can reach it later.
			syncAPI = NetSmsManagerImpl.getInstance().startBackup(context,
					sdkProgressListener, args);
		} catch (UnSupportedTaskTypeException e) {
			LogUtil.e(e);
			trackException(args);
		} catch (DuplicateTaskException e) {
			LogUtil.e(e);
			trackException(args);
		}
		// If either exception was thrown, syncAPI still holds whatever it held before this call,
		// and that value is returned.
		return syncAPI;
	}

	@Override
	protected LCPSyncAPI onStartRestoreTask(Context context, Object... args) {
		try {
			// Restore uses the same listener, so a restore that adds messages dirties the local
			// preload caches.
			syncAPI = NetSmsManagerImpl.getInstance().startRestore(context,
					sdkProgressListener, args);
		} catch (UnSupportedTaskTypeException e) {
			LogUtil.e(e);
			trackException(args);
		} catch (DuplicateTaskException e) {
			trackException(args);
		}
		return syncAPI;
	}
	
	@Override
	public void cancelTask() {
		// only a running task (status 1) can be cancelled
		if (taskStatus.taskStatus != 1) {
			return;
		}
        super.cancelTask();
        // syncAPI stays null when no start call has succeeded, so only the holder's own cancel
        // runs in that case.
        if(syncAPI != null){
            // Type 1 is backup and type 2 is restore; for any other type the SDK-level task is not
            // cancelled.
            if(taskStatus.taskType == 1){
                syncAPI.cancel(TaskID.BackupTaskID.SMS);
            }else if(taskStatus.taskType == 2){
                syncAPI.cancel(TaskID.RestoreTaskID.SMS);
            }
        }
    }
	
	@Override
	protected void reloadModuleData() {
		StatisticsInfoDataSource.getInstance(context).reloadSmsData();
	}

	
	@Override
	protected String getTaskModule() {
		return "sms";
	}

	@Override
	public int getTaskModuleId() {
		return 1;
	}
	
}
