/*
 * Synchronized singleton that overwrites one side's contacts with the other side's. Its backup
 * operation runs LocalCoverCloudTask and its restore operation runs CloudCoverLocalTask, both with
 * the RECOVER task id, on a new thread. Both report to a ParentProgressListener that this holder
 * owns. The most recently started task is kept in cloudTask so that cancelTask can stop it.
 * Starting a sync throws.
 */
package com.lenovo.leos.cloud.sync.contact.task.taskholder;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.sync.common.task.ParentTaskHolderAbs;
import com.lenovo.leos.cloud.sync.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.contact.task.CloudCoverLocalTask;
import com.lenovo.leos.cloud.sync.contact.task.LocalCoverCloudTask;

public class ContactRecoverTaskHolder extends SimpleTaskHolder {
    /**
     * Replaced on every start, so cancelTask always targets the most recently created task.
     */
    private CloudTask cloudTask;
    /**
     * One listener per holder instance, shared by both the backup and the restore direction.
     */
    private ProgressListener holderProgressListener = new ParentTaskHolderAbs.ParentProgressListener();
    
	private ContactRecoverTaskHolder(Context context) {
		super(context);
	}
	private static ContactRecoverTaskHolder mHolder = null;
	/**
	 * Synchronized so that concurrent callers get the same instance. The instance is replaced when
	 * it is missing or out of date.
	 */
	public static synchronized ContactRecoverTaskHolder getInstance(Context context) {
		if(mHolder == null || mHolder.isOutOfDate()) {
			mHolder = new ContactRecoverTaskHolder(context);
		}
		return mHolder;
	}

	@Override
	protected LCPSyncAPI onStartBackupTask(final Context context, final Object... params) {
		// The background-task counter is raised before the task is created.
		ApplicationUtil.increaseBackgroundTask();
		cloudTask = new LocalCoverCloudTask(TaskID.BackupTaskID.RECOVER);
		cloudTask.setProgressListener(holderProgressListener);
		ThreadUtil.runOnNewThread(new Runnable() {
			@Override
			public void run() {
			    // The runnable reads the field when it runs, so it starts whichever task cloudTask
			    // holds at that moment.
			    cloudTask.start();
			}
		});
		return null;
	}

	@Override
	protected LCPSyncAPI onStartRestoreTask(final Context context, Object... params) {
		ApplicationUtil.increaseBackgroundTask();
		// The restore direction mirrors the backup direction, apart from the task class and the
		// restore RECOVER id.
		cloudTask = new CloudCoverLocalTask(TaskID.RestoreTaskID.RECOVER);
		cloudTask.setProgressListener(holderProgressListener);
		ThreadUtil.runOnNewThread(new Runnable() {
			@Override
			public void run() {
			    cloudTask.start();
			}
		});
		return null;
	}
	@Override
	public void cancelTask() {
		super.cancelTask();
		if (cloudTask != null) {
		    cloudTask.cancel();
		}
	}
	@Override
	protected LCPSyncAPI onStartSyncTask(Context context, Object[] params) {
		// Only backup and restore are supported; a sync start fails immediately.
		throw new RuntimeException("cloud recover do not support startSyncTask");
	}

	@Override
	protected String getTaskModule() {
		return "contactCover";
	}

	@Override
	public int getTaskModuleId() {
		// Module id 15, which goes together with the "contactCover" module name.
		return 15;
	}

	@Override
	protected void reloadModuleData() {
	}

}
