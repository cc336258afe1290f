/*
 * Base task that holds a result code, a progress value and a holder type, and pushes progress
 * messages to an attached MessageCenter. Subclasses supply status, counts and parent progress;
 * notifyProcess packs these with getParams into a TaskMessage, and notifyStart and notifyFinish
 * bracket a run with it. type must be set before any message is built, because getParams reads the
 * holder type index, and messages are dropped while no center is attached.
 */
package com.lenovo.leos.cloud.lcp.task;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.ResultCode;
import com.lenovo.leos.cloud.lcp.common.Cancelable;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.msgcenter.vo.TaskMessage;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;

public abstract class Task extends ResultCode implements Runnable, Cancelable {
    protected static final String TAG = "Task";
    protected static final boolean DEBUG = false;
    private MessageCenter messageCenter;
    private int process;
    private MessageCenter.HolderType type;

    public Task() {
    }

    protected MessageCenter.HolderType getType() {
        return type;
    }

    public int getProcess() {
        return process;
    }

    /**
     * Builds a fresh bundle each call; the count getters return 0 here unless a subclass overrides
     * them.
     */
    public Bundle getParams() {
        Bundle bundle = new Bundle();
        bundle.putInt("key_task_progress", process);
        bundle.putInt("key_task_holder_type", getType().Index());
        bundle.putInt("key_total_task", getTaskCount());
        bundle.putInt("key_success_task", getSuccessCount());
        bundle.putInt("key_failed_task", getFailedCount());
        return bundle;
    }

    protected abstract int getTaskType();

    protected abstract int getParentProcess();

    protected int getTaskCount() {
        return 0;
    }

    protected int getSuccessCount() {
        return 0;
    }

    protected int getFailedCount() {
        return 0;
    }

    /**
     * Stores the progress first so getParams reports the new value in the same message.
     */
    protected void notifyProcess(int process) {
        this.process = process;
        TaskMessage msg = new TaskMessage.Builder(getType(), TaskHolder.TaskType.valueOf(getTaskType())).setSubProcess(process).setProcess(getParentProcess()).setExtra(getParams()).create();
        sendMessage(msg);
    }

    protected void notifyStart() {
        notifyProcess(process);
    }

    /**
     * A successful finish that is not paused forces 100; otherwise the value is only clamped into
     * 0 to 100, so -5 becomes 0 and 120 becomes 100.
     */
    protected void notifyFinish() {
        if (!isPause() && isSuccess()) {
            process = 100;
        } else {
            LogUtil.d(TAG, "notifyFinish do not change process resultCode " + result + " isPause " + isPause());
            if (this.process < 0) {
                process = 0;
            } else if (process > 100) {
                process = 100;
            }
        }

        notifyProcess(process);
    }

    /**
     * Keeps the description in step with the code.
     */
    public void setResult(int result) {
        this.result = result;
        this.codeDesc = codeParse(result);
    }

    public abstract boolean isPause();

    public abstract boolean isCanceled();

    public final void type(MessageCenter.HolderType type) {
        this.type = type;
    }

    public final void attach(MessageCenter messageCenter) {
        this.messageCenter = messageCenter;
    }

    protected abstract boolean execute();

    private void sendMessage(TaskMessage msg) {
        MessageCenter center = this.messageCenter;
        if (center != null && msg != null) {
            center.sendMsg(msg);
        }
    }

    /**
     * Clears only pending messages for this task's holder type index.
     */
    protected void cancelAllPendingMsg() {
        MessageCenter center = this.messageCenter;
        if (center != null) {
            center.cancelAllPendingMsg(getType().Index());
        }
    }

    /**
     * Ignores the flag and routes to the subclass's cancel().
     */
    public void cancel(boolean mayInterruptIfRunning) {
        this.cancel();
    }
}
