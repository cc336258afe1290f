package com.lenovo.leos.cloud.sync.common.pipeline;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A step that runs on the shared IO pool, lower job priorities first.
 */
public abstract class IoJobStep<P, R> extends JobStep<P, R> {
    private static final int POOL_SIZE = 3;
    private static final PriorityThreadPoolExecutor IO_EXECUTOR = new PriorityThreadPoolExecutor(POOL_SIZE, POOL_SIZE,
            60L, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardOldestPolicy());

    static {
        IO_EXECUTOR.allowCoreThreadTimeOut(true);
    }

    @Override
    public void execRunnable(PriorityRunnable runnable) {
        job.future = IO_EXECUTOR.submit(runnable);
    }
}
