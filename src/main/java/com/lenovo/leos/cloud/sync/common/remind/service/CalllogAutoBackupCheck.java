/*
 * Reports call log changes for the automatic backup path by passing calls to the call log metadata
 * manager's checkAutoBackup.
 */
package com.lenovo.leos.cloud.sync.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.BackupResult;
import com.lenovo.leos.cloud.sync.calllog.dao.CalllogMetadataManager;
import com.lenovo.leos.cloud.sync.calllog.dao.CallogMetadataManagerImpl;
import com.lenovo.leos.cloud.sync.common.remind.ICheck;

public final class CalllogAutoBackupCheck implements ICheck<BackupResult> {
	
	private CalllogMetadataManager manager = new CallogMetadataManagerImpl();
	
	private static CalllogAutoBackupCheck check;

	private CalllogAutoBackupCheck() {
	}

	/**
	 * The instance is created on the first call and reused afterward, so every caller shares one
	 * manager.
	 */
	public static CalllogAutoBackupCheck getInstance() {
		if (check == null) {
			check = new CalllogAutoBackupCheck();
		}
		return check;
	}

	@Override
	public BackupResult check(Context context) {
		return manager.checkAutoBackup(context);
	}
}
