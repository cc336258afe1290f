package com.lenovo.leos.cloud.sync.sms.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;

/**
 * Checks for messages added since the last recorded backup, manual or automatic.
 */
public interface SmsMetadataManager {

	BackupResult checkBackup(Context context);

	BackupResult checkAutoBackup(Context context);
}
