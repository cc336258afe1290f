/*
 * Group 2 page built on BaseFragment, sharing the backup task holder and app context with the data
 * backup page; its constructor sets isBackup to true.
 */
package com.lenovo.leos.cloud.sync.app.fragment;

import com.lenovo.leos.cloud.sync.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.app.task.AppTaskHolder;

public class BackupedFragment extends BaseFragment {
	
	public BackupedFragment(){
		this.isBackup = true;
	}
	
	@Override
	protected int getGroupId() {
		return 2;
	}

	@Override
	protected AppTaskHolder getHolder() {
    	return AppTaskHolder.getBackupTaskHolder();
	}

	@Override
	protected AppContext getAppContext() {
		return getHolder().getAppContext();
	}

}
