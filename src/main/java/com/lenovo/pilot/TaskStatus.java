package com.lenovo.pilot;

/**
 * The state a transfer reports to its PilotOssListener.
 */
public enum TaskStatus {
    TASK_RUNNING,
    TASK_COMPLETED
}
