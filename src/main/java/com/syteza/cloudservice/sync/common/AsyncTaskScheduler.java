package com.syteza.cloudservice.sync.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Runs tasks one at a time on a background thread of its own. A task already waiting with the
 * same id and argument is not queued twice.
 */
public abstract class AsyncTaskScheduler {
    private final Handler mHandler;

    public AsyncTaskScheduler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        mHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onPerformTask(msg.what, msg.obj);
            }
        };
    }

    public void scheduleTask(int taskId) {
        scheduleTask(taskId, null);
    }

    public void scheduleTask(int taskId, Object arg) {
        if (mHandler.hasMessages(taskId, arg)) {
            return;
        }
        mHandler.sendMessage(mHandler.obtainMessage(taskId, arg));
    }

    /** Called on the scheduler's thread. */
    protected abstract void onPerformTask(int taskId, Object arg);
}
