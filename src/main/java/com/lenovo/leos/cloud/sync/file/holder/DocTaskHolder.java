/*
 * Runs document backup and restore as progressable tasks for the shared task holder, handing the
 * work to NetDocTaskManagerImpl together with this holder's own progressListener. Callers pass the
 * document list as params[0] and the activity's listener as params[1]. The listener copies each
 * progress report into taskStatus and forwards it to activityListener when one is set. On finish
 * it logs and tracks the result, reloads document statistics, sets status 2 and releases the wake
 * lock. In tracking, a taskStatus.taskType of 1 counts as backup and any other value as restore.
 */
package com.lenovo.leos.cloud.sync.file.holder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.app.task.ProgressableTaskHolder;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.manager.NetDocTaskManagerImpl;

import java.util.List;

public class DocTaskHolder extends ProgressableTaskHolder {

    @Override
    protected String getTaskModule() {
        return "doc";
    }

    @Override
    protected ProgressableTask onStartBackupTask(Context context, Object... params) {
        // Precondition: params[0] must be a List of DocumentEntity, or the cast throws
        // ClassCastException.
        List<DocumentEntity> docEntityList = (List<DocumentEntity>) params[0];
        ReaperUtil.trackUserAction("docBackupStart", "docBackupSelect");
        return NetDocTaskManagerImpl.getInstance().startBackup(context, docEntityList, progressListener);
    }

    @Override
    protected ProgressableTask onStartRestoreTask(Context context, Object... params) {
        List<DocumentEntity> documentEntityList = (List<DocumentEntity>) params[0];
        ReaperUtil.trackUserAction("docRestoreStart", "docRestoreSelect");
        return NetDocTaskManagerImpl.getInstance().startRestore(context, documentEntityList, progressListener);
    }

    @Override
    protected ProgressListener getActivtiyListener(Object... params) {
        // Expects the activity's ProgressListener in params[1], next to the list in params[0].
        return (ProgressListener) params[1];
    }

    @Override
    public int getTaskModuleId() {
        return 7;
    }

    /** Stops the running task and records the cancel. */
    @Override
    public void cancelTask() {
        super.cancelTask();
        trackTaskCancelAction();
    }

    /**
     * A taskType of 1 reports a backup cancel; every other value reports a restore cancel.
     */
    protected void trackTaskCancelAction() {
        if (taskStatus.taskType == 1) {
            ReaperUtil.trackUserAction("docBackupCancel", "docBackupSelect");
        } else {
            ReaperUtil.trackUserAction("docRestoreCancel", "docRestoreSelect");
        }
    }

    protected void trackTaskFinishAction() {
        if (taskStatus.taskType == 1) {
            ReaperUtil.trackUserAction("docBackupFinish", "docBackupSelect");
        } else {
            ReaperUtil.trackUserAction("docRestoreFinish", "docRestoreSelect");
        }
    }

    /**
     * Refreshes the cached document statistics after a task finishes.
     */
    protected void reloadModuleData() {
        StatisticsInfoDataSource.getInstance(context).reloadDocData();
    }

    /** Records the finished task in the operation log, tracks it and reloads the document count. */
    protected void trackFinishAction(Bundle data) {
        // Builds the task summary from the finish bundle; a null user log is skipped rather than
        // saved.
        TaskInfo taskInfo = TaskInfoBuilder.build(data, taskStatus.moduleId, taskStatus.taskType);
        UserLog info = new TaskMessageBuilder(taskStatus.taskType).buildUserLog(taskInfo, data);
        if (info != null) {
            OperateLogTools.save(context, info);
        }
        trackTaskFinishAction();
        reloadModuleData();
    }

    protected ProgressListener progressListener = new ProgressListener() {

        @Override
        public void onTransferProgress(int moduleId, int[] totalCount,
                                       Bundle data) {
            if (activityListener != null) {
                activityListener.onTransferProgress(moduleId, totalCount, data);
            }
        }

        @Override
        public void onProgress(int moduleId, int[] totalCount, Bundle data) {
            // Each report is kept in taskStatus even when no activity listener is attached.
            // oldProgress changes only when one is attached, and totalCount must then hold at
            // least one element.
            taskStatus.bundleStatus = moduleId;
            taskStatus.progressFactor = totalCount;
            taskStatus.bundle = data;
            if (activityListener != null) {
                activityListener.onProgress(moduleId, totalCount, data);
                oldProgress = totalCount[0];
            }
            // Status 1 is set on every progress report; onFinish sets 2.
            taskStatus.taskStatus = 1;
        }

        @Override
        public void onFinish(Bundle data) {

            // Tracking runs before the type and module ids are added, so TaskInfoBuilder sees only
            // what the task sent; the enlarged bundle is then stored and forwarded. data must not
            // be null.
            trackFinishAction(data);
            data.putInt("taskTypeKey", taskStatus.taskType);
            data.putInt("taskModIntKey", taskStatus.moduleId);
            taskStatus.bundle = data;

            if (activityListener != null) {
                activityListener.onFinish(data);
            }

            taskStatus.taskStatus = 2;

            // Released after the finish has been recorded and forwarded.
            WakeLockUtil.releaseWakeLock();

        }

    };
}
