package com.lenovo.leos.cloud.sync.app.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.manager.AppManager;
import com.lenovo.leos.cloud.sync.app.task.AppNetBackupTask;
import com.lenovo.leos.cloud.sync.app.task.AppNetRestoreTask;
import com.lenovo.leos.cloud.sync.app.task.AppTaskAdapter;

/**
 * App manager for backup to and restore from the cloud. A task is reused until it is missing,
 * cancelled or finished (status 10000).
 */
public class NetAppManagerImpl extends AppManager {

    private static final NetAppManagerImpl appManager = new NetAppManagerImpl();

    private NetAppManagerImpl() {
    }

    public static NetAppManagerImpl getInstance() {
        return appManager;
    }

    @Override
    public synchronized AppTaskAdapter getAppBackupTask(Context context) {
        if (backupTask == null || backupTask.isCancelled() || backupTask.getProgressStatus() == 10000) {
            backupTask = new AppNetBackupTask(context);
        }
        return backupTask;
    }

    @Override
    public synchronized AppTaskAdapter getAppRestoreTask(Context context) {
        if (restoreTask == null || restoreTask.isCancelled() || restoreTask.getProgressStatus() == 10000) {
            restoreTask = new AppNetRestoreTask(context);
        }
        return restoreTask;
    }
}
