/*
 * Decides whether a call-log backup is due by counting rows of types 1 to 3 dated after a stored
 * last-backup time. checkBackup uses the manual-backup settings and always sets newTimeSum.
 * checkAutoBackup uses the auto-sync settings and sets newTimeSum only when the sum of those rows'
 * dates differs from the saved sum, which it then replaces. Each cursor is closed once its count
 * or sum has been read.
 */
package com.lenovo.leos.cloud.sync.calllog.dao;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.BackupResult;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

/**
 * 	通话记录元数据管理类
 */
public class CallogMetadataManagerImpl implements CalllogMetadataManager{
    @Override
    public BackupResult checkBackup(Context context){
        CalllogDaoImpl calllogDao = new CalllogDaoImpl();
        BackupResult backupResult = new BackupResult();
        backupResult.backuped = SettingTools.readBoolean("CHECK_CALLLOG_BACKED", false);
        // The stored time is passed as a string argument and compared with DATE; with no stored
        // time the default 0 counts every filtered row.
        Cursor cursor = calllogDao.getCalllogCursor(context, CallLog.Calls.DATE+ ">?",new String[]{""+SettingTools.readLong("CHECK_CALLLOG_LAST_BACKED_TIME", 0)}, null);
        if (cursor != null) {
            backupResult.opAdd = cursor.getCount();
        }
        backupResult.newTimeSum = true; // 一定需要更新
        if (cursor != null) {
            cursor.close();
        }
        return backupResult;
    }
    
    @Override
    public BackupResult checkAutoBackup(Context context){
        CalllogDaoImpl calllogDao = new CalllogDaoImpl();
        BackupResult backupResult = new BackupResult();
        backupResult.backuped = SyncSwitcherManager.readBoolean("CALLLOG_IS_AUTO_SYNC", false);
        String[] selectionArgs = new String[] { "" + SyncSwitcherManager.readLong("LAST_CALLLOG_AUTO_BACKUP_TIME", 0) };
        Cursor cursor = calllogDao.getCalllogCursor(context, CallLog.Calls.DATE + ">?", selectionArgs, null);
        if(cursor != null) {
            backupResult.opAdd = cursor.getCount();
            cursor.close();
        }
        // Sums the dates of the same new rows as a change signature. Example: dates 100 and 250
        // sum to 350; a stored sum of 300 differs, so 350 is saved and newTimeSum is set.
        Cursor cursorAll = calllogDao.getCalllogCursor(context, new String[] { CallLog.Calls.DATE }, CallLog.Calls.DATE + ">?",selectionArgs);
        if (cursorAll != null) {
            long curTimeSum = 0;
            while (cursorAll.moveToNext()) {
                curTimeSum += cursorAll.getLong(0);
            }
            long preTimeSum = SettingTools.readLong("CHECK_CALLLOG_SUMTIME", 0);
            if (curTimeSum != preTimeSum) {
                SettingTools.saveLong("CHECK_CALLLOG_SUMTIME", curTimeSum);
                backupResult.newTimeSum = true;
            }
            cursorAll.close();
        }
        return backupResult;
    }
}
