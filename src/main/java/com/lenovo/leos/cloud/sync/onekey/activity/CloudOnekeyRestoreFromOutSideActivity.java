/*
 * The same one-key restore screen, for callers outside the app: it reports the outcome through
 * setResult and then finishes, with -3 for back, -2 for a failed login, and the task status
 * screen's own result passed on unchanged. The list is filled only after LoginAuthenticator
 * confirms a login. onCreate and onDestroy raise and lower ApplicationUtil's background task count
 * as a pair. onCreate also records whether one of the two restore actions started the screen, and
 * this flag is passed on to TaskStatusListFromOutSideActivity.
 */
package com.lenovo.leos.cloud.sync.onekey.activity;

import android.content.Intent;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.activity.TaskStatusListFromOutSideActivity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

/**
 * 对外调用恢复界面
 * @see CloudOnekeyRestoreActivity
 * 
 *
 */
public class CloudOnekeyRestoreFromOutSideActivity extends CloudOnekeyRestoreActivity {
    private static final String ACTION_NAME_RESTORE_BU = "com.lenovo.leos.cloud.sync.CLOUD_RESTORE";
    private static final String ACTION_NAME_RESTORE = "com.lenovo.leos.cloud.sync.CLOUD_ONEKEY_RESTORE";

    @Override
    public void onBackPressed() {
        // Back goes through doClickBack, so the caller always gets the -3 result.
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
        LoginAuthenticator mLoginAuthenticator = new LoginAuthenticator(this);
        // The inherited list filling runs only after a successful login check. When the server
        // can't be reached, nothing happens and the screen stays as it is.
        mLoginAuthenticator.hasLogin("", new LoginAuthenticator.Callback(){

            @Override
            public void onSuccess(String uid, String extra) {
                CloudOnekeyRestoreFromOutSideActivity.super.fillListData();
            }

            @Override
            public void onFail(int errCode, String retMessage) {
                doLoginFail();
            }

            @Override
            public void onServerUnReachable() {
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This increase is matched by the decrease in onDestroy.
        ApplicationUtil.increaseBackgroundTask();
        this.trackOnCreate(this, "V2_EXTERNAL_RESTORE_ONEKEY_CLICK");
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Either action name marks the screen as started by an action; any other intent, including
        // one with no action, leaves the flag false.
        if(ACTION_NAME_RESTORE.equals(intent.getAction())
                || ACTION_NAME_RESTORE_BU.equals(intent.getAction())){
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
        Intent intent = new Intent(this,TaskStatusListFromOutSideActivity.class);
        intent.putExtra("isStartByAction", isStartByAction);
        // Request code 2 is matched in onActivityResult, which passes the result on to the caller.
        startActivityForResult(intent,2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle bundle = (data == null) ? null : data.getExtras();
        LogUtil.e("requestCode:" + requestCode, "resultCode:" + resultCode + ",data:" + bundle);
        if(requestCode == 2){
            // The task screen's result code and data go back to the external caller unchanged, and
            // this screen closes.
            setResult(resultCode, data);
            finish();
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
