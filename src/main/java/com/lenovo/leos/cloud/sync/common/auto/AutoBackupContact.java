/*
 * Adapts the shared auto-backup flow of AutoBackupManager to contacts: it reads the contact backup
 * cycle and last-run time from settings, starts a contact backup through ContactManagerImpl, and
 * reads the result bundle's code and change counts to decide on failure, success and the
 * notification text. One instance is reused across calls, and its context is replaced on each
 * getInstance. The interval rate and retry count live in static fields, so they last only as long
 * as the process and are shared by every caller.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.contact.manager.ContactManager;
import com.lenovo.leos.cloud.sync.contact.manager.impl.ContactManagerImpl;

/**
 * 自动备份通讯录
 * 
 */
public class AutoBackupContact extends AutoBackupManager {
	/**
	 * Held in memory only, unlike the last-run time, which goes to settings; it starts again at 0
	 * when the process does.
	 */
	private static long lastIntervalRate = 0;
	private static int retryCount = 0;
	private static AutoBackupContact autoBackupContact;
	private ContactManager contactManager = ContactManagerImpl.getInstance();

	private AutoBackupContact(Context context) {
		super(context);
	}

	/**
	 * Lazily creates the single instance; later calls keep it but swap in the given context, so
	 * settings reads and notifications use the newest caller's context.
	 */
	public static AutoBackupContact getInstance(Context context) {
		if (autoBackupContact == null) {
			autoBackupContact = new AutoBackupContact(context);
		}

		autoBackupContact.setContext(context);
		return autoBackupContact;
	}

	@Override
	protected int getBackupCycle() {
		return SettingTools.readInt(context,
				"CONTACT_AUTO_BACKUP_CYCLE_NEW", -1);
	}

	@Override
	protected long getInterval() {
		// Converts the cycle from hours to milliseconds: 24 gives 24*3600*1000 = 86,400,000, and
		// the unset default of -1 gives -3,600,000.
		return getBackupCycle() * 3600 * 1000l;
	}

	@Override
	protected long getLastTime() {
		return SettingTools.readLong(context,
				"AUTO_BACKUP_CONTACT_LAST_TIMER", -1);
	}

	@Override
	protected void saveLastTime(long time) {
		SettingTools.saveLong(context,
				"AUTO_BACKUP_CONTACT_LAST_TIMER", time);
	}

	@Override
	protected boolean hasBackupFail(Bundle bundle) {
		int result = bundle.getInt("result");
		// Result codes 0, 100 and 110 are not failures; any other code is.
		return result != 0
				&& 100 != result
				&& 110 != result;
	}

	@Override
	protected void reloadStatisticsData() {
		try {
			StatisticsInfoDataSource.getInstance(context)
					.reloadContactData();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected boolean hasBackupSuccess(Bundle bundle) {
		int result = bundle.getInt("result");
		int countOfAdd = bundle.getInt("countOfAdd");
		int countOfUpdate = bundle.getInt("countOfUpdate");
		int countOfDel = bundle.getInt("countOfDel");
		
		int countOfLocalMerge = bundle.getInt("countOfLocalMerge");
		int countOfCloudMerge = bundle.getInt("countOfCloudMerge");
		// Needs code 0 and at least one positive count, so a run with code 0 that changed nothing
		// counts as neither success nor failure here.
		return result == 0 && (
				countOfAdd > 0 || countOfUpdate > 0 || countOfDel > 0 
				|| countOfLocalMerge > 0 || countOfCloudMerge > 0);
	}

	@Override
	protected long getLastIntervalRate() {
		return lastIntervalRate;
	}

	@Override
	protected void saveLastIntervalRate(long time) {
		AutoBackupContact.lastIntervalRate = time;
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
		showNotification(context.getString(R.string.tip_auto_backup_contact_fail),
				context.getString(R.string.tip_backup_contact_notification));
	}

	@Override
	protected void showSuccessNotification(Bundle bundle) {
		String title = context.getString(R.string.tip_auto_backup_contact_success);
		StringBuilder descBuilder = new StringBuilder();
		if (bundle != null) {
			int countOfAdd = bundle.getInt("countOfAdd");
			int countOfUpdate = bundle
					.getInt("countOfUpdate");
			int countOfDel = bundle.getInt("countOfDel");
			
			int countOfLocalMerge = bundle.getInt("countOfLocalMerge");
			int countOfCloudMerge = bundle.getInt("countOfCloudMerge");
			
			if (countOfAdd > 0) {
				descBuilder
						.append(context
								.getString(
										R.string.tip_auto_backup_contact_success_desc_add,
										countOfAdd));
			}
			if (countOfUpdate > 0) {
				descBuilder
						.append(context
								.getString(
										R.string.tip_auto_backup_contact_success_desc_update,
										countOfUpdate));
			}
			if (countOfDel > 0) {
				descBuilder
						.append(context
								.getString(
										R.string.tip_auto_backup_contact_success_desc_delete,
										countOfDel));
			}
			
			if (countOfLocalMerge > 0) {
				descBuilder
						.append(context
								.getString(
										R.string.tip_auto_backup_contact_success_desc_local_merge,
										countOfLocalMerge));
			}
			
			if (countOfCloudMerge > 0) {
				descBuilder
						.append(context
								.getString(
										R.string.tip_auto_backup_contact_success_desc_cloud_merge,
										countOfCloudMerge));
			}
			
			// No notification is shown when every count is zero or the bundle is null. Only the
			// single last ',' in the joined text is deleted, wherever it sits; any earlier commas
			// stay.
			if (countOfAdd > 0 || countOfUpdate > 0 || countOfDel > 0 
					|| countOfLocalMerge > 0 || countOfCloudMerge > 0) {
				if (descBuilder.length() > 0 && descBuilder.lastIndexOf(",") != -1) {
					descBuilder.deleteCharAt(descBuilder.lastIndexOf(","));
				}
				showNotification(title, descBuilder.toString());
			}
		}
	}

	@Override
	protected void backup() {
		// Progress callbacks are ignored; only onFinish passes the result bundle back to
		// onBackupFinished in the base class.
		contactManager.startBackup(context, new ProgressListener() {

			@Override
			public void onProgress(int status, int[] progressFactor, Bundle bundle) {
			}

			@Override
			public void onFinish(Bundle result) {
				onBackupFinished(result);
			}

			@Override
			public void onTransferProgress(int status, int[] progressFactor, Bundle bundle) {
			}
		});
	}

	@Override
	protected int getNotificationId() {
		return 2;
	}

	@Override
	protected String getTickerText() {
		return context.getString(R.string.tip_auto_backup_contact_ticker);
	}

}
