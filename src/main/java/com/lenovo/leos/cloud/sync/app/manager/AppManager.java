package com.lenovo.leos.cloud.sync.app.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.task.AppTaskAdapter;
import com.lenovo.leos.cloud.sync.common.manager.OperateManager;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;

/**
 * Base of the app managers (cloud and SD card): each keeps one backup and one restore task, which
 * the subclass reuses while it runs; starting hands the listener to the task and runs a task not
 * started yet (status 0) on a new thread.
 */
public abstract class AppManager implements OperateManager {

    protected AppTaskAdapter backupTask;
    protected AppTaskAdapter restoreTask;

    public abstract AppTaskAdapter getAppBackupTask(Context context);

    public abstract AppTaskAdapter getAppRestoreTask(Context context);

    @Override
    public ProgressableTask startBackup(Context context, ProgressListener listener) {
        return start(getAppBackupTask(context), listener);
    }

    @Override
    public ProgressableTask startRestore(Context context, ProgressListener listener) {
        return start(getAppRestoreTask(context), listener);
    }

    private ProgressableTask start(final AppTaskAdapter task, ProgressListener listener) {
        task.setProgressListener(listener);
        if (task.getProgressStatus() == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    task.start();
                }
            }).start();
        }
        return task;
    }
}
