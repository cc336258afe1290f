/*
 * Reports MMS backup state for a context as a BackupResult.
 */
package com.lenovo.leos.cloud.sync.mms.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;

public interface MmsMetadataManager {
    BackupResult checkBackup(Context context);
}
