/*
 * Shared start logic for MMS backup and restore tasks: each start method asks the subclass for a
 * task, attaches the listener, runs the task on a new thread only if it has not started yet, and
 * returns it. hasNewTask decides when a subclass must replace its cached task.
 */
package com.lenovo.leos.cloud.sync.mms.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.manager.OperateManager;
import com.lenovo.leos.cloud.sync.mms.protocol.RequestMmsEntity;
import com.lenovo.leos.cloud.sync.mms.task.MmsTaskAdapter;

import java.util.List;

public abstract class MmsManager implements OperateManager {

    protected MmsTaskAdapter restoreTask;
    protected MmsTaskAdapter backupTask;

    @Override
    public ProgressableTask startBackup(Context context, ProgressListener progressListener) {
        final MmsTaskAdapter task = getMmsBackupTask(context);
        // The listener is set before the status check, so a task that is already running also
        // receives it and is returned without a second thread.
        task.setProgressListener(progressListener);
        // 如何运行的task状态不是未开始，那么直接返回，不生成新线程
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

    @Override
    public ProgressableTask startRestore(Context context, ProgressListener progressListener) {
        final MmsTaskAdapter task = getMmsRestoreTask(context);
        task.setProgressListener(progressListener);
        // 如何运行的task状态不是未开始，那么直接返回，不生成新线程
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

    public abstract MmsTaskAdapter getMmsRestoreTask(Context context);

    public abstract MmsTaskAdapter getMmsBackupTask(Context context);

    /**
     * 判断是否需要重新生成操作task
     */
    protected boolean hasNewTask(MmsTaskAdapter taskAdapter) {
        // A task is rebuilt when it is missing, cancelled or at STATUS_END; a task not yet started
        // or still running is reused.
        return null == taskAdapter || taskAdapter.isCancelled()
                || taskAdapter.getProgressStatus() == ProgressableTask.STATUS_END;
    }

    /**
     * Overloads that take a list of chosen entities; NetMmsManagerImpl implements them with the
     * same start-once rule.
     */
    public abstract ProgressableTask startBackup(Context context,
                                                 ProgressListener progressListener,
                                                 List<RequestMmsEntity> selectedRequestMmsEntities);

    public abstract ProgressableTask startRestore(Context context,
                                                  ProgressListener progressListener,
                                                  List<RequestMmsEntity> selectedRequestMmsEntities);

}
