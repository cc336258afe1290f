package com.lenovo.leos.cloud.sync.mms.task.taskholder;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.mms.manager.NetMmsManagerImpl;
import com.lenovo.leos.cloud.sync.mms.protocol.RequestMmsEntity;

import java.util.List;

public class MmsTaskHolder extends SimpleTaskHolder{
	
	@Override
	protected String getTaskModule() {
		return "mms";
	}
	
	@Override
	public int getTaskModuleId() {
		return 6;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected ProgressableTask onStartBackupTask(Context context, Object... params) {
		List<RequestMmsEntity> mmsEntities = (List<RequestMmsEntity>) (params[1]);
		ProgressableTask task = NetMmsManagerImpl.getInstance().startBackup(context, progressListener, mmsEntities);
		ReaperUtil.trackUserAction("mmsBackupStart", "mmsBackupSelect");
		return task;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected ProgressableTask onStartRestoreTask(Context context, Object... params) {
		List<RequestMmsEntity> mmsEntities = (List<RequestMmsEntity>) (params[1]);
		ProgressableTask task =NetMmsManagerImpl.getInstance().startRestore(context, progressListener, mmsEntities);
		ReaperUtil.trackUserAction("mmsRestoreStart", "mmsRestoreSelect");
		return task;
	}

	@Override
	protected ProgressListener getActivtiyListener(Object... params) {
		return (ProgressListener) params[0];
	}
	
	@Override
	protected void trackTaskCancelAction() {
		// task type 1 is backup
		if(taskStatus.taskType == 1){
			ReaperUtil.trackUserAction("mmsBackupCancel", "mmsBackupSelect");
		}else{
			ReaperUtil.trackUserAction("mmsRestoreCancel", "mmsRestoreSelect");
		}
	}
	
	@Override
	protected void trackTaskFinishAction() {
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
