/*
 * Builds a BackupResult from the backup flag and time that MMSBackup stores in settings, and
 * counts the messages whose date is after the last backup time.
 */
package com.lenovo.leos.cloud.sync.mms.manager;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.mms.dao.MmsDaoImpl;

public class MmsMetadataManagerImpl implements MmsMetadataManager {
    @Override
    public BackupResult checkBackup(Context context) {
        BackupResult info = new BackupResult();
        MmsDaoImpl mmsDao = new MmsDaoImpl();
        info.backuped = SettingTools.readBoolean(context, "CHECK__MMS_BACKED", false);

        long backTime = SettingTools.readLong(context, "CHECK_MMS_LAST_BACKED_TIME", 0L);
        String where = "date>?";
        // With no recorded backup the time defaults to 0, so every message with a positive date is
        // counted.
        String[] parmas = {backTime + ""};
        Cursor mmsCursor = mmsDao.getMmsCursor(context, where, parmas, null);
        try {
            info.opAdd = mmsCursor.getCount();
        } finally {
            mmsCursor.close();
        }
        return info;
    }
}
