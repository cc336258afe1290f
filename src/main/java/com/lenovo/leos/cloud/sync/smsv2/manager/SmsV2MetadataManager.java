/*
 * Contract for checking, per Context, whether SMS messages need backing up. There is one check for
 * manual backup and one for automatic backup, and each fills a BackupResult.
 */
package com.lenovo.leos.cloud.sync.smsv2.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;

public interface SmsV2MetadataManager {
	//for manual backup
	public com.lenovo.leos.cloud.sync.common.task.vo.BackupResult checkBackup(Context context);
	//for auto backup
	public com.lenovo.leos.cloud.sync.common.task.vo.BackupResult checkAutoBackup(Context context);
}
