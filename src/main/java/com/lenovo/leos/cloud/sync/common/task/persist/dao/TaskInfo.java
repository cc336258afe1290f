/*
 * Defines the persisted row of the task_info table, one per task module, holding its type, status,
 * result code, timing, automatic flag, traffic figures and item counts. It uses column annotations
 * and a typed base model so that rows can be queried and saved. The dao in this package upserts
 * these rows by module.
 */
package com.lenovo.leos.cloud.sync.common.task.persist.dao;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.DBModel;

@Table(name = "task_info")
public class TaskInfo extends DBModel<TaskInfo> {
    @Column(name = "task_module")
    public int taskModule;
    @Column(name = "task_type")
    public int taskType;
    @Column(name = "status")
    public int status;
    @Column(name = "result_code")
    public int resultCode;
    @Column(name = "start_time")
    public long startTime;
    /**
     * Kept as a long rather than a boolean; the dao's list query treats 0 as a task that was not
     * started automatically.
     */
    @Column(name = "is_auto")
    public long isAuto;
    @Column(name = "finish_time")
    public long finishTime;
    @Column(name = "flow")
    public long flow;
    @Column(name = "real_flow")
    public long realFlow;
    @Column(name = "total_count")
    public int totalCount;
    @Column(name = "success_count")
    public int successCount;

    /**
     * Copies only the eleven column fields into a fresh object; nothing held by the base model,
     * such as the row id, is carried over.
     */
    @Override
    public TaskInfo clone() {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.taskModule = this.taskModule;
        taskInfo.taskType = this.taskType;
        taskInfo.status = this.status;
        taskInfo.resultCode = this.resultCode;
        taskInfo.startTime = this.startTime;
        taskInfo.isAuto = this.isAuto;
        taskInfo.finishTime = this.finishTime;
        taskInfo.flow = this.flow;
        taskInfo.realFlow = this.realFlow;
        taskInfo.totalCount = this.totalCount;
        taskInfo.successCount = this.successCount;
        return taskInfo;
    }
}
