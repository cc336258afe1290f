/*
 * Counts SMS messages newer than a saved timestamp so the caller knows how many a backup would
 * add. Both checks build a fresh BackupResult from three things: the saved "backed up" flag, a
 * stored last-backup time read through SettingTools, and a SmsDaoImpl query for messages with a
 * later date. The automatic check also sums those messages' dates and compares the sum with a
 * stored sum. It saves the new sum and flags a change only when the two differ.
 */
package com.lenovo.leos.cloud.sync.smsv2.manager.impl;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDaoImpl;
import com.lenovo.leos.cloud.sync.sms.manager.SmsMetadataManager;

public class SmsV2MetadataManagerImpl implements SmsMetadataManager {

    @Override
    public BackupResult checkBackup(Context context) {
        SmsDaoImpl smsDao = new SmsDaoImpl();
        BackupResult info = new BackupResult();
        // Saved tag for sms had backup?
        info.backuped = SettingTools.readBoolean(context, "CHECK_SMS_BACKED", false);

        // The tag for backuped time
        long backTime = SettingTools.readLong(context, "CHECK_SMS_LAST_BACKED_TIME", 0);
        // New Sms count for metadatas to be backup
        String old_time = "date>?";
        // With no saved time the default is 0, so the filter becomes date>0 and every message with
        // a positive date is counted.
        Cursor cursor = smsDao.getSmsCursor(context, old_time, new String[] { "" + backTime }, null);
        info.opAdd = cursor.getCount();
        // The manual check always reports a changed time sum; the automatic check sets it only
        // when the stored sum moves.
        info.newTimeSum = true;

        cursor.close();
        return info;
    }

    @Override
    public BackupResult checkAutoBackup(Context context) {
        SmsDaoImpl smsDao = new SmsDaoImpl();
        BackupResult info = new BackupResult();
        
        info.backuped = SettingTools.readBoolean(context, "CHECK_SMS_BACKED", false);
        // The automatic check keeps its own timestamp key, separate from the manual one, so the
        // two checks count from different points.
        long backTime = SettingTools.readLong(context, "CHECK_SMS_LAST_AUTO_BACKED_TIME", 0);
        String old_time = "date>?";
        Cursor cursor = smsDao.getSmsCursor(context, old_time, new String[] { "" + backTime }, null);
        info.opAdd = cursor.getCount();
        cursor.close();

        // Sum of message dates since the last auto backup, compared with the saved sum
        String[] sqlSum = { "sum(date) From sms" + " where date>" + backTime + "--" };
        // The trailing "--" starts an SQL line comment, so any text the DAO places after this
        // fragment on the same line is ignored.
        Cursor sumTimeCursor = smsDao.getAutobackupCheckCursor(context, sqlSum);
        // A null cursor skips the comparison and leaves newTimeSum at BackupResult's initial
        // value.
        if (sumTimeCursor != null) {
            long sum = 0;
            // An aggregate sum query gives a single row, so the loop keeps that row's value; if no
            // row is read, the sum stays 0.
            while (sumTimeCursor.moveToNext()) {
                sum = sumTimeCursor.getLong(0);
            }
            long sumSave = SettingTools.readLong(context, "CHECK_SMS_SUMTIME", 0);
            // Example: saved 500, current 620, so 620 is stored and newTimeSum is set; the next
            // unchanged check sees 620 equal to 620 and leaves newTimeSum untouched.
            if (sum != sumSave) {
                SettingTools.saveLong(context, "CHECK_SMS_SUMTIME", sum);
                info.newTimeSum = true;
            }
            sumTimeCursor.close();
        }
        return info;
    }
}
