/*
 * Handles a notification tap without showing any UI. It reads the notification id and an operation
 * type from the intent, and on a restore failure it restarts the matching restore task. A finally
 * block cancels the notification when the id is positive and always finishes the activity.
 */
package com.lenovo.leos.cloud.sync.zuiguide.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil;
import com.lenovo.leos.cloud.sync.zuiguide.activity.util.RestoreStatusHelper;

public class ZuiGuideNotifyHelperActivity extends Activity {

    public static final String KEY_NOTIFY_ID = "KEY_NOTIFY_ID";
    public static final String KEY_NOTIFY_OPERATION_TYPE = "KEY_NOTIFY_OPERATION_TYPE";
    public static final String KEY_NOTIFY_RESTORE_TASKID = "KEY_NOTIFY_RESTORE_TASKID";

    /**
     * A missing operation type defaults to OPERATION_TYPE_CLEAR, which does nothing beyond the
     * cancel in the finally block.
     */
    public static final int OPERATION_TYPE_CLEAR = 0;
    public static final int OPERATION_TYPE_RESTORE_FAIL = 1;

    private static final String TAG = "ZuiGuideNotifyHelperActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declared outside the try so the finally block can use it; if reading the intent throws,
        // it stays -1 and no notification is cancelled.
        int id = -1;
        try{
            Intent intent = getIntent();
            id = intent.getIntExtra(KEY_NOTIFY_ID, -1);
            int operationType = intent.getIntExtra(KEY_NOTIFY_OPERATION_TYPE,OPERATION_TYPE_CLEAR);
            LogUtil.d(TAG,"id:"+id+",type:"+operationType);
            switch (operationType){
                case OPERATION_TYPE_CLEAR:
                    //clear notify
                    break;
                case OPERATION_TYPE_RESTORE_FAIL:
                    handleRestoreFail(intent);
                    break;
            }
        }finally {
            if (id > 0){
                NotificationUtil.cancelNotification(ZuiGuideNotifyHelperActivity.this,id);
            }
            ZuiGuideNotifyHelperActivity.this.finish();
        }
    }

    /**
     * Task ids 1 to 4 restart contacts, call log, desk layout and settings restore respectively. A
     * missing id reads as 0, and 0 or any unknown id does nothing.
     */
    private void handleRestoreFail(Intent intent) {
        int taskId = intent.getIntExtra(KEY_NOTIFY_RESTORE_TASKID,0);
        switch (taskId){
            case 1:
                RestoreStatusHelper.startRestoreContact();
                break;
            case 2:
                RestoreStatusHelper.startRestoreCallLog();
                break;
            case 3:
                RestoreStatusHelper.startRestoreDeskLayout();
                break;
            case 4:
                RestoreStatusHelper.startRestoreSetting();
                break;
            default:
                break;
        }
    }
}
