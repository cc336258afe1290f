/*
 * Holds the live, in-memory state of one task for display: the running task objects, progress,
 * result, traffic and per-operation counts. clear wipes the state but keeps the old task type in
 * lastTaskType, reset puts it back, and snapshot makes a shallow copy.
 */
package com.lenovo.leos.cloud.sync.common.task.vo;

import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;

public class TaskInfo {
    public ProgressableTask task;
    public LCPSyncAPI lcptask;
    public boolean isRuning;
    public int progress;
    /**
     * -1 means no result yet; isCanceled treats 1 as canceled.
     */
    public int result = -1;
    public long gzipFlow;
    public long realFlow;
    public boolean checked;
    public String message;

    public int titleResource;
    public int addFailed;

    public int countOfAdd;
    public int otherCountOfAdd;
    public int countOfUpdate;
    public int countOfDel;
    public int countOfLocalMerge;
    public int countOfCloudMerge;
    public int lastTaskType;
    public int taskType;
    public int operationType;

    public TaskInfo () {
    }

    public TaskInfo (int taskType) {
        this.taskType = taskType;
    }

    public TaskInfo (int taskType, int titleResource) {
        this.taskType = taskType;
        this.titleResource = titleResource;
    }

    /**
     * Leaves titleResource, addFailed and otherCountOfAdd untouched. Calling clear twice in a row
     * loses the type: with taskType 3, the first call gives lastTaskType 3 and taskType -1, and
     * the second call sets lastTaskType to -1.
     */
    public void clear() {
        this.task = null;
        this.lcptask = null;
        this.isRuning = false;
        this.progress = 0;
        this.result = -1;
        this.gzipFlow = 0;
        this.realFlow = 0;
        this.checked = false;
        this.message = "";
        this.countOfAdd = 0;
        this.countOfUpdate = 0;
        this.countOfDel = 0;
        this.countOfLocalMerge = 0;
        this.countOfCloudMerge = 0;
        this.lastTaskType = this.taskType;
        this.taskType = -1;
        this.operationType = 0;
    }

    /**
     * With taskType 3: clear sets taskType to -1 and saves 3 in lastTaskType, and this line
     * restores 3.
     */
    public void reset() {
        clear();
        this.taskType = this.lastTaskType;
    }

    /**
     * The task references are shared, not copied. lastTaskType, titleResource, addFailed and
     * otherCountOfAdd are not carried over, so they hold their defaults in the copy.
     */
    public TaskInfo snapshot() {
        TaskInfo info = new TaskInfo();
        info.task = this.task;
        info.lcptask = this.lcptask;
        info.isRuning = this.isRuning;
        info.progress = this.progress;
        info.result = this.result;
        info.gzipFlow = this.gzipFlow;
        info.realFlow = this.realFlow;
        info.checked = this.checked;
        info.message = this.message;
        info.countOfAdd = this.countOfAdd;
        info.countOfUpdate = this.countOfUpdate;
        info.countOfDel = this.countOfDel;
        info.countOfLocalMerge = this.countOfLocalMerge;
        info.countOfCloudMerge = this.countOfCloudMerge;
        info.taskType = this.taskType;
        info.operationType = this.operationType;
        return info;
    }

    public boolean isCanceled() {
        return result == 1;
    }
}
