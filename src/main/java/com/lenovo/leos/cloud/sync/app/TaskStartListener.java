/*
 * Callback with one hook that is invoked when a task starts.
 */
package com.lenovo.leos.cloud.sync.app;

public interface TaskStartListener {
    public void onTaskStart();
}
