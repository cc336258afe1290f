package com.syteza.cloudservice.sync.common;

import android.os.Handler;
import android.os.Looper;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background and main-thread runners of the cloud album service.
 */
public final class ThreadPool {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ThreadPool() {
    }

    public static void runOnNewThread(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    /** Like runOnNewThread, but an exception of the task is logged instead of ending the thread. */
    public static void runOnNewThreadSafety(final Runnable runnable) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    LogUtil.e("ThreadPool", "task failed", t);
                }
            }
        });
    }

    public static void runOnMainThread(Runnable runnable) {
        MAIN.post(runnable);
    }
}
