/*
 * Keeps one shared task holder that runs imports of SIM contacts and relays their progress and
 * completion to the screen listener. getInstance creates a new instance when none exists or
 * isOutOfDate reports true. Backup and restore both start the same import through
 * IccContactManagerImpl, passing the progressListener field. They keep the returned task so
 * cancelTask can stop it; sync does nothing.
 */
package com.lenovo.leos.cloud.sync.contact.icc.task.taskholder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.contact.icc.manager.IccContactManagerImpl;

import java.util.List;

public class IccContactTaskHolder extends SimpleTaskHolder {
	/**
	 * Set by the start methods and null until one of them runs, which is why cancelTask checks it.
	 */
	private ProgressableTask task;
	
	private IccContactTaskHolder(Context context) {
		super(context);
	}
	
	private static IccContactTaskHolder mHolder;
	
	public static IccContactTaskHolder getInstance(Context context) {
		if(mHolder==null || mHolder.isOutOfDate()) {
			mHolder = new IccContactTaskHolder(context);
		}
		return mHolder;
	}

	@Override
	protected LCPSyncAPI onStartBackupTask(Context context, Object... obj) {
		// Backup expects the record list in the second argument and restore in the first; a
		// shorter array throws.
		List selectedRecords = (List) obj[1];
		/**
		 * 开始导入类操作，导入SIM联系人列表。
		 */
		task = IccContactManagerImpl.getInstance().startImport(context,selectedRecords,progressListener);
		return null;
	}

	@Override
	protected LCPSyncAPI onStartRestoreTask(Context context, Object... obj) {
		List selectedRecords = (List) obj[0];
		task = IccContactManagerImpl.getInstance().startImport(context,selectedRecords,progressListener);
		return null;
	}
	
	/**
	 * The currentAndTotal arrays must hold at least two entries: index 0 is the current count and
	 * index 1 the total.
	 */
	protected ProgressListener progressListener = new ProgressListener() {

		@Override
		public void onTransferProgress(int taskType, int[] currentAndTotal, Bundle bundle) {
			if (null != activityListener){
				activityListener.onSubProgress(currentAndTotal[0], currentAndTotal[1], bundle);
			}
		}

		@Override
		public void onProgress(int taskType, int[] currentAndTotal, Bundle bundle) {
			onProgressAction(0,currentAndTotal,bundle);
		}

		@Override
		public void onFinish(Bundle bundle) {
			// The bundle must not be null, since it is written to directly. It gets the task type
			// and module id and is kept on taskStatus. It then goes to the screen listener,
			// tracking and other finish handling before the wake lock is released.
			LogUtil.d("########", "onFinish....,taskType:"+taskStatus.taskType+",moduleId:"+taskStatus.moduleId);
			bundle.putInt("taskTypeKey", taskStatus.taskType);
			bundle.putInt("taskModIntKey", taskStatus.moduleId);
			taskStatus.bundle  =bundle;
			/**界面操作*/
			if (activityListener != null){
				activityListener.onFinish(bundle);
			} 
			/**埋点操作*/
			trackFinishAction(bundle);
			/**其他操作*/
			otherFinishAction(bundle);
			WakeLockUtil.releaseWakeLock();
		}
		
	};

	@Override
	protected void reloadModuleData() {
		StatisticsInfoDataSource.getInstance(context).reloadContactData();
	}

	@Override
	protected TaskInfo recordOperateLog(Bundle bundle) {
		return TaskInfoBuilder.build(bundle, taskStatus.moduleId, taskStatus.taskType);
	}
	
	@Override
	public void cancelTask() {
		super.cancelTask();
		if(task!=null){
			task.cancel();
		}
	}

	@Override
	protected LCPSyncAPI onStartSyncTask(Context context, Object[] obj) {
	   //ignore...
		return null;
	}

	@Override
	public int getTaskModuleId() {
		return 9;
	}

	@Override
	protected String getTaskModule() {
		return "contactSim";
	}
	
}
