/*
 * Runs background tasks on at most one worker thread with room for one waiting task, so a burst of
 * submissions keeps only the latest pending one.
 */
package com.lenovo.leos.cloud.sync.common.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class NumberWeakRunUtil {
    
    private static final int CORE_POOL_SIZE = 0;
    private static final int MAXIMUM_POOL_SIZE = 1;
    private static final int KEEP_ALIVE = 1;
    
    /**
     * Capacity 1 with DiscardOldestPolicy: if A runs and B waits, submitting C drops B and queues
     * C.
     */
    private static final BlockingQueue<Runnable> sWorkQueue =
        new LinkedBlockingQueue<Runnable>(1);

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "NumberWeakRunUtil Thread #"
                    + mCount.getAndIncrement());
        }
    };
    
    private static final RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardOldestPolicy();
    
    /**
     * With zero core threads and a one-second keep-alive, the worker thread ends after one idle
     * second.
     */
    private static ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
        TimeUnit.SECONDS, sWorkQueue, sThreadFactory, handler); 
    
	private NumberWeakRunUtil() {
	}

    /**
     * Synchronized with shutdown; after a shutdown it builds a fresh executor that reuses the same
     * queue, factory and handler.
     */
    public static synchronized void execute(Runnable command) {
    	if(sExecutor.isShutdown()) {
    		sExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
    				TimeUnit.SECONDS, sWorkQueue, sThreadFactory, handler); 
    	}
        sExecutor.execute(command);
    }

    public static synchronized void shutdown() {
        // shutdownNow interrupts the running task and drains waiting ones; the next execute
        // recreates the pool.
        sExecutor.shutdownNow();
    }
}
