/*
 * Mutable per-task state record that ProgressEventHelper reuses and overwrites for each update.
 */
package com.lenovo.leos.cloud.lcp.common

import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder

class ProgressEvent {

    var status: Int = 0
    var progress: Int = 0
    var uuid: String? = null
    var destUUID: String? = null
    var taskType: TaskHolder.TaskType? = null

    /**
     * Only statuses 0, 4 and 6 count as not running; any other code counts as running.
     */
    val isRunning: Boolean
        get() = status != 0 && status != 4 && 6 != status

    override fun toString(): String {
        return " ProgressEvent : uuid==" + uuid + ", destUUID=" + destUUID + ", status==" + status + ", progress==" + progress + " taskType=" + taskType
    }
}
