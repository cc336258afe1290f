/*
 * Runs background tasks on one shared static pool, used here by checkIsNetworkError. Up to 3
 * threads run while the 50-slot queue fills; only then are more threads added, up to 20, and those
 * extra threads stop after 1 second idle.
 */
package com.lenovo.leos.cloud.sync.common.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class WeakRunUtil {

    private static final int CORE_POOL_SIZE = 3;//核心线程数

    private static final int MAXIMUM_POOL_SIZE = 20;//最大线程数
    private static final int KEEP_ALIVE = 1;//存活时间。如果当前线程没有执行，超过该时间，线程将终止


    /**
     * Bounded at 50, so a burst eventually reaches the rejection handler instead of growing
     * without limit.
     */
    private static final BlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue<Runnable>(50);

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "WeakRun Thread #" + mCount.getAndIncrement());
        }
    };

    /**
     * When 20 threads are busy and the queue is full, the oldest queued task is silently dropped
     * to make room for the new one.
     */
    private static final RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardOldestPolicy();

    private static final ThreadPoolExecutor sExecutor = new
            ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sWorkQueue, sThreadFactory, handler);

    public static void execute(Runnable command) {
        sExecutor.execute(command);
    }
    
    private WeakRunUtil() {
    }
}
