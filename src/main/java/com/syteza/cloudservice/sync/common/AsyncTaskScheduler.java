package com.syteza.cloudservice.sync.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Runs tasks one at a time on a background thread of its own. A task already waiting with the
 * same id and argument is not queued twice.
 */
public abstract class AsyncTaskScheduler {
    private static final Object NO_ARG = new Object();

    private final Handler mHandler;

    public AsyncTaskScheduler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        mHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onPerformTask(msg.what, msg.obj == NO_ARG ? null : msg.obj);
            }
        };
    }

    public void scheduleTask(int taskId) {
        scheduleTask(taskId, null);
    }

    public void scheduleTask(int taskId, Object arg) {
        Object key = arg != null ? arg : NO_ARG;
        if (mHandler.hasMessages(taskId, key)) {
            return;
        }
        mHandler.sendMessage(mHandler.obtainMessage(taskId, key));
    }

    /** Called on the scheduler's thread. */
    protected abstract void onPerformTask(int taskId, Object arg);
}
