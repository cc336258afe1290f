package com.lenovo.leos.cloud.sync.common.activity.taskrel;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.sync.app.task.ProgressableTaskHolder;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;

/**
 * A holder of the older form ({@link ProgressableTaskHolder}: a task that reports to the app's own
 * listener) seen as a {@link TaskHolder}, so that the single-task screens can run it as their
 * current task. Progress goes on as current and maximum, the transfer progress as sub progress.
 */
public class OlderTaskHolder implements TaskHolder {
    private final ProgressableTaskHolder holder;
    private boolean auto;

    public OlderTaskHolder(ProgressableTaskHolder holder) {
        this.holder = holder;
    }

    private static com.lenovo.leos.cloud.sync.common.task.ProgressListener older(final ProgressListener listener) {
        if (listener == null) {
            return null;
        }
        return new com.lenovo.leos.cloud.sync.common.task.ProgressListener() {
            @Override
            public void onProgress(int bundleStatus, int[] progressFactor, Bundle bundle) {
                listener.onProgress(progressFactor[0], progressFactor[1], bundle);
            }

            @Override
            public void onTransferProgress(int bundleStatus, int[] progressFactor, Bundle bundle) {
                listener.onSubProgress(progressFactor[0], progressFactor[1], bundle);
            }

            @Override
            public void onFinish(Bundle bundle) {
                listener.onFinish(bundle);
            }
        };
    }

    @Override
    public boolean isAuto() {
        return auto;
    }

    @Override
    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    @Override
    public void startBackupTask(Context context, ProgressListener listener, Object... extra) {
        holder.startBackupTask(context, withListener(listener, extra));
    }

    @Override
    public void startRestoreTask(Context context, ProgressListener listener, Object... extra) {
        holder.startRestoreTask(context, withListener(listener, extra));
    }

    /** The older holders know backup and restore only. */
    @Override
    public void startSyncTask(Context context, ProgressListener listener, Object... extra) {
        throw new UnsupportedOperationException(holder.getClass().getSimpleName() + " runs no sync");
    }

    /** The older holders find the screen's listener as their first start parameter. */
    private static Object[] withListener(ProgressListener listener, Object... extra) {
        Object[] params = new Object[(extra == null ? 0 : extra.length) + 1];
        params[0] = older(listener);
        if (extra != null) {
            System.arraycopy(extra, 0, params, 1, extra.length);
        }
        return params;
    }

    @Override
    public void registerListener(ProgressListener listener) {
        holder.registerListener(older(listener));
    }

    @Override
    public void unRegisterListener() {
        holder.unRegisterListener();
    }

    /** The older tasks never wait to be told to go on. */
    @Override
    public void forceContinue() {
    }

    @Override
    public void cancelTask() {
        holder.cancelTask();
    }

    @Override
    public void clearTask() {
        holder.clearTask();
    }

    @Override
    public TaskStatusManager.TaskStatus getCurrentStatus() {
        TaskStatus older = holder.getCurrentStatus();
        TaskStatusManager.TaskStatus status = new TaskStatusManager.TaskStatus();
        status.taskStatus = older.taskStatus;
        status.taskType = older.taskType;
        status.module = older.module;
        status.moduleId = older.moduleId;
        status.progressFactor = older.progressFactor;
        status.bundle = older.bundle;
        status.bundleStatus = older.bundleStatus;
        status.subProgressFactor = older.subProgressFactor;
        status.subBundle = older.subBundle;
        return status;
    }
}
