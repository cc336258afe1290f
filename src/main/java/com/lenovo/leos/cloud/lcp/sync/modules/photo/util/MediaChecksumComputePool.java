/*
 * Runs checksum work for ImageInfo objects on a fixed pool of three threads fed by an unbounded
 * queue. compute queues one task per info, and each task calls MediaChecksumUtil.computeChecksum
 * with the findDB flag chosen at construction. waitFinish shuts the pool down and blocks until
 * every queued task has ended. Calling compute after waitFinish or shutDown builds a new executor
 * over the same queue.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MediaChecksumComputePool {
    private static final String TAG = "MediaChecksumComputePool";
    private ThreadPoolExecutor threadPoolExecutor;
    private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    private boolean findDB = true;

    public MediaChecksumComputePool(boolean findDB) {
        init();
        this.findDB = findDB;
    }

    public MediaChecksumComputePool() {
        this(true);
    }

    /**
     * 计算一个ImageInfo的Checksum
     * 
     * @param info
     */
    public void compute(final ImageInfo info) {
        init();
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long s = System.currentTimeMillis();
                LogUtil.devDebug(TAG, "start compute one");
                MediaChecksumUtil.computeChecksum(info, findDB);
                LogUtil.devDebug(TAG, "finish compute one use:" + (System.currentTimeMillis() - s));
            }
        });
    }

    private void init() {
        // The executor is rebuilt whenever it has been shut down, so the object can be reused
        // after waitFinish; the same queue instance carries over.
        if (threadPoolExecutor == null || threadPoolExecutor.isShutdown()) {
            threadPoolExecutor = new ThreadPoolExecutor(3, 3, 1, TimeUnit.SECONDS, queue);
        }
    }

    /**
     * 计算一个ImageInfo列表的Checksum
     * 
     * @param infos
     */
    public void compute(List<ImageInfo> infos) {
        if (infos == null) {
            return;
        }
        for (ImageInfo info : infos) {
            compute(info);
        }
    }

    public void waitFinish() {
        try {
            threadPoolExecutor.shutdown();
            boolean isFinish = false;
            // Polls in one-second steps until termination; an interrupt ends the wait early with
            // the interrupt flag restored, while the tasks keep running.
            while (!isFinish) {
                isFinish = threadPoolExecutor.awaitTermination(1, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public void shutDown() {
        // Interrupts running tasks and drops the queued ones, so those infos never get a checksum.
        threadPoolExecutor.shutdownNow();
    }
}
