/*
 * Restore confirm screen whose finish click sends the task result instead.
 */
package com.lenovo.leos.cloud.sync.sdcard.activity;

public class RestoreConfirmFromOutSideActivity extends RestoreConfirmActivity {

    @Override
    protected void onFinishClick() {
        sendTaskResult();
    }
}
