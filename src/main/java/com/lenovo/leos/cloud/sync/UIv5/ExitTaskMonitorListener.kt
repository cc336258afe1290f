/*
 * Implements the task-holder master listener with empty start, progress and finish callbacks, so
 * any task status update delivered to an instance has no effect.
 */
package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.lcp.task.TaskStatusManager
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager

class ExitTaskMonitorListener internal constructor() : TaskHoldersManager.MasterHolderListener{
    override fun onStart(list: List<TaskStatusManager.TaskStatus>) {
    }

    override fun onProgress(progress: Int, statusList: List<TaskStatusManager.TaskStatus>) {
    }

    override fun onFinish(progress: Int, statusList: List<TaskStatusManager.TaskStatus>) {
    }
}
