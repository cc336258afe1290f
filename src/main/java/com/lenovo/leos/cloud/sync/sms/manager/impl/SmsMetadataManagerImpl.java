/*
 * Reports how many messages have arrived since the last backup. It reads the stored backup flag
 * and a last-backup timestamp through SettingTools, then counts the rows in the message store
 * whose date is later than that timestamp. The manual check and the auto-backup check use separate
 * timestamp keys. The auto check also compares a sum of the new rows' dates against the value
 * saved under CHECK_SMS_SUMTIME and rewrites it when it differs, so a repeated call with nothing
 * new does not set newTimeSum.
 */
package com.lenovo.leos.cloud.sync.sms.manager.impl;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDaoImpl;
import com.lenovo.leos.cloud.sync.sms.manager.SmsMetadataManager;

public class SmsMetadataManagerImpl implements SmsMetadataManager {

	@Override
	public BackupResult checkBackup(Context context) {
		SmsDaoImpl restoreImpl = new SmsDaoImpl();
		BackupResult info = new BackupResult();
		
		info.backuped = SettingTools.readBoolean(context,
				"CHECK_SMS_BACKED", false);
		// A missing key yields 0, so the filter becomes date>0 and counts every message with a
		// positive date.
		final long sms_time = SettingTools.readLong(context, "CHECK_SMS_LAST_BACKED_TIME",
				0L);
		final String selection = "date>?";
		final String[] selectionArgs = { String.valueOf(sms_time) };
		
		Cursor cursor = restoreImpl.getSmsCursor(context, selection, selectionArgs,
				null);
		info.opAdd = cursor.getCount();
		// The manual check sets newTimeSum on every call, while checkAutoBackup sets it only when
		// the date sum changes.
		info.newTimeSum = true;
		cursor.close();
		
		return info;
	}

	@Override
	public BackupResult checkAutoBackup(Context context) {

		SmsDaoImpl restoreImpl = new SmsDaoImpl();
		BackupResult info = new BackupResult();
		info.backuped = SettingTools.readBoolean(context,
				"CHECK_SMS_BACKED", false);
		final long sms_time = SettingTools.readLong(context, "CHECK_SMS_LAST_AUTO_BACKED_TIME",
				0L);
		final String selection = "date>?";
		final String[] selectionArgs = { String.valueOf(sms_time) };
		
		Cursor cursor = restoreImpl.getSmsCursor(context, selection, selectionArgs,
				null);
		info.opAdd = cursor.getCount();
		cursor.close();

		final String[]  __sums = { "sum(date) From sms where date>"+sms_time+"--" };
		cursor = restoreImpl.getAutobackupCheckCursor(context, __sums);
		// the cursor may be unavailable, in which case the date sum is not checked
		if(cursor != null){
			long sums = 0L;
			// If several rows come back, only the last row's first column is kept, and with no
			// rows sums stays 0.
			while (cursor.moveToNext()) {
				sums = cursor.getLong(0);
			}
			
			// Example: the stored sum is 500 and the new sum is 720, so 720 is saved and
			// newTimeSum is set. The next call with no new messages reads 720 again and leaves
			// newTimeSum untouched.
			if (sums != SettingTools.readLong(context, "CHECK_SMS_SUMTIME", 0L)) {
				SettingTools.saveLong(context, "CHECK_SMS_SUMTIME", sums);
				info.newTimeSum = true;
			}
			cursor.close();
		}
		
		return info;
	}

}
