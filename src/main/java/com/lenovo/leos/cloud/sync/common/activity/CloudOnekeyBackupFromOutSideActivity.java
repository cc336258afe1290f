/*
 * Runs the cloud backup screen when it is started from outside the app. A background task counter
 * goes up in onCreate and down in onDestroy. The activity records whether it was started by one of
 * two action strings. When no user is logged in, it backs up all local apps instead of the
 * cloud-checked list. Back press and login failure finish with result codes -3 and -2, and the
 * task status screen's result is passed on to the caller.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Intent;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppLoader;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

import java.io.IOException;
import java.util.List;

public class CloudOnekeyBackupFromOutSideActivity extends CloudOnekeyBackupActivity{

	private static final String ACTION_NAME_BACKUP = "com.lenovo.leos.cloud.sync.CLOUD_ONEKEY_BACKUP";
	private static final String ACTION_NAME_BACKUP_BU = "com.lenovo.leos.cloud.sync.CLOUD_BACKUP";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Paired with decreaseBackgroundTask in onDestroy, so every create is balanced by one
		// decrement.
		ApplicationUtil.increaseBackgroundTask();
		trackOnCreate(this, "V2_EXTERNAL_BACKUP_ONEKEY_CLICK");
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Either action string sets the flag, which is later passed to the task status screen.
		if (ACTION_NAME_BACKUP.equals(intent.getAction()) || ACTION_NAME_BACKUP_BU.equals(intent.getAction())) {
			isStartByAction = true;
		} else {
			isStartByAction = false;
		}
	}

	@Override
	public void onBackPressed() {
		doClickBack();
	}

	@Override
	protected void doClickBack() {
		// -3 marks a back press and -2 marks a login failure, so the caller can tell them apart.
		setResult(-3, null);
		finish();
	}

	@Override
	protected void doLoginFail() {
		setResult(-2, null);
		finish();
	}

	@Override
	protected void onDestroy() {
		ApplicationUtil.decreaseBackgroundTask(this);
		super.onDestroy();
	}

	// 未登录时备份本地全部APP
	@Override
	protected List<AppInfo> getBackupedAppInfo() throws IOException {
		if (LsfWrapper.isUserLogin(getApplicationContext())) {
			return super.getBackupedAppInfo();
		} else {
			return LocalAppLoader.getLocalAllAppList();
		}
	}

    @Override
    protected void startActivityBytask() {
        Intent intent = new Intent(this, TaskStatusListFromOutSideActivity.class);
        intent.putExtra("isStartByAction", isStartByAction);
        this.startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 matches startActivityForResult in startActivityBytask; the result is
        // passed on unchanged and this screen closes.
        if (requestCode == 2) {
            setResult(resultCode, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
