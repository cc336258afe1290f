/*
 * Reports SMS changes for manual backup reminders by passing calls to the SMS metadata manager's
 * checkBackup.
 */
package com.lenovo.leos.cloud.sync.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.BackupResult;
import com.lenovo.leos.cloud.sync.common.remind.ICheck;
import com.lenovo.leos.cloud.sync.smsv2.manager.SmsMetadataManager;
import com.lenovo.leos.cloud.sync.smsv2.manager.impl.SmsMetadataManagerImpl;

public final class SmsCheck implements ICheck<BackupResult> {
	
	private SmsMetadataManager manager = new SmsMetadataManagerImpl();

	private static SmsCheck check;
	
	private SmsCheck(){

	}
	
	/**
	 * The instance is created on the first call and reused afterward, so every caller shares one
	 * manager.
	 */
	public static SmsCheck getInstance(){
		if(check == null){
			check = new SmsCheck();
		}
		return check;
	}
	
	@Override
	public BackupResult check(Context context){
		return manager.checkBackup(context);
	}

}
