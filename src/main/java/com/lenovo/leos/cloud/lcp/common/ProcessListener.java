package com.lenovo.leos.cloud.lcp.common;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo;

/**
 * Listener of a task holder's group of tasks.
 */
public interface ProcessListener {
    void onStart(Bundle bundle);

    void onProcess(int taskId, Bundle bundle);

    void onSubProcess(int taskId, int subTaskId, Bundle bundle);

    void onFinish(Bundle bundle);

    void onTaskEvent(TaskInfo taskInfo);
}
