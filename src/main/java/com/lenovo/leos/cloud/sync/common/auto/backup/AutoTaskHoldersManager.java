package com.lenovo.leos.cloud.sync.common.auto.backup;

import android.content.Context;

import com.lenovo.leos.cloud.sync.calllog.task.taskholder.CalllogTaskHolder;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactSyncTaskHolder;
import com.lenovo.leos.cloud.sync.mms.task.taskholder.MmsTaskHolder;
import com.lenovo.leos.cloud.sync.onekey.holder.OnekeyHolder;
import com.lenovo.leos.cloud.sync.smsv2.task.taskholder.SmsV2TaskHolder;

/**
 * Holds at most one task holder. A non-null holder means an auto task is in progress, which
 * AutoBackupExecutor checks before starting another.
 */
public class AutoTaskHoldersManager {

    private static TaskHolder currentTaskHolder;
    private static int currentTaskType;

    /**
     * Each call creates a new holder and replaces the previous one. An unmatched module id leaves
     * it null, so start() does nothing, though the type is still stored.
     */
    public static void init(int operateType, int operateModuleId) {
        switch (operateModuleId) {
            case 1 :
                currentTaskHolder = getSMSTaskHolder();
                break;
            case 2 :
                currentTaskHolder = getCalllogTaskHolder();
                break;
            case 0 :
                currentTaskHolder = getContactTaskHolder();
                break;
            case 6 :
                currentTaskHolder = getMmsTaskHolder();
                break;
            case 5 :
                currentTaskHolder = getOneKeyTaskHolder();
                break;
            default :
                currentTaskHolder = null;
        }
        currentTaskType = operateType;
    }

    public static void start(Context context, Object... params) {
        if (currentTaskHolder != null) {
            // Types 1 and 3 start a backup; any other type starts a restore.
            if (currentTaskType == 1
                    || currentTaskType == 3) {
                currentTaskHolder.startBackupTask(context, params);
            } else {
                currentTaskHolder.startRestoreTask(context, params);
            }
        }
    }

    public static TaskHolder getCurrent() {
        return currentTaskHolder;
    }

    /**
     * Only drops the reference and does not cancel. cancelCurrentTask() cancels but keeps the
     * holder current until this is called.
     */
    public static void clearCurrentTask() {
        if (currentTaskHolder != null) {
            currentTaskHolder = null;
        }
    }

    public static void cancelCurrentTask() {
        if (currentTaskHolder != null) {
            currentTaskHolder.cancelTask();
        }
    }

    private static TaskHolder getContactTaskHolder() {
        return new ContactSyncTaskHolder();
    }

    private static TaskHolder getOneKeyTaskHolder() {
        return new OnekeyHolder();
    }

    private static TaskHolder getSMSTaskHolder() {
        return new SmsV2TaskHolder();
    }

    private static TaskHolder getMmsTaskHolder() {
        return new MmsTaskHolder();
    }

    private static TaskHolder getCalllogTaskHolder() {
        return new CalllogTaskHolder();
    }

}
