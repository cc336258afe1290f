/*
 * A single shared manager that creates SD-card backup and restore tasks. getInstance stores its
 * arguments in static fields, so every task created afterwards uses the values from the most
 * recent call, whoever made it. An existing task is handed back again until it is missing,
 * cancelled or has reached status 10000.
 */
package com.lenovo.leos.cloud.sync.app.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.manager.AppManager;
import com.lenovo.leos.cloud.sync.app.task.AppSDcardBackupTask;
import com.lenovo.leos.cloud.sync.app.task.AppSDcardRestoreTask;
import com.lenovo.leos.cloud.sync.app.task.AppTaskAdapter;

import java.util.List;

public class SDCardAppManagerImpl extends AppManager {

    private static final SDCardAppManagerImpl appManager = new SDCardAppManagerImpl();

    private static long curTime;

    private static String fileName = null;

    private static List<AppInfo> appInfos;

    public static SDCardAppManagerImpl getInstance(long sCurTime, String sCurTimeStr,
            List<AppInfo> sAppInfos) {
        // Each call overwrites this shared state for every holder of the instance, including
        // callers that obtained it earlier.
        curTime = sCurTime;
        fileName = sCurTimeStr;
        appInfos = sAppInfos;
        return appManager;
    }

    private SDCardAppManagerImpl() {

    }

    @Override
    public synchronized AppTaskAdapter getAppBackupTask(Context context) {
        // A task that is still running is returned as is, so repeated calls do not start a second
        // backup; synchronized keeps two threads from both creating one.
        if (backupTask == null || backupTask.isCancelled()
                || backupTask.getProgressStatus() == 10000) {
            backupTask = new AppSDcardBackupTask(context, curTime, appInfos);
        }
        return backupTask;
    }

    @Override
    public synchronized AppTaskAdapter getAppRestoreTask(Context context) {
        if (restoreTask == null || restoreTask.isCancelled()
                || restoreTask.getProgressStatus() == 10000) {
            // The time string passed to getInstance becomes the restore file name.
            restoreTask = new AppSDcardRestoreTask(context, fileName, appInfos);
        }
        return restoreTask;
    }

}
