/*
 * Base for cancellable, pausable tasks that run under a network policy, report progress and can be
 * saved and rebuilt as persistent tasks. run passes the task to its NetworkPolicy; execute checks
 * pause and cancel, lets onPreExecute intercept, then brackets onTaskExecute with notifyStart and
 * notifyFinish and turns any exception into a result code. An atomic status integer, with codes 0
 * to 7 as getStatusDesc names them, is shared by cancel, changeStatus and the pause checks across
 * threads. With a TaskCenter assigned, counts, parent progress and the auto and network flags come
 * from it. MockTask rebuilds a task from saved state and simulates timed work.
 */
package com.lenovo.leos.cloud.lcp.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import com.lenovo.leos.cloud.lcp.ResultCode;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.dao.PersistentTask;
import com.lenovo.leos.cloud.lcp.policy.NetworkPolicy;
import com.lenovo.leos.cloud.lcp.taskcenter.TaskCenter;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.track.TrackableTask;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;
import com.syteza.filemanager.sync.inter.LcgFileType;
import com.syteza.filemanager.sync.utils.FileUtils;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseTask extends TrackableTask implements PersistentTask, NetworkPolicy.NetworkEnvMonitor {

    /**
     * Stays -1 until setTaskId is called; equals and getParams both read it.
     */
    private int taskId = -1;
    private String group;
    private String puuid;
    private NetworkPolicy mNetworkPolicy;
    private TaskCenter taskCenter;
    /**
     * Only compare-and-set or get touch it; 3 means pause and 6 means cancel.
     */
    private AtomicInteger status = new AtomicInteger(0);
    private TaskHolder.TaskType taskType;
    private long startTimeStamp;
    /**
     * Counts down once each time execute reaches the work body, starting from 3.
     */
    private AtomicInteger waitingTimes = new AtomicInteger(3);

    /**
     * Called from inside onTaskExecute to abort work: a cancel request or thread interrupt marks
     * the task canceled, a pause leaves the status as is, and either case sets a user result code
     * and throws with the status name, so execute's catch turns it into a result through
     * parseResultFromException.
     */
    protected final void checkRunningState() throws Exception {
        if (isCanceled() || Thread.currentThread().isInterrupted()) {
            LogUtil.d(TAG, "cancel task " + this);
            cancel();
            setResult(ResultCode.RESULT_USER_CANCEL);
            throw new Exception(getStatusDesc());
        } else if (isPause()) {
            LogUtil.d(TAG, "pause task " + this);
            setResult(ResultCode.RESULT_USER_PAUSE);
            throw new Exception(getStatusDesc());
        }
    }

    public abstract void onInterceptExecTask();

    protected void onPause() {
    }

    /**
     * Returning true makes execute set RESULT_CANCEL, call onInterceptExecTask and skip the work.
     */
    protected boolean onPreExecute() {
        return false;
    }

    public abstract void onTaskExecute() throws Exception;

    /**
     * Milliseconds since execute last started the work body; it has no meaning before the first
     * start.
     */
    protected long getTaskCost() {
        return System.currentTimeMillis() - startTimeStamp;
    }

    /**
     * Requires setTaskType to have been called first; this ordinal is the form getParams and
     * MockTask.create pass around.
     */
    public int getTaskType() {
        return taskType.ordinal();
    }

    public void setTaskType(TaskHolder.TaskType taskType) {
        this.taskType = taskType;
    }

    public String getGroup() {
        // A null or empty group reads as "default".
        return TextUtils.isEmpty(group) ? "default" : group;
    }

    /**
     * A null group passes the check, since no constant name equals null.
     */
    public void setGroup(String group) {
        TaskHolder.TaskType[] types = TaskHolder.TaskType.values();
        int count = types.length;

        // task type names are reserved and cannot be used as group names
        for (int index = 0; index < count; ++index) {
            TaskHolder.TaskType type = types[index];
            if (type.name().equals(group)) {
                throw new AndroidRuntimeException(group + " can not be used");
            }
        }

        this.group = group;
    }

    public void setPuuid(String puuid) {
        this.puuid = puuid;
    }

    /**
     * Compare-and-set from expect to newStatus; onPause fires whenever the status is 3 afterwards,
     * whether or not this call's swap won.
     */
    public boolean changeStatus(int expect, int newStatus) {
        boolean result = status.compareAndSet(expect, newStatus);
        if (getCurrentStatus() == 3) {
            onPause();
        }
        return result;
    }

    public int getHolderType() {
        return getType().Index();
    }

    public int getCurrentStatus() {
        return status.get();
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public int getTaskId() {
        return taskId;
    }

    public String getTrackEvent() {
        return super.getTrackEvent();
    }

    public void assignPolicy(NetworkPolicy networkPolicy) {
        this.mNetworkPolicy = networkPolicy;
    }

    public void assignTaskCenter(TaskCenter center) {
        this.taskCenter = center;
    }

    public String getParentUUID() {
        return puuid;
    }

    /**
     * Progress of the owning task center, or 0 when none is assigned.
     */
    public int getParentProcess() {
        return taskCenter != null ? taskCenter.getProcess() : 0;
    }

    /**
     * These three counters prefer the task center's totals and fall back to the superclass values
     * when no center is assigned.
     */
    protected int getSuccessCount() {
        return taskCenter != null ? taskCenter.getSuccessTasks() : super.getSuccessCount();
    }

    protected int getTaskCount() {
        return taskCenter != null ? taskCenter.getTaskCount() : super.getTaskCount();
    }

    protected int getFailedCount() {
        return taskCenter != null ? taskCenter.getFailedTasks() : super.getFailedCount();
    }

    /**
     * Adds identity and status keys to the superclass bundle, creating one if that returned null,
     * and puts the task itself under key_task_result as a Parcelable.
     */
    public Bundle getParams() {
        Bundle bundle = super.getParams();
        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putString("key_uuid", this.getParentUUID());
        bundle.putString("key_child_uuid", this.getUUID());
        bundle.putInt("key_task_id", this.getTaskId());
        bundle.putInt("key_task_status", this.getCurrentStatus());
        // The task type key is left out until setTaskType is called.
        if (taskType != null) {
            bundle.putInt("key_task_task_type", taskType.ordinal());
        }

        bundle.putParcelable("key_task_result", this);
        return bundle;
    }

    private void decrementWaitingTimes() {
        waitingTimes.decrementAndGet();
        LogUtil.d(TAG, "decrementWaitingTimes " + waitingTimes.get());
    }

    /**
     * True until the work body has started three times: the counter goes 3, 2, 1, 0, and at 0 this
     * returns false.
     */
    public boolean needWaiting() {
        return waitingTimes.get() > 0;
    }

    /**
     * Returns whether the task should be treated as handled; the result code set along the way
     * tells callers why it stopped.
     */
    public boolean execute() {
        // A paused or canceled task returns false at once with the matching user result and does
        // no work.
        if (isPause()) {
            LogUtil.d(TAG, "task " + taskId + " type " + getType().name() +
                    " paused ");
            setResult(ResultCode.RESULT_USER_PAUSE);
            return false;
        }

        if (isCanceled()) {
            LogUtil.d(TAG, "task " + taskId + " type " + getType().name() + " canceled ");
            setResult(ResultCode.RESULT_USER_CANCEL);
            return false;
        }

        // Both this line and retry reset the result to RESULT_OK, so an earlier failure does not
        // carry into the checks below.
        setResult(ResultCode.RESULT_OK);
        retry();
        if (onPreExecute()) {
            setResult(ResultCode.RESULT_CANCEL);
            onInterceptExecTask();
            return false;
        }

        // The superclass verdict is kept; the work runs only if the result is then a success or
        // the task is paused.
        boolean valid = super.execute();
        if (isSuccess() || isPause()) {
            startTimeStamp = System.currentTimeMillis();
            notifyStart();
            try {
                // Counted before the work, so a run that throws still uses up one waiting turn.
                decrementWaitingTimes();
                onTaskExecute();
            } catch (Exception e) {
                LogUtil.w(TAG, e);
                // Any exception, including those from checkRunningState, becomes a result code
                // here instead of escaping.
                setResult(parseResultFromException(e));
            } finally {
                // Runs even after an exception, so listeners always get a final progress message.
                notifyFinish();
            }

            // isNeedPolicy can make this true even when the superclass returned false.
            return isNeedPolicy() || valid;
        } else {
            return valid;
        }
    }

    public int getResult() {
        return this.result;
    }

    /**
     * Passes the task through execTask to the assigned NetworkPolicy, or to a fresh one from
     * newInstance when none is assigned.
     */
    public final void run() {
        if (mNetworkPolicy != null) {
            mNetworkPolicy.execTask(this);
        } else {
            NetworkPolicy.newInstance().execTask(this);
        }
    }

    /**
     * Both network checks return false when no policy is assigned, without asking the system.
     */
    protected boolean isNetConnected(Context context) {
        return mNetworkPolicy != null && mNetworkPolicy.isNetConnected(context);
    }

    protected boolean isWifiConnected(Context context) {
        return mNetworkPolicy != null && mNetworkPolicy.isWifiConnected(context);
    }

    /**
     * alwaysWaiting and checkNet both stay true until the task is canceled.
     */
    public boolean alwaysWaiting() {
        return !isCanceled();
    }

    /**
     * True only when the task is neither canceled nor paused, a task center is assigned, and its
     * network environment code is 1.
     */
    public boolean execJustWifi() {
        return !isCanceled() && !isPause() && taskCenter != null && taskCenter.getNetworkEnv() == 1;
    }

    public boolean checkNet() {
        return !isCanceled();
    }

    public void forceContinue() {
        if (mNetworkPolicy != null) {
            mNetworkPolicy.forceContinue();
        }
    }

    /**
     * Retries the compare-and-set from whatever the status currently is until it lands on 6, so a
     * concurrent status change cannot leave the task uncanceled; the policy, if any, is canceled
     * after that.
     */
    public void cancel() {
        do {
            if (changeStatus(status.get(), 6)) {
                break;
            }
        } while (true);

        if (mNetworkPolicy != null) {
            mNetworkPolicy.cancel();
        }
    }

    public boolean isCanceled() {
        return getCurrentStatus() == 6;
    }

    /**
     * Cancels the policy with the interrupt flag first, then defers to the superclass; Task's
     * version of this method calls cancel() above.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        if (mNetworkPolicy != null) {
            mNetworkPolicy.cancel(mayInterruptIfRunning);
        }

        super.cancel(mayInterruptIfRunning);
    }

    /**
     * Tasks are equal if the superclass says so, or if they share parent UUID and task id, or if
     * they share UUID.
     */
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            if (o instanceof BaseTask && this.getParentUUID().equals(((BaseTask) o).getParentUUID()) && this.taskId == ((BaseTask) o).taskId) {
                return true;
            } else return o instanceof BaseTask && this.getUUID().equals(((BaseTask) o).getUUID());
        }

        return true;
    }

    public String toString() {
        String type = null;
        if (this.taskType != null) {
            type = this.taskType.name();
        }

        // The result is shown as its code and parsed description; a missing task type prints as
        // null.
        return String.format(Locale.getDefault(), "[task holderType=%s,type=%s,taskid=%d,result=%s,cancel=%s,status=%s]",
                getType().name(),
                type,
                this.taskId,
                result + ":" + codeParse(result),
                String.valueOf(isCanceled()),
                getStatusDesc());
    }

    public boolean isPause() {
        return this.getCurrentStatus() == 3;
    }

    public boolean isAuto() {
        return taskCenter != null && taskCenter.isAuto();
    }

    public void retry() {
        setResult(ResultCode.RESULT_OK);
    }

    /**
     * Codes outside 0 to 7 read as "unknown".
     */
    private String getStatusDesc() {
        switch (getCurrentStatus()) {
            case 0:
                return "INIT";
            case 1:
                return "ADD";
            case 2:
                return "RUNNING";
            case 3:
                return "PAUSE";
            case 4:
                return "FINISH";
            case 5:
                return "PENDING";
            case 6:
                return "CANCEL";
            case 7:
                return "WAITING_NET";
        }
        return "unknown";
    }

    /**
     * Office, PDF, text and archive extensions are checked first, without regard to case, and only
     * then FileUtils' media categories; for example "notes/Plan.DOCX" gives "Word", and an empty
     * path or an unmatched type gives "File".
     */
    protected String getFileType(String path) {

        if (TextUtils.isEmpty(path)) {
            return "File";
        } else if ("doc".equalsIgnoreCase(FileUtils.getFileExtension(path)) || "docx".equalsIgnoreCase(FileUtils.getFileExtension(path))) {
            return "Word";
        } else if ("xls".equalsIgnoreCase(FileUtils.getFileExtension(path)) || "xlsx".equalsIgnoreCase(FileUtils.getFileExtension(path))) {
            return "Excel";
        } else if ("ppt".equalsIgnoreCase(FileUtils.getFileExtension(path)) || "pptx".equalsIgnoreCase(FileUtils.getFileExtension(path))) {
            return "PPT";
        } else if ("pdf".equalsIgnoreCase(FileUtils.getFileExtension(path))) {
            return "PDF";
        } else if ("txt".equalsIgnoreCase(FileUtils.getFileExtension(path))) {
            return "TXT";
        } else if ("7z".equalsIgnoreCase(FileUtils.getFileExtension(path))
                || "rar".equalsIgnoreCase(FileUtils.getFileExtension(path))
                || "zip".equalsIgnoreCase(FileUtils.getFileExtension(path))) {
            return "Zip";
        } else if (FileUtils.getTypeFromPath(path) == LcgFileType.IMAGE) {
            return "Picture";
        }
        else if (FileUtils.getTypeFromPath(path) == LcgFileType.APK) {
            return "APK";
        }
        else if (FileUtils.getTypeFromPath(path) == LcgFileType.VIDEO) {
            return "Video";
        }
        else if (FileUtils.getTypeFromPath(path) == LcgFileType.AUDIO) {
            return "Audio";
        }
        else {
            return "File";
        }
    }

    /**
     * Defaults that subclasses override: no size and no retry.
     */
    public long getSize() {
        return 0;
    }

    protected boolean isNeedRetry() {
        return false;
    }

    /**
     * Concrete task that rebuilds state from a PersistentTask, simulates five timed work steps and
     * only logs the other callbacks.
     */
    public static class MockTask extends BaseTask {
        private String uuid = UUID.randomUUID().toString();

        /**
         * changeStatus(0, ...) succeeds on a new task because status starts at 0, and a saved
         * status of 3 triggers onPause; setGroup throws if the saved group is a task type name,
         * and the saved UUID replaces the random one.
         */
        public static MockTask create(PersistentTask persistentTask) {
            MockTask mockTask = new MockTask();
            mockTask.changeStatus(0, persistentTask.getCurrentStatus());
            mockTask.setPuuid(persistentTask.getParentUUID());
            mockTask.setEvent(new TrackEvent(persistentTask.getTrackEvent()));
            mockTask.setTaskId(persistentTask.getTaskId());
            mockTask.setGroup(persistentTask.getGroup());
            mockTask.uuid = persistentTask.getUUID();
            mockTask.setTaskType(TaskHolder.TaskType.valueOf(persistentTask.getTaskType()));
            return mockTask;
        }

        /**
         * Sleeps 2 s five times, checking pause and cancel after each step and reporting 20, 40,
         * 60, 80 and 100; on the first pass num drops to 4 and (5 - 4) * 100 / 5 = 20.
         */
        public void onTaskExecute() throws Exception {
            LogUtil.d(TAG, "onTaskExecute");
            int num = 5;
            while (num > 0) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restoring the interrupt flag lets checkRunningState see it and cancel the
                    // task.
                    Thread.currentThread().interrupt();
                }

                checkRunningState();

                --num;
                notifyProcess((5 - num) * 100 / 5);
            }
            setResult(ResultCode.RESULT_OK);
        }

        public void onInterceptExecTask() {
            LogUtil.d(TAG, "onInterceptExecTask");
        }

        protected boolean onPreExecute() {
            LogUtil.d(TAG, "onPreExecute");
            return super.onPreExecute();
        }

        public boolean needPersisted() {
            LogUtil.d(TAG, "needPersisted");
            return true;
        }

        public String getUUID() {
            return this.uuid;
        }

        public String getExtra() {
            LogUtil.d(TAG, "getExtra");
            return null;
        }

        public void onWait() {
            LogUtil.d(TAG, "onWait");
        }

        public void onNotify() {
            LogUtil.d(TAG, "onNotify");
        }

        public void onDisconnected() {
            LogUtil.d(TAG, "onDisconnected");
        }

        public void onMobileConnected() {
            LogUtil.d(TAG, "onMobileConnected");
        }

        public void trackEventEnd(TrackEvent event) {
            LogUtil.d(TAG, "trackEventEnd " + event);
        }

        public void trackEventStart(TrackEvent event) {
            LogUtil.d(TAG, "trackEventStart " + event);
        }

        public void resolveTrackType(TrackEvent event) {
            LogUtil.d(TAG, "resolveTrackType " + event);
        }

        /**
         * Always "default", so a group set through create is never reported.
         */
        public String getGroup() {
            return "default";
        }
    }
}
