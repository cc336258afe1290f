/*
 * Runs the SD-card main screen when it is opened from outside the app and hands the restore
 * outcome back to the caller. It counts itself as a background task from onCreate to onDestroy,
 * and it refuses to start while an SD-card task is already running. Restores go to
 * RestoreConfirmFromOutSideActivity for a result, and the back button returns the stored code and
 * data.
 */
package com.lenovo.leos.cloud.sync.sdcard.activity;

import android.content.Intent;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.sdcard.manager.SdcardTaskHolderManager;

public class OnekeyRestoreFromOutSideActivity extends SDCardMainActivity {
	private final int REQUEST_CODE_OUTSIDE = 1;
	private Intent data;
	/**
	 * Returned to the caller when no restore result with data has come back.
	 */
	private int resultCode = -3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The count goes up before the running-task check, so an early finish is still matched by
		// the decrease in onDestroy.
		ApplicationUtil.increaseBackgroundTask();
		trackOnCreate(this, "V2_EXTERNAL_SDCARD_RESTORE_ONEKEY_CLICK");
		super.onCreate(savedInstanceState);
		if(SdcardTaskHolderManager.isTaskRunning()) {
			ToastUtil.showMessage(this, getString(R.string.onekey_running_msg));
			finish();
			return;
		} else {
			BackgroundDataTools.CTAReaperInit();
		}
	}
	
	@Override
	public void onBackPressed() {
		doClickBack();
	}

	@Override
	protected void doClickBack() {
		setResult(resultCode, data);
		finish();
	}

	@Override
	protected void doStartRestoreActivity(Intent intent) {
		startActivityForResult(intent, REQUEST_CODE_OUTSIDE);
	}

	@Override
	protected Intent getRestoreIntent() {
		return new Intent(this, RestoreConfirmFromOutSideActivity.class);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CODE_OUTSIDE) {
			this.data = data;
			// The data is always stored, but the result code changes only when data is present, so
			// a result without data keeps -3.
			if(data != null) {
				this.resultCode = resultCode;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onDestroy() {
		ApplicationUtil.decreaseBackgroundTask(this);
		super.onDestroy();
	}
}
