/*
 * Declares the two SMS change checks, manual and automatic, each returning a BackupResult for a
 * Context.
 */
package com.lenovo.leos.cloud.sync.smsv2.manager;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.BackupResult;

public interface SmsMetadataManager {

    public BackupResult checkBackup(Context context);

    public BackupResult checkAutoBackup(Context context);
}
