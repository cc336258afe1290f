/*
 * Runs the SD-card backup when started from outside the app. A background-task count is raised in
 * onCreate and lowered in onDestroy. Creation tracks the launch and closes at once with a toast
 * when an SD-card task is already running. Back returns result -3, a finish click sends the task
 * result, and the warning dialog is suppressed.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.sdcardHolder.SdcardTaskHolderManager;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;

public class OnekeyBackupFromOutSideActivity extends OnekeyBackupActivity {

 private static boolean add = false;
	 
 private boolean finish = false;
 
 @Override
 protected void onCreate(Bundle savedInstanceState) {
	 // Raised before super.onCreate and lowered in onDestroy, so the early-finish path stays
	 // balanced, since onDestroy still runs after finish.
	 ApplicationUtil.increaseBackgroundTask();
	 trackOnCreate(this,"V2_EXTERNAL_SDCARD_BACKUP_ONEKEY_CLICK");
	 super.onCreate(savedInstanceState);
	 mContext = this;
	 if (SdcardTaskHolderManager.isTaskRunning()) {
		 ToastUtil.showMessage(this, getString(R.string.onekey_running_msg));
		 finish();
	 }else{
		 BackgroundDataTools.CTAReaperInit();
	 }
 }
	 
	 @Override
	public void onBackPressed() {
		 doClickBack();
	}
	
	@Override
	protected void doClickBack() {
		// The caller receives result code -3 with no data.
		setResult(-3, null);
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	 @Override
	protected void onFinishClick() {
		sendTaskResult();
	}
	 
	/**
	 * Left empty, so the app list loads without the warning dialog or its cloud redirect.
	 */
	@Override
	protected void showWarnningDialog() {
	}
	 
	 @Override
	protected void onDestroy() {
		ApplicationUtil.decreaseBackgroundTask(this);
		super.onDestroy();
	}
}
