/*
 * Decides whether a backup reminder is due for each data type by running the factory's checks
 * against the stored context and turning each BackupResult into a yes or no. Contacts count any
 * add, update or delete, but fewer than DELETE_CHECK deletions are required. SMS and call log also
 * need the newTimeSum flag, and photos count any change. buildIntent then opens the tip screen for
 * the chosen check type.
 */
package com.lenovo.leos.cloud.sync.common.remind.service;

import android.content.Context;
import android.content.Intent;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.common.BackupResult;
import com.lenovo.leos.cloud.sync.common.activity.v4.BackupTipActivity;
import com.lenovo.leos.cloud.sync.common.remind.CheckFactory;
import com.lenovo.leos.cloud.sync.common.remind.ICheck;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

public class BackupRemindManager {
	private Context context;

	/**
	 * These values are what buildIntent stores as the "remindType" extra.
	 */
	public static final int NEVER_CHECK = 0; // 从来没有做过备份检测
	public static final int NEW_VERSION_CHECK = 1;
	public static final int CONTACT_CHECK = 2;
	public static final int SMS_CHECK = 3;
	public static final int PHOTO_CHECK = 4;

	/**
	 * From this many local contact deletions upward, the reminder is withheld and contact auto
	 * sync is switched off.
	 */
	private static final int DELETE_CHECK = 30; //本地删除 提醒 认定值

	private ICheck<BackupResult> neverCheck;
	private ICheck<Boolean> newVersionCheck;
	private ICheck<BackupResult> contactCheck;
	private ICheck<BackupResult> smsCheck;
	private ICheck<BackupResult> photoCheck;
	private ICheck<BackupResult> calllogCheck;
	private ICheck<BackupResult> smsAutoCheck;
	private ICheck<BackupResult> calllogAutoCheck;


	/**
	 * True only for a non-null result with at least one add, update or delete; for example, 0/0/0
	 * gives false.
	 */
	private boolean check(BackupResult br) {
		if (br == null || (br.opAdd == 0 && br.opUpdate == 0 && br.opDelete == 0)) {
			return false;
		}
		return true;
	}

	/**
	 * A null result or one with no changes gives false; otherwise newTimeSum decides, so opAdd=2
	 * with newTimeSum false still gives false.
	 */
	private boolean checkTimeSum(BackupResult br) {
		if (br != null && br.opAdd == 0 && br.opUpdate == 0 && br.opDelete == 0) {
			return false;
		}

		if (br != null && br.newTimeSum) {
			return true;
		}

		return false;
	}

	public BackupRemindManager(Context context) {
		this.context = context;
		neverCheck = CheckFactory.getNeverCheckInstance();
		newVersionCheck = CheckFactory.getNewVersionCheckInstance();
		contactCheck = CheckFactory.getContactCheckInstance();
		smsCheck = CheckFactory.getSmsCheckInstance();
		photoCheck = CheckFactory.getPhotoCheckInstance();
		calllogCheck = CheckFactory.getCalllogCheckInstance();
		smsAutoCheck = CheckFactory.getSmsCheckAutoInstance();
		calllogAutoCheck = CheckFactory.getCalllogAutoCheckInstance();
	}

	/**
	 * The reminder screen for the check (NEVER_CHECK .. PHOTO_CHECK) that found something: the
	 * backup tip screen, in a new task since reminders start from the background.
	 */
	public Intent buildIntent(int checkType) {
		Intent intent = new Intent(context, BackupTipActivity.class);
		intent.putExtra("remindType", checkType);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public boolean checkForNewVersion() {
		return newVersionCheck.check(context);
	}

	public boolean checkForNeverBackup() {
		// This assumes the never check returns a non-null result, because backuped is read
		// directly.
		return !neverCheck.check(context).backuped;
	}

	public boolean checkForContactBackup() {
		BackupResult br = contactCheck.check(context);
		return check(br);
	}

	public BackupResult getContactBackupResult(){
		// Every call runs the contact check again and does not reuse an earlier result.
		BackupResult br = contactCheck.check(context);
		return br;
	}

	public boolean checkForContactAutoBackup() {
		BackupResult br = getContactBackupResult();
		return contactAutoBackupcheck(br);
	}

	public boolean checkForContactLocalDelete(){
		LogHelper.d("", "Contectdel--checkForContactLocalDelete");
		BackupResult br = getContactBackupResult();
		return isSmallerDeleteCheck(br);
	}

	/**
	 * Needs at least one change and then passes through isSmallerDeleteCheck. For example, add 5
	 * and delete 3 gives true, and all zeros gives false without touching the sync switch.
	 */
	public boolean contactAutoBackupcheck(BackupResult br) {
		boolean check = false;
		if (br != null && (br.opAdd != 0 || br.opUpdate != 0 || br.opDelete != 0))
			check = true;
		if(check){
			check = isSmallerDeleteCheck(br);
		}
		return check;
	}

	/**
	 * The result must be non-null. opDelete 29 gives true; opDelete 30 gives false and also saves
	 * CONTACT_IS_AUTO_SYNC as false, even when it is called only as a query.
	 */
	public boolean isSmallerDeleteCheck(BackupResult br) {
		LogHelper.d("", "Contectdel--checkForContactLocalDelete="+br.opDelete);
		boolean check = false;
		if(DELETE_CHECK <= br.opDelete){
			SyncSwitcherManager.saveBoolean("CONTACT_IS_AUTO_SYNC", false);
		}
		if (br.opDelete < DELETE_CHECK)
			check = true;
		return check;
	}

	public boolean checkForSmsBackup() {
		BackupResult br = smsCheck.check(context);
		return checkTimeSum(br);
	}
	
	public boolean checkForSmsAutoBackup() {
		BackupResult br = smsAutoCheck.check(context);
		return checkTimeSum(br);
	}

	public boolean checkForPhotoBackup() {
		BackupResult br = photoCheck.check(context);
		return check(br);
	}
	
	public boolean checkForCalllogBackup() {
		BackupResult br = calllogCheck.check(context);
		return checkTimeSum(br);
	}
	
	public boolean checkForCalllogAutoBackup() {
		BackupResult br = calllogAutoCheck.check(context);
		return checkTimeSum(br);
	}

	/**
	 * A null check or a null result gives false; otherwise this is the same any-change rule as
	 * check(BackupResult).
	 */
	public boolean check(ICheck<BackupResult> check) {
		boolean checkFlag = false;
		if (check == null)
			return checkFlag;
		BackupResult br = check.check(context);
		if (br != null)
			checkFlag = check(br);
		return checkFlag;
	}

}
