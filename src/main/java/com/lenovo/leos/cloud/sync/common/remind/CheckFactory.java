/*
 * Gives callers the shared check objects behind the backup reminders. Each getter returns the
 * getInstance singleton of one check class, typed by the result its check method returns.
 */
package com.lenovo.leos.cloud.sync.common.remind;

import com.lenovo.leos.cloud.lcp.sync.modules.common.BackupResult;
import com.lenovo.leos.cloud.sync.common.remind.service.CalllogAutoBackupCheck;
import com.lenovo.leos.cloud.sync.common.remind.service.CalllogCheck;
import com.lenovo.leos.cloud.sync.common.remind.service.ContactCheck;
import com.lenovo.leos.cloud.sync.common.remind.service.NewVersionCheck;
import com.lenovo.leos.cloud.sync.common.remind.service.PhotoCheck;
import com.lenovo.leos.cloud.sync.common.remind.service.SmsAutoBackupCheck;
import com.lenovo.leos.cloud.sync.common.remind.service.SmsCheck;

public class CheckFactory {

	/**
	 * Returns the ContactCheck singleton, the same object that getContactCheckInstance returns, so
	 * a caller that holds both references has one check.
	 */
	public static ICheck<BackupResult> getNeverCheckInstance() {
		return ContactCheck.getInstance();
	}

	/**
	 * The only check here that reports a plain Boolean instead of a BackupResult.
	 */
	public static ICheck<Boolean> getNewVersionCheckInstance() {
		return NewVersionCheck.getInstance();
	}

	public static ICheck<BackupResult> getContactCheckInstance() {
		return ContactCheck.getInstance();
	}

	public static ICheck<BackupResult> getSmsCheckInstance() {
		return SmsCheck.getInstance();
	}

	public static ICheck<BackupResult> getPhotoCheckInstance() {
		return PhotoCheck.getInstance();
	}


	public static ICheck<BackupResult> getCalllogCheckInstance() {
		return CalllogCheck.getInstance();
	}
	
	/**
	 * The auto variants call the metadata managers' checkAutoBackup instead of checkBackup.
	 */
	public static ICheck<BackupResult> getCalllogAutoCheckInstance() {
		return CalllogAutoBackupCheck.getInstance();
	}

	public static ICheck<BackupResult> getSmsCheckAutoInstance() {
		return SmsAutoBackupCheck.getInstance();
	}
}
