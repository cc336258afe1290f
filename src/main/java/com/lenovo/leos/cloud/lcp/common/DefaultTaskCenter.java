/*
 * TaskCenter variant that runs with one core thread and a maximum three threads above the parent's
 * limit. It cannot restore persisted tasks, and its tracking hooks and forceContinue do nothing.
 * startSync does not run anything itself; it converts the passed objects into a BaseTask array and
 * pushes the network environment and auto flag from TaskParams onto PreTask entries. The lifecycle
 * hooks only delegate to TaskCenter, and tryAutoPause replaces the parent's behaviour with a log
 * line.
 */
package com.lenovo.leos.cloud.lcp.common;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.dao.PersistentTask;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.task.BaseTask;
import com.lenovo.leos.cloud.lcp.task.PreTask;
import com.lenovo.leos.cloud.lcp.taskcenter.TaskCenter;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;

public class DefaultTaskCenter extends TaskCenter {

    private Context context;

    DefaultTaskCenter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public BaseTask restoreTask(PersistentTask persistentTask) {
        // Any persisted task makes this throw, so this center must not be used to resume saved
        // work.
        throw new RuntimeException("DefaultTaskCenter do not support restoreTask");
    }

    @Override
    protected int getCoreThreadCount() {
        return 1;
    }

    @Override
    protected int getMaxThreadCount() {
        // Adds to the parent's limit, so a parent value of N becomes N + 3.
        return super.getMaxThreadCount() + 3;
    }

    @Override
    public BaseTask[] startSync(TaskParams taskParams, Object... tasks) {
        // PreTask 会带上 TaskParams 里的网络环境和自动任务标志
        if (tasks != null) {
            // The result always has the same length as the input. Entries that are not BaseTask
            // stay null, so tasks {preTask, "x"} gives [preTask, null].
            BaseTask[] ts = new BaseTask[tasks.length];
            for (int i = 0; i < tasks.length; i++) {
                Object task = tasks[i];
                if (task instanceof BaseTask) {
                    ts[i] = (BaseTask) task;
                }
                if (task instanceof PreTask) {
                    PreTask pre = (PreTask) task;
                    // taskParams is dereferenced only when a PreTask is present, so a null
                    // taskParams fails only in that case.
                    pre.setNetworkEnv(taskParams.networkEnv);
                    pre.setAutoTask(taskParams.isAuto);
                }
            }
            return ts;
        } else {
            return null;
        }
    }


    @Override
    public void registerListener(ProcessListener listener) {
        super.registerListener(listener);
    }

    @Override
    public void unRegisterListener() {
        super.unRegisterListener();
    }

    @Override
    public boolean isRunning() {
        // Reports running only while the parent says so and the executor has not been shut down.
        return super.isRunning() && !isShutdown();
    }

    @Override
    public void forceContinue() {

    }

    @Override
    public MessageCenter.HolderType type() {
        return MessageCenter.HolderType.DEFAULT;
    }

    @Override
    public String getTrackEvent() {
        return null;
    }

    @Override
    public void resolveTrackType(TrackEvent trackEvent) {

    }

    @Override
    public void trackEventEnd(TrackEvent trackEvent) {
    }

    @Override
    public void trackEventStart(TrackEvent trackEvent) {
    }

    @Override
    protected void onFirstTaskStart() {
        super.onFirstTaskStart();

    }

    @Override
    protected void onTaskStart(BaseTask task) {
        super.onTaskStart(task);

    }

    @Override
    protected void onTaskAdd(BaseTask task) {
        super.onTaskAdd(task);

    }

    @Override
    protected void onTaskFinish(BaseTask task) {
        super.onTaskFinish(task);

    }

    @Override
    protected void onAllTaskFinish(int successCount, int failCount) {
        super.onAllTaskFinish(successCount, failCount);

    }

    @Override
    protected void tryAutoPause() {
        // Does not call super, so the parent's auto-pause logic never runs for this center.
        LogUtil.i("DefaultTaskCenter", "no need Pause");
    }

}
