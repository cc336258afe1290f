/*
 * A mutable, public-field record of one module task's handle, progress, result codes and change
 * counts, written by the task keeper and read when results are built. clear returns every field to
 * its default, and snapshot makes a field-by-field copy.
 */
package com.lenovo.leos.cloud.sync.common.activity.taskrel;

import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;

public class TaskInfo{
    public ProgressableTask task;
    public boolean isRuning;
    public int progress;
    /**
     * -1 until a finish report stores a value. clear restores -1.
     */
    public int result=-1;
    public int flow;
    public int realFlow;
    public boolean checked;
    public String message;
    public int countOfAdd;
    public int countOfUpdate;
    public int countOfDel;
    public int countOfLocalMerge;
    public int countOfCloudMerge;
    public int taskType;
    public int operationType;
    
    public TaskInfo(){
    }
    public TaskInfo(int taskType){
        this.taskType =taskType;
    }
    public TaskInfo(int taskType,int operationType){
        this.taskType =taskType;
        this.operationType = operationType;
    }

    /**
     * Also resets taskType to -1, so a caller that still needs the slot's module must set it
     * again.
     */
    public void clear(){
        task = null;
        isRuning = false;
        progress = 0;
        result = -1;
        flow = 0;
        realFlow = 0;
        checked = false;
        message = "";
        countOfAdd = 0;
        countOfUpdate = 0;
        countOfDel = 0;
        countOfLocalMerge = 0;
        countOfCloudMerge = 0;
        taskType = -1;
        operationType = 0;
    }

    /**
     * A shallow copy: the task object is shared, not duplicated, so cancelling through the copy
     * affects the same task.
     */
    public TaskInfo snapshot(){
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.task = this.task;
        taskInfo.isRuning = this.isRuning;
        taskInfo.progress = this.progress;
        taskInfo.result = this.result;
        taskInfo.flow = this.flow;
        taskInfo.realFlow = this.realFlow;
        taskInfo.checked = this.checked;
        taskInfo.message = this.message;
        taskInfo.countOfAdd = this.countOfAdd;
        taskInfo.countOfUpdate = this.countOfUpdate;
        taskInfo.countOfDel = this.countOfDel;
        taskInfo.countOfLocalMerge = this.countOfLocalMerge;
        taskInfo.countOfCloudMerge = this.countOfCloudMerge;
        taskInfo.taskType = this.taskType;
        taskInfo.operationType = this.operationType;
        return taskInfo;
    }
}
