/*
 * Runs the SD-card history screen as an entry point started from outside the normal flow, and
 * sends the result of the confirm screen back to its caller. It counts itself as a background task
 * from onCreate to onDestroy and closes at once if an SD-card task is already running. A chosen
 * backup opens RestoreConfirmFromOutSideActivity for a result, and pressing back returns the
 * stored code and data.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Intent;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.sdcard.SDHistoryActivity;
import com.lenovo.leos.cloud.sync.common.activity.sdcardHolder.SdcardTaskHolderManager;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;

public class OnekeyRestoreFromOutSideActivity extends SDHistoryActivity{

    private final int REQUEST_CODE_OUTSIDE = 1;
    /**
     * Returned to the caller as -3 unless the confirm screen comes back with non-null data.
     */
    private int resultCode = -3;
    private static boolean add = false;
    private Intent data;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The increment comes before the running-task check, so the decrement in onDestroy still
        // balances it when finish() is called right away.
        ApplicationUtil.increaseBackgroundTask();
        trackOnCreate(this, "V2_EXTERNAL_SDCARD_RESTORE_ONEKEY_CLICK");
        super.onCreate(savedInstanceState);
        if(SdcardTaskHolderManager.isTaskRunning()){
            ToastUtil.showMessage(OnekeyRestoreFromOutSideActivity.this, getString(R.string.onekey_running_msg));
            finish();
        }else{
            BackgroundDataTools.CTAReaperInit();
        }
    }
    @Override
    public void onBackPressed(){
        doClickBack();
    }
    @Override
    protected void doClickBack(){
        setResult(resultCode, data);
        finish();
    }
    @Override
    protected Intent getStartedIntent(){
        return new Intent(this, RestoreConfirmFromOutSideActivity.class);
    }
    @Override
    protected void doStartActivity(Intent intent){
        startActivityForResult(intent, REQUEST_CODE_OUTSIDE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == REQUEST_CODE_OUTSIDE){
            this.data = data;
            // The data is stored even when null, but the result code is replaced only when data
            // came back. A confirm screen closed without data therefore still reports -3.
            if(data != null){
                this.resultCode = resultCode;
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    protected void onDestroy(){
        ApplicationUtil.decreaseBackgroundTask(this);
        super.onDestroy();
    }
}
