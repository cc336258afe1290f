/*
 * Reports SMS changes for the automatic backup path by passing calls to the SMS metadata manager's
 * checkAutoBackup instead of checkBackup.
 */
package com.lenovo.leos.cloud.sync.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.BackupResult;
import com.lenovo.leos.cloud.sync.common.remind.ICheck;
import com.lenovo.leos.cloud.sync.smsv2.manager.SmsMetadataManager;
import com.lenovo.leos.cloud.sync.smsv2.manager.impl.SmsMetadataManagerImpl;

public final class SmsAutoBackupCheck implements ICheck<BackupResult> {
	
	private SmsMetadataManager manager = new SmsMetadataManagerImpl();

	private static SmsAutoBackupCheck check;
	
	private SmsAutoBackupCheck(){

	}
	
	/**
	 * The instance is created on the first call and reused afterward, so every caller shares one
	 * manager.
	 */
	public static SmsAutoBackupCheck getInstance(){
		if(check == null){
			check = new SmsAutoBackupCheck();
		}
		return check;
	}
	
	@Override
	public BackupResult check(Context context){
		return manager.checkAutoBackup(context);
	}

}
