/*
 * Full-backup screen for launches from outside the app. It counts as a background task from
 * onCreate until onDestroy, and records whether it was opened by one of two backup actions. It
 * returns result -3 on back and -2 on login failure. When the user is logged out it falls back to
 * the local app list, and it passes the task-status screen's result straight back to its caller.
 */
package com.lenovo.leos.cloud.sync.onekey.activity;

import android.content.Intent;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppLoader;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.common.activity.TaskStatusListFromOutSideActivity;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

import java.io.IOException;
import java.util.List;

public class CloudOnekeyBackupFromOutSideActivity extends CloudOnekeyBackupActivity {
    
    private static final String ACTION_NAME_BACKUP = "com.lenovo.leos.cloud.sync.CLOUD_ONEKEY_BACKUP";
    private static final String ACTION_NAME_BACKUP_BU = "com.lenovo.leos.cloud.sync.CLOUD_BACKUP";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Balanced by the decrease in onDestroy.
        ApplicationUtil.increaseBackgroundTask();
        trackOnCreate(CloudOnekeyBackupFromOutSideActivity.this, "V2_EXTERNAL_BACKUP_ONEKEY_CLICK");
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Only these two actions set the flag; any other action, including none, clears it.
        if(ACTION_NAME_BACKUP.equals(intent.getAction()) || ACTION_NAME_BACKUP_BU.equals(intent.getAction())){
            isStartByAction = true;
        }else{
            isStartByAction = false;
        }
    } 
    
    @Override
    public void onBackPressed() {
        doClickBack();
    }
    
    @Override
    protected void doClickBack() {
        // Back, by key or by button, always closes the screen with result -3.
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

    @Override
    protected List<AppInfo> getBackupedAppInfo() throws IOException {
        // Without a login the cloud checksum query is skipped and every local app is listed.
        if (LsfWrapper.isUserLogin(getApplicationContext()))
            return super.getBackupedAppInfo();
        return LocalAppLoader.getLocalAllAppList();
    }
    
    @Override
    protected void startActivityBytask(){
        Intent intent = new Intent(this,TaskStatusListFromOutSideActivity.class);
        intent.putExtra("isStartByAction", isStartByAction);
        // Request code 2 marks this launch, so onActivityResult can relay its result to the caller
        // and close.
        startActivityForResult(intent, 2);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 2){
            setResult(resultCode, data);            
            finish();
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
