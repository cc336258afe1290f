package com.lenovo.leos.cloud.sync.app.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;

/**
 * Keeps one running {@link ProgressableTask} of a module and its status, so that a screen can
 * leave and come back: the screen that starts the task is found among the start parameters
 * ({@link #getActivtiyListener}), a screen that comes back registers itself again, and every
 * progress and finish event is stored in {@link #taskStatus} before it is passed on.
 */
public abstract class ProgressableTaskHolder {

    protected Context context;
    protected ProgressListener activityListener;
    protected ProgressableTask parentTask;
    protected TaskStatus taskStatus = newTaskStatus();
    protected int oldProgress = 0;

    /** Handed to the task: stores each event in the status, then tells the screen, if any. */
    protected ProgressListener progressListener = new ProgressListener() {
        @Override
        public void onProgress(int bundleStatus, int[] progressFactor, Bundle bundle) {
            onProgressAction(bundleStatus, progressFactor, bundle);
        }

        @Override
        public void onTransferProgress(int bundleStatus, int[] progressFactor, Bundle bundle) {
            taskStatus.subProgressFactor = progressFactor;
            taskStatus.subBundle = bundle;
            if (activityListener != null) {
                activityListener.onTransferProgress(bundleStatus, progressFactor, bundle);
            }
        }

        @Override
        public void onFinish(Bundle bundle) {
            bundle.putInt("taskTypeKey", taskStatus.taskType);
            bundle.putInt("taskModIntKey", taskStatus.moduleId);
            taskStatus.bundle = bundle;
            taskStatus.taskStatus = TaskStatus.STATUS_FINISH;
            if (activityListener != null) {
                activityListener.onFinish(bundle);
            }
        }
    };

    /** Type 1 of the status: a backup. */
    public void startBackupTask(Context ctx, Object... params) {
        prepare(ctx, 1, params);
        parentTask = onStartBackupTask(ctx, params);
    }

    /** Type 2 of the status: a restore. */
    public void startRestoreTask(Context ctx, Object... params) {
        prepare(ctx, 2, params);
        parentTask = onStartRestoreTask(ctx, params);
    }

    private void prepare(Context ctx, int taskType, Object... params) {
        context = ctx;
        taskStatus = newTaskStatus();
        taskStatus.taskType = taskType;
        taskStatus.taskStatus = TaskStatus.STATUS_PROGRESS;
        oldProgress = 0;
        activityListener = getActivtiyListener(params);
    }

    protected abstract ProgressableTask onStartBackupTask(Context context, Object... params);

    protected abstract ProgressableTask onStartRestoreTask(Context context, Object... params);

    /** The screen that started the task, found among the start parameters. */
    protected abstract ProgressListener getActivtiyListener(Object... params);

    protected abstract String getTaskModule();

    public abstract int getTaskModuleId();

    protected void onProgressAction(int status, int[] factor, Bundle bundle) {
        taskStatus.bundleStatus = status;
        taskStatus.progressFactor = factor;
        taskStatus.bundle = bundle;
        if (activityListener != null) {
            activityListener.onProgress(status, factor, bundle);
            oldProgress = factor[0];
        }
        taskStatus.taskStatus = TaskStatus.STATUS_PROGRESS;
    }

    public void registerListener(ProgressListener listener) {
        activityListener = listener;
    }

    public void unRegisterListener() {
        activityListener = null;
    }

    public TaskStatus getCurrentStatus() {
        return taskStatus;
    }

    /** Stops the running task; its finish event still comes through the listener. */
    public void cancelTask() {
        if (parentTask != null && !parentTask.isCancelled()) {
            parentTask.cancel();
            taskStatus.taskStatus = TaskStatus.STATUS_CANCEL;
        }
    }

    /** Forgets the finished task: the next screen sees a task not started. */
    public void clearTask() {
        parentTask = null;
        taskStatus = newTaskStatus();
        oldProgress = 0;
    }

    private TaskStatus newTaskStatus() {
        TaskStatus status = new TaskStatus();
        status.taskStatus = TaskStatus.STATUS_NOT_START;
        status.module = getTaskModule();
        status.moduleId = getTaskModuleId();
        status.progressFactor = new int[]{0, 100};
        return status;
    }
}
