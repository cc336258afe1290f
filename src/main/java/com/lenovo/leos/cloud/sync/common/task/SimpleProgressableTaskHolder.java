package com.lenovo.leos.cloud.sync.common.task;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.app.task.ProgressableTaskHolder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;

/**
 * The older form of {@link SimpleTaskHolder}: the module's task is a {@link ProgressableTask} that
 * reports to the app's own {@link ProgressListener}. When the task finishes its result goes to the
 * operation log, the module tracks the finish and reloads its data, and only then is the screen
 * told; a cancel is tracked as such.
 */
public abstract class SimpleProgressableTaskHolder extends ProgressableTaskHolder {

    private final ProgressListener statusListener = super.progressListener;

    /** Handed to the module's task: logs and tracks the finish, then keeps the status and tells the screen. */
    protected ProgressListener progressListener = new ProgressListener() {
        @Override
        public void onProgress(int bundleStatus, int[] progressFactor, Bundle bundle) {
            statusListener.onProgress(bundleStatus, progressFactor, bundle);
        }

        @Override
        public void onTransferProgress(int bundleStatus, int[] progressFactor, Bundle bundle) {
            statusListener.onTransferProgress(bundleStatus, progressFactor, bundle);
        }

        @Override
        public void onFinish(Bundle bundle) {
            recordOperateLog(bundle);
            trackTaskFinishAction();
            reloadModuleData();
            statusListener.onFinish(bundle);
        }
    };

    /** Saves the user log of the finished task, if its result makes one. */
    protected TaskInfo recordOperateLog(Bundle bundle) {
        TaskInfo taskInfo = TaskInfoBuilder.build(bundle, taskStatus.moduleId, taskStatus.taskType);
        UserLog info = new TaskMessageBuilder(taskStatus.taskType).buildUserLog(taskInfo, bundle);
        if (info != null) {
            OperateLogTools.save(context, info);
        }
        return taskInfo;
    }

    @Override
    public void cancelTask() {
        super.cancelTask();
        trackTaskCancelAction();
    }

    protected abstract void trackTaskCancelAction();

    protected abstract void trackTaskFinishAction();

    protected abstract void reloadModuleData();
}
