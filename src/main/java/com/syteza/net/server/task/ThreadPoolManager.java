package com.syteza.net.server.task;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A pool of worker threads for transfers (at most five at a time, the rest queued).
 */
public class ThreadPoolManager {
    private static final int POOL_SIZE = 5;

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    public ThreadPoolManager() {
        executor.allowCoreThreadTimeOut(true);
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public <T> Future<T> submit(Callable<T> callable) {
        return executor.submit(callable);
    }
}
