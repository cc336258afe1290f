/*
 * Restore confirmation screen whose finish action sends the task result instead.
 */
package com.lenovo.leos.cloud.sync.common.activity;

public class RestoreConfirmFromOutSideActivity extends RestoreConfirmActivity {
    
    @Override
    protected void onFinishClick() {
        sendTaskResult();
    }
}
