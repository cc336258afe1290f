/*
 * Reports call log changes for manual backup reminders by passing calls to the call log metadata
 * manager's checkBackup.
 */
package com.lenovo.leos.cloud.sync.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.BackupResult;
import com.lenovo.leos.cloud.sync.calllog.dao.CalllogMetadataManager;
import com.lenovo.leos.cloud.sync.calllog.dao.CallogMetadataManagerImpl;
import com.lenovo.leos.cloud.sync.common.remind.ICheck;

public final class CalllogCheck implements ICheck<BackupResult> {
	
	private CalllogMetadataManager manager = new CallogMetadataManagerImpl();
	
	private static CalllogCheck check;

	private CalllogCheck() {
	}

	/**
	 * The instance is created on the first call and reused afterward, so every caller shares one
	 * manager.
	 */
	public static CalllogCheck getInstance() {
		if (check == null) {
			check = new CalllogCheck();
		}
		return check;
	}

	@Override
	public BackupResult check(Context context) {
		return manager.checkBackup(context);
	}
}
