/*
 * Adapts the auto-backup flow of AutoBackupManager to SMS: the cycle and last-run time come from
 * settings, the backup runs through NetSmsManagerImpl, and the result bundle decides failure,
 * success and the notification text. As with contacts, one instance is reused and its context is
 * swapped on each getInstance call. The interval rate and retry count sit in static fields that
 * reset with the process.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.sms.manager.SmsManager;
import com.lenovo.leos.cloud.sync.sms.manager.impl.NetSmsManagerImpl;

/**
 * 自动备份短信
 * 
 */
public class AutoBackupSms extends AutoBackupManager {
	/**
	 * Static, so it is shared by every caller and lost when the process ends.
	 */
	private static long lastIntervalRate = 0;
	private static int retryCount = 0;
	private static AutoBackupSms autoBackupSms;
	private SmsManager smsManager = NetSmsManagerImpl.getInstance();
	
	private AutoBackupSms(Context context) {
		super(context);
	}
	
	public static AutoBackupSms getInstance(Context context) {
		if (autoBackupSms == null) {
			autoBackupSms = new AutoBackupSms(context);
		}
		
		autoBackupSms.setContext(context);
		return autoBackupSms;
	}

	@Override
	protected int getBackupCycle() {
		return SettingTools.readInt(context, "AUTO_MSG_BACKUP_PERIOD", -1);
	}
	
	@Override
	protected long getInterval() {
		// Converts hours to milliseconds: a period of 12 gives 43,200,000, and the -1 default
		// gives -3,600,000.
		return getBackupCycle() * 3600 * 1000l;
	}

	@Override
	protected long getLastTime() {
		return SettingTools.readLong(context, "AUTO_BACKUP_MSG_LAST_TIMER", -1);
	}

	@Override
	protected void saveLastTime(long time) {
		SettingTools.saveLong(context, "AUTO_BACKUP_MSG_LAST_TIMER", time);
	}
	
	@Override
	protected boolean hasBackupFail(Bundle bundle) {
		int result = bundle.getInt("result");
		// Only codes 0 and 100 are non-failures here; unlike contacts, 110 counts as a failure.
		return result != 0 && 100 != result;
	}

	@Override
	protected void reloadStatisticsData() {
		try {
			StatisticsInfoDataSource.getInstance(context).reloadSmsData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected boolean hasBackupSuccess(Bundle bundle) {
		int result = bundle.getInt("result");
		int countOfAdd = bundle.getInt("countOfAdd");
		int countOfUpdate = bundle.getInt("countOfUpdate");
		// Only the add and update counts are read, so code 0 with both of them zero is neither
		// success nor failure here.
		return result == 0 && (countOfAdd > 0 || countOfUpdate > 0);
	}
	
	@Override
	protected long getLastIntervalRate() {
		return lastIntervalRate;
	}
	
	@Override
	protected void saveLastIntervalRate(long time) {
		AutoBackupSms.lastIntervalRate = time;
	}
	
	@Override
	protected int getRetryCount() {
		return retryCount;
	}
	
	@Override
	protected void addRetryCount() {
		retryCount++;
	}
	
	@Override
	protected void resetRetryCount() {
		retryCount = 0;
	}

	@Override
	protected void showFailNotification() {
		showNotification(context.getString(R.string.tip_auto_backup_sms_fail), context.getString(R.string.tip_backup_sms_notification));
	}
	
	@Override
	protected void showSuccessNotification(Bundle bundle) {
		String title = context.getString(R.string.tip_auto_backup_sms_success);
		if (bundle != null) {
			int countOfAdd = bundle.getInt("countOfAdd");
			// The notification reports added messages only; when countOfAdd is 0, nothing is
			// shown, even if updates happened.
			if (countOfAdd > 0) {
				showNotification(title, context.getString(R.string.tip_auto_backup_sms_success_desc_add, countOfAdd));
			}
		}
	}
	
	@Override
	protected void backup() {
		// Only onFinish does anything: it passes the result to onBackupFinished, and both progress
		// callbacks are empty.
		smsManager.startBackup(context, new ProgressListener() {
			@Override
			public void onTransferProgress(int status, int[] progressFactor, Bundle bundle) {
			}
			
			@Override
			public void onProgress(int status, int[] progressFactor, Bundle bundle) {
			}
			
			@Override
			public void onFinish(Bundle result) {
				onBackupFinished(result);
			}
		});
	}
	
	@Override
	protected int getNotificationId() {
		return 1;
	}

	@Override
	protected String getTickerText() {
		return context.getString(R.string.tip_auto_backup_sms_ticker);
	}
}
