/*
 * Wraps a pool of coreCount threads in which execute blocks while every thread is busy. The
 * SynchronousQueue holds no task, so a submission is rejected, and the handler then puts it into
 * the queue and waits for a worker. waitFinish shuts the pool down and waits for all tasks to end.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskThreadPoolExecutor {
    private final ThreadPoolExecutor sExecutor;
    private final RejectedExecutionHandler handler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
            // After shutdown, a rejected task is dropped without error; an interrupted put
            // restores the flag and throws RejectedExecutionException.
            if (!threadPoolExecutor.isShutdown()) {
                try {
                    threadPoolExecutor.getQueue().put(runnable);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RejectedExecutionException(e);
                }
            }
        }
    };

     public TaskThreadPoolExecutor(int coreCount) {
        sExecutor = new ThreadPoolExecutor(coreCount, coreCount, 1, TimeUnit.SECONDS, new SynchronousQueue(), handler);
    }

     public void execute(Runnable runnable){
        sExecutor.execute(runnable);
    }

     public void waitFinish() {
        sExecutor.shutdown();
        boolean isFinished = false;
        while (!isFinished) {
            try {
                // Checks every 2 seconds, and interruptions are printed and ignored, so this
                // returns only after all tasks end.
                isFinished = sExecutor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
}
