package com.lenovo.leos.cloud.sync.common.pipeline;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool whose queued tasks keep the order of their {@link PriorityRunnable}s, so it can run
 * on a {@link java.util.concurrent.PriorityBlockingQueue}: submitted tasks are wrapped in futures
 * that compare by the priority of the runnable they carry. Plain runnables sort last.
 */
public class PriorityThreadPoolExecutor extends ThreadPoolExecutor {

    public PriorityThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                      BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        return new PriorityFuture<T>(runnable, value);
    }

    @Override
    public void execute(Runnable command) {
        if (command instanceof PriorityFuture || command instanceof PriorityRunnable) {
            super.execute(command);
        } else {
            super.execute(new PriorityFuture<Object>(command, null));
        }
    }

    static class PriorityFuture<T> extends FutureTask<T> implements Comparable<Object> {
        private final Runnable runnable;

        PriorityFuture(Runnable runnable, T value) {
            super(runnable, value);
            this.runnable = runnable;
        }

        int priority() {
            return runnable instanceof PriorityRunnable ? ((PriorityRunnable) runnable).getPriority() : Integer.MAX_VALUE;
        }

        @Override
        public int compareTo(Object other) {
            int otherPriority;
            if (other instanceof PriorityFuture) {
                otherPriority = ((PriorityFuture<?>) other).priority();
            } else if (other instanceof PriorityRunnable) {
                otherPriority = ((PriorityRunnable) other).getPriority();
            } else {
                otherPriority = Integer.MAX_VALUE;
            }
            return Integer.compare(priority(), otherPriority);
        }
    }
}
