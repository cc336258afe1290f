/*
 * On each broadcast, fetches the contact and SMS singletons, which also refreshes their context.
 * For each one it runs the interval-rate, cycle and network/login checks in that order, and starts
 * a backup only when all three pass. Contacts are checked first, and the SMS checks run whatever
 * the contact outcome was.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 根据用户选择的执行策略，进行自动备份
 * 
 */
public class AutoBackupReceiver extends BroadcastReceiver {
	public static final int SMS_NOTIFICATION_ID = 0;
	public static final int CONTACT_NOTIFICATION_ID = 1;
	// 短信自动备份管理类
	private AutoBackupManager smsBackupManager;
	// 通讯录自动备份管理类
	private AutoBackupManager contactBackupManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		contactBackupManager = AutoBackupContact.getInstance(context);
		smsBackupManager = AutoBackupSms.getInstance(context);

		// 容许备份通讯录
		if (contactBackupManager.checkIntervalRate()) {
			// 检测是否在备份周期内
			if (contactBackupManager.checkCycle()) {
				// 检测网络和登录状态
				if (contactBackupManager.checkNetworkAndLogin()) {
					contactBackupManager.backup();
				}
			}
		}
		
		// 容许备份短信
		if (smsBackupManager.checkIntervalRate()) {
			// 检测是否在备份周期内
			if (smsBackupManager.checkCycle()) {
				// 检测网络和登录状态
				if (smsBackupManager.checkNetworkAndLogin()) {
					smsBackupManager.backup();
				}
			}
		}
	}

}
