/*
 * Declares the checks that report how many call-log entries are new since the last manual or
 * automatic backup.
 */
package com.lenovo.leos.cloud.sync.calllog.dao;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.BackupResult;

/**
 * 	通话记录元数据管理类
 */
public interface CalllogMetadataManager {
    public BackupResult checkBackup(Context context); 
    public BackupResult checkAutoBackup(Context context); 
}
