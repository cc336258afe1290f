/*
 * Exposes one process-wide SDCardHolder through static methods and reports whether a backup task
 * is active. isTaskRunning is true when either the holder's status is 1 or TaskHoldersManager
 * reports a running task, and each check logs when it finds one.
 */
package com.lenovo.leos.cloud.sync.sdcard.manager;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.sdcard.holder.SDCardHolder;
import com.lenovo.leos.cloud.sync.sdcard.holder.SDCardTaskStatus;

public class SdcardTaskHolderManager {

    protected static final SDCardHolder sdcardHolder = new SDCardHolder();

    public static SDCardHolder getSdcardTaskHolder() {
        return sdcardHolder;
    }

    public static void clearTask() {
        sdcardHolder.clearTask();
    }

    public static boolean isTaskRunning() {
        return isSDCardTaskRunning() || isManagerTaskRunning();
    }

    public static boolean isSDCardTaskRunning() {
        // Casts the holder's current status to SDCardTaskStatus, so the holder must hold a
        // non-null value of that type.
        SDCardTaskStatus taskStatus = (SDCardTaskStatus) sdcardHolder.getCurrentStatus();
        // 1: task in progress
        boolean flag = taskStatus.taskStatus == 1;
        if (flag) {
            LogUtil.d("TaskStatus.STATUS_PROGRESS...");
        }
        return flag;
    }

    private static boolean isManagerTaskRunning() {
        boolean flag = TaskHoldersManager.isTaskRunning(true);
        if (flag) {
            LogUtil.d("isManagerTaskRunning....");
        }
        return flag;
    }

    public static boolean isSdcardTaskFinish(){
        SDCardTaskStatus taskStatus = (SDCardTaskStatus) sdcardHolder.getCurrentStatus();
        // 2: task finished
        return taskStatus.taskStatus == 2;
    }
}
