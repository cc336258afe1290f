/*
 * Shared base for the setting backup and restore tasks. progressStatus holds the current phase,
 * which each subclass's notifySubProgress reads to turn a 0 to 1 fraction into overall progress.
 * Subclasses fill the start and cost timings.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task;

import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.SettingDao;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.impl.SettingDaoImpl;

public abstract class SettingTaskAdapter extends CloudTask {
	public static final int STATUS_ONGOING = 100;
	public static final int STATUS_ONGOING_DIFF_DB = 101;
	public static final int STATUS_ONGOING_DIFF_NET = 102;
	public static final int STATUS_ONGOING_BACKUP_DB = 103;
	public static final int STATUS_ONGOING_BACKUP_NET = 104;

	protected int progressStatus;

	protected SettingDao settingDao = new SettingDaoImpl();

	protected long cost;
	protected long start;

	public SettingTaskAdapter(TaskID taskID) {
		super(taskID);
	}
	
	protected void setProgressStatus(int progressStatus){
		// Finishes the old phase at 1, then starts the new one at 0; for example, going from
		// DIFF_DB to DIFF_NET reports 5 and then 5.
		this.notifySubProgress(1);
		this.progressStatus = progressStatus;
		this.notifySubProgress(0);
	}
	
	protected abstract void notifySubProgress(float stepProgress);
}
