/*
 * Logs an external SD card one-key backup event before super.onCreate and returns, through
 * getActionIntent, an intent for OnekeyBackupFromOutSideActivity for BaseCheckCTAActivity to use.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Intent;
import android.os.Bundle;

public class CheckCTAOnekeyBackupFromOutSideActivity extends BaseCheckCTAActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		trackOnCreate(this, "V2_EXTERNAL_SDCARD_BACKUP_ONEKEY_CLICK");
		super.onCreate(savedInstanceState);
	};

	@Override
	protected Intent getActionIntent() {
		Intent intent = new Intent(this, OnekeyBackupFromOutSideActivity.class);
		return intent;
	}

}
