/*
 * Process-wide MMS manager that caches one backup task and one restore task and hands the same
 * task back until hasNewTask says it must be replaced. The list overloads build tasks that carry
 * the chosen entities and start them with the same start-once rule as MmsManager.
 */
package com.lenovo.leos.cloud.sync.mms.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.mms.protocol.RequestMmsEntity;
import com.lenovo.leos.cloud.sync.mms.task.MmsBackupTask;
import com.lenovo.leos.cloud.sync.mms.task.MmsRestoreTask;
import com.lenovo.leos.cloud.sync.mms.task.MmsTaskAdapter;

import java.util.List;

public class NetMmsManagerImpl extends MmsManager {
    /**
     * Created eagerly with the class; the private constructor makes getInstance the only way to
     * reach it.
     */
    private static final MmsManager mmsManager = new NetMmsManagerImpl();

    private NetMmsManagerImpl() {
    }

    public static MmsManager getInstance() {
        return mmsManager;
    }

    @Override
    public synchronized MmsTaskAdapter getMmsBackupTask(Context context) {
        // Synchronized on the singleton, so concurrent callers of this method share one task
        // rather than each building their own.
        if(hasNewTask(backupTask)) {
            backupTask = new MmsBackupTask(context);
        }
        return backupTask;
    }

    @Override
    public synchronized MmsTaskAdapter getMmsRestoreTask(Context context) {
        if(hasNewTask(restoreTask)) {
            restoreTask = new MmsRestoreTask(context);
        }
        return restoreTask;
    }

    @Override
    public ProgressableTask startBackup(Context context, ProgressListener progressListener,
                                        List<RequestMmsEntity> selectedRequestMmsEntities) {
        final MmsTaskAdapter task = getMmsBackupTask(context, selectedRequestMmsEntities);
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

    private MmsTaskAdapter getMmsBackupTask(Context context,
                                            List<RequestMmsEntity> selectedRequestMmsEntities) {
        // If the cached task is still usable it is returned as is, and the given selection is not
        // applied to it.
        if (hasNewTask(backupTask)) {
            backupTask = new MmsBackupTask(context, selectedRequestMmsEntities);
        }
        return backupTask;
    }

    private MmsTaskAdapter getMmsResoreTask(Context context,
                                            List<RequestMmsEntity> selectedRequestMmsEntities) {
        // Same reuse rule as the backup overload, applied to restore tasks.
        if (hasNewTask(restoreTask)) {
            restoreTask = new MmsRestoreTask(context, selectedRequestMmsEntities);
        }
        return restoreTask;
    }

    @Override
    public ProgressableTask startRestore(Context context, ProgressListener progressListener,
                                         List<RequestMmsEntity> selectedRequestMmsEntities) {
        // The selection reaches the task only when a new one is built.
        final MmsTaskAdapter task = getMmsResoreTask(context, selectedRequestMmsEntities);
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
}
