/*
 * Starts and tracks MMS backup and restore jobs on the cloud sync engine for the shared
 * task-holder framework. The backup and restore hooks both go through startMmsTask. It copies the
 * chosen messages into the engine's entity type, hands them over through a problem resolver, and
 * starts the job on the engine singleton, which it stores in the inherited syncAPI field.
 * cancelTask and the finish hook read the inherited taskStatus to pick the backup or restore task
 * ID and the matching analytics event.
 */
package com.lenovo.leos.cloud.sync.mms.task.taskholder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.MmsTask;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.mms.protocol.RequestMmsEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MmsTaskHolder extends SimpleTaskHolder{

	public MmsTaskHolder() {
		super(ApplicationUtil.getAppContext());
	}
	
	@Override
	protected String getTaskModule() {
		return "mms";
	}
	
	@Override
	public int getTaskModuleId() {
		return 6;
	}

	@Override
	protected LCPSyncAPI onStartBackupTask(Context context, Object... params) {
		// The usage event is logged after startMmsTask returns, even if starting the job failed
		// and was only logged inside it.
		LCPSyncAPI task = startMmsTask(TaskID.BackupTaskID.MMS, params);
		ReaperUtil.trackUserAction("mmsBackupStart", "mmsBackupSelect");
		return task;
	}

	@Override
	protected LCPSyncAPI onStartRestoreTask(Context context, Object... params) {
		LCPSyncAPI task = startMmsTask(TaskID.RestoreTaskID.MMS, params);
		ReaperUtil.trackUserAction("mmsRestoreStart", "mmsRestoreSelect");
		return task;
	}

	@Override
	protected LCPSyncAPI onStartSyncTask(Context context, Object... params) {
		// Returns null, so this holder starts no sync task; only backup and restore are wired.
		return null;
	}

	/**
	 * Runs the engine's MMS task on the messages the screen chose (params[0], a List of
	 * RequestMmsEntity); the task reads them through its problem resolver.
	 */
	@SuppressWarnings("unchecked")
	private LCPSyncAPI startMmsTask(TaskID taskId, Object... params) {
		// Final so the anonymous resolver below can capture it. It stays empty when params[0] is
		// absent or not a List. Each element must be a protocol RequestMmsEntity, because the cast
		// runs outside the try block.
		final List<com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity> selected =
				new ArrayList<com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity>();
		if (params != null && params.length > 0 && params[0] instanceof List) {
			for (RequestMmsEntity e : (List<RequestMmsEntity>) params[0]) {
				com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity m =
						new com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity();
				m.pduId = e.pduId;
				m.address = e.address;
				m.date = e.date;
				m.read = e.read;
				m.type = e.type;
				m.subject = e.subject;
				m.serviceCenter = e.serviceCenter;
				m.locked = e.locked;
				m.related = e.related;
				m.abst = e.abst;
				m.messageClass = e.messageClass;
				m.messageType = e.messageType;
				m.tmpFilepath = e.tmpFilepath;
				selected.add(m);
			}
		}
		// The listener and resolver are registered under the same task ID before backup or restore
		// is called, so the engine can ask for the selection while running.
		syncAPI = LCPSyncAPICloudImpl.getInstance();
		syncAPI.setProgressListenter(taskId, progressListener);
		syncAPI.setProblemResolver(taskId, new ProblemResolver() {
			@Override
			public Object resolve(String key, Map<String, Object> keyValues) {
				// Any other key gets null, and the engine receives this same list object.
				return MmsTask.PROBLEM_MMS_REQUEST_ENTITY.equals(key) ? selected : null;
			}
		});
		try {
			// The concrete TaskID subclass picks the call: a BackupTaskID goes to backup, and
			// anything else is cast to RestoreTaskID.
			if (taskId instanceof TaskID.BackupTaskID) {
				syncAPI.backup((TaskID.BackupTaskID) taskId);
			} else {
				syncAPI.restore((TaskID.RestoreTaskID) taskId);
			}
		} catch (Exception e) {
			LogUtil.e(e);
			trackException(params);
		}
		// Returned even after a caught failure, so callers always get the engine instance.
		return syncAPI;
	}

	@Override
	public void cancelTask() {
		// Returns without cancelling or tracking unless the status field equals 1. Then taskType 1
		// selects the backup ID and any other value the restore ID.
		if (taskStatus.taskStatus != 1)
			return;
		if (syncAPI != null) {
			syncAPI.cancel(taskStatus.taskType == 1 ? TaskID.BackupTaskID.MMS : TaskID.RestoreTaskID.MMS);
		}
		// Logged even when syncAPI is null.
		trackTaskCancelAction();
	}

	@Override
	protected void trackFinishAction(Bundle bundle) {
		// Base tracking runs first, then the MMS-specific finish event.
		super.trackFinishAction(bundle);
		trackTaskFinishAction();
	}

	private void trackTaskCancelAction() {
		// task type 1 is backup
		if(taskStatus.taskType == 1){
			ReaperUtil.trackUserAction("mmsBackupCancel", "mmsBackupSelect");
		}else{
			ReaperUtil.trackUserAction("mmsRestoreCancel", "mmsRestoreSelect");
		}
	}
	
	private void trackTaskFinishAction() {
		if(taskStatus.taskType == 1){
			ReaperUtil.trackUserAction("mmsBackupFinish", "mmsBackupSelect");
		}else{
			ReaperUtil.trackUserAction("mmsRestoreFinish", "mmsRestoreSelect");
		}
	}

	@Override
	protected void reloadModuleData() {
		StatisticsInfoDataSource.getInstance(context).reloadMmsData();
	}
}
