/*
 * Describes the progress state of a module's task together with its sub-tasks, using the status
 * constants below plus progress factor arrays and bundles.
 */
package com.lenovo.leos.cloud.sync.common.task.vo;

import android.os.Bundle;

public class TaskStatus {
    //状态未启动、启动、完成、退出导致的失败
    public static final int STATUS_NOT_START = 0;
    public static final int STATUS_PROGRESS = 1;
    public static final int STATUS_FINISH = 2;
    /**
     * Cancellation uses a negative value, so it sorts apart from the ascending not-started,
     * in-progress and finished codes.
     */
    public static final int STATUS_CANCEL = -1;
    //任务类型(备份还原)
    public int taskType;
    //模块名称
    public String module;
    //模块ID
    public int moduleId;
    //模块状态
    public int taskStatus;
    //模块的进度比例
    public int[] progressFactor;
    //模块给自己的总进度列表(子任务会分包含多个状态)
    public Bundle bundle;
    public int bundleStatus;
    //子task状态
    public int[] subProgressFactor;
    //子task返回的总进度列表
    public Bundle subBundle;
}
