/*
 * Counts SMS messages newer than a last backup time kept in settings and flags whether the message
 * set has changed. checkBackup only counts and always sets newTimeSum; checkAutoBackup also
 * compares a sum of message dates with a saved sum and stores the new sum aside when they differ.
 */
package com.lenovo.leos.cloud.sync.smsv2.manager.impl;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.BackupResult;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.sync.smsv2.manager.SmsMetadataManager;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

public class SmsMetadataManagerImpl implements SmsMetadataManager {

    @Override
    public BackupResult checkBackup(Context context) {

        SmsDaoV2 smsDao = new SmsDaoV2Impl();

        BackupResult brs = new BackupResult();

        // With no saved time the default 0 makes the filter date>0, counting every dated message.
        brs.opAdd = smsDao.getSmsSize("date>?",
                new String[] { "" + SettingTools.readLong("CHECK_SMS_LAST_BACKED_TIME", 0) });

        brs.newTimeSum = true;

        return brs;
    }

    @Override
    public BackupResult checkAutoBackup(Context context) {

        SmsDaoV2 smsDao = new SmsDaoV2Impl();

        BackupResult brs = new BackupResult();
        long backTime = SyncSwitcherManager.readLong("LAST_SMS_AUTO_BACKUP_TIME", 0);
        brs.opAdd = smsDao.getSmsSize("date>?", new String[] { "" + backTime });
        LogUtil.d("smscheck", "opAdd:" + brs.opAdd);

        // The single projection entry requests sum(date) for messages newer than backTime, so the
        // cursor should hold one row.
        Cursor countCursor = smsDao.getSmsCursor(
                new String[] { "sum(date) From sms where date>" + backTime + "--" }, null, null,
                null);
        if (countCursor != null) {
            // 取出结果
            long timeSum = 0;
            while (countCursor.moveToNext()) {
                // Keeps the first column of the last row; with no rows timeSum stays 0.
                timeSum = countCursor.getLong(0);
            }
            // 比较数据
            LogUtil.d(
                    "smscheck",
                    "timeSum:" + timeSum + ", saveSum:"
                            + SettingTools.readLong("CHECK_SMS_SUMTIME", 0));
            // Saved sum 500 and new sum 620 store 620 under CHECK_SMS_TEMP_SUMTIME and set
            // newTimeSum; CHECK_SMS_SUMTIME itself is not updated here.
            if (timeSum != SettingTools.readLong("CHECK_SMS_SUMTIME", 0)) {
                SettingTools.saveLong("CHECK_SMS_TEMP_SUMTIME", timeSum);
                brs.newTimeSum = true;
            }
            countCursor.close();
        }

        return brs;
    }

}
