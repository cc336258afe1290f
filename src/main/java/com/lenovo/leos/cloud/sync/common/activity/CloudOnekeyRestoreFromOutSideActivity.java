/*
 * Restore screen opened from outside the app, which reports how it ended to its caller. It fills
 * the list only after a login check passes. It returns -3 on back and -2 on login failure, and
 * passes the task status screen's result on unchanged. Between onCreate and onDestroy it counts as
 * a background task in ApplicationUtil.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

public class CloudOnekeyRestoreFromOutSideActivity extends
		CloudOnekeyRestoreActivity {

	private static final String ACTION_NAME_RESTORE_BU = "com.lenovo.leos.cloud.sync.CLOUD_RESTORE";
	private static final String ACTION_NAME_RESTORE = "com.lenovo.leos.cloud.sync.CLOUD_ONEKEY_RESTORE";

	@Override
	public void onBackPressed() {
		// Routing the system back key through doClickBack makes the caller receive -3 instead of a
		// default cancel.
		doClickBack();
	}

	@Override
	protected void doClickBack() {
		setResult(-3, null);
		finish();
	}

	@Override
	protected void doLoginFail() {
		setResult(-2, null);
		finish();
	}

	@Override
	protected void fillListData() {
		LoginAuthenticator localLoginAuthenticator = new LoginAuthenticator(
				this);
		// The list is filled only after login succeeds; if the server is unreachable the screen
		// stays unfilled and open.
		localLoginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
			@Override
			public void onSuccess(String acount, String realmId) {
				CloudOnekeyRestoreFromOutSideActivity.super.fillListData();
			}

			@Override
			public void onServerUnReachable() {
			}

			@Override
			public void onFail(int code, String errorMsg) {
				doLoginFail();
			}

		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Increased before super.onCreate and paired with the decrease in onDestroy, so the count
		// covers this screen's whole lifetime.
		ApplicationUtil.increaseBackgroundTask();
		trackOnCreate(this, "V2_EXTERNAL_RESTORE_ONEKEY_CLICK");
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Either restore action marks the launch as by action, and startActivityBytask passes that
		// to the task status screen.
		if (ACTION_NAME_RESTORE.equals(intent.getAction())
				|| ACTION_NAME_RESTORE_BU.equals(intent.getAction())) {
			isStartByAction = true;
		} else {
			isStartByAction = false;
		}
	}

	@Override
	protected void onDestroy() {
    	ApplicationUtil.decreaseBackgroundTask(this);
		super.onDestroy();
	}
	
	@Override
	protected void startActivityBytask() {
		Intent localIntent = new Intent(this,
				TaskStatusListFromOutSideActivity.class);
		localIntent.putExtra("isStartByAction", isStartByAction);
		startActivityForResult(localIntent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("requestCode:" + requestCode, "resultCode:" + resultCode
				+ ",data:" + (data == null ? null : data.getExtras()));
		// Whatever the task status screen returns for request 2 is forwarded unchanged to this
		// screen's caller, and this screen closes.
		if (2 == requestCode) {
			setResult(resultCode, data);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
