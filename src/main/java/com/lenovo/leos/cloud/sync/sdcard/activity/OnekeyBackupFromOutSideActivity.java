/*
 * One-key SD card backup started from outside the app. The background-task counter is raised in
 * onCreate and lowered in onDestroy. If an SD card task is already running, the screen toasts and
 * closes at once. There is no warning dialog, back and the back button report resultCode, and
 * finishing reports through sendTaskResult().
 */
package com.lenovo.leos.cloud.sync.sdcard.activity;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.sdcard.manager.SdcardTaskHolderManager;

public class OnekeyBackupFromOutSideActivity extends OnekeyBackupActivity {
    /**
     * Passed to sendTaskResult on back; nothing in this class reassigns it, so back reports -3.
     */
    private int resultCode = -3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The counter is raised before the early-exit check. onDestroy still runs after finish(),
        // so the matching decrease always follows.
        ApplicationUtil.increaseBackgroundTask();
        trackOnCreate(this, "V2_EXTERNAL_SDCARD_BACKUP_ONEKEY_CLICK");
        super.onCreate(savedInstanceState);
        mContext = this;
        if(SdcardTaskHolderManager.isTaskRunning()) {
            ToastUtil.showMessage(this, getString(R.string.onekey_running_msg));
            finish();
            return;
        }
        BackgroundDataTools.CTAReaperInit();
    }

    @Override
    protected void showWarnningDialog() {
    }

    @Override
    public void onBackPressed() {
        // Back from the system button and from the app's own back action both go through
        // doClickBack, which reports the result and then finishes.
        doClickBack();
    }

    @Override
    protected void doClickBack() {
        sendTaskResult(resultCode);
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

    @Override
    protected void onDestroy() {
        ApplicationUtil.decreaseBackgroundTask(this);
        super.onDestroy();
    }
}
