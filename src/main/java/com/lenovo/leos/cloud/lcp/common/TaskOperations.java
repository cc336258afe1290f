package com.lenovo.leos.cloud.lcp.common;

import com.lenovo.leos.cloud.lcp.task.BaseTask;

/**
 * What a holder does with a request before its tasks are queued.
 */
public interface TaskOperations {
    /**
     * Builds the tasks for a request from the objects passed along with it.
     */
    BaseTask[] startSync(TaskParams params, Object... objects);
}
