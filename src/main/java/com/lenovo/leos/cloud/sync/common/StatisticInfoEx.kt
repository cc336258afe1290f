package com.lenovo.leos.cloud.sync.common

import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskResult

/**
 * Takes a task's outcome as the pending changes of a statistic.
 */
fun TaskResult.copyTo(info: StatisticInfo) {
    info.result = result
    info.opAdd = opAdd
    info.opUpdate = opUpdate
    info.opDelete = opDelete
}
