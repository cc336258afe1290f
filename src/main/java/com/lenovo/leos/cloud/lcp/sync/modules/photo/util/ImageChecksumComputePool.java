/*
 * Runs ImageChecksumUtil.computeChecksum for each submitted image on a fixed pool of three
 * threads. The executor is recreated on demand after a shutdown and reuses the same unbounded
 * queue. waitFinish blocks until queued work is done, while shutDown stops the pool at once and
 * drops pending tasks.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 专门用来计算媒体相册中的校验值, 带线程池和待执行队列
 * 
 */
public class ImageChecksumComputePool {

    private static final String TAG = "ImageChecksumComputePool";

    /**
     * Unbounded, so execute never rejects for lack of space and the pool never grows past three
     * threads.
     */
    private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    private ThreadPoolExecutor threadPoolExecutor;

    private boolean findDB = true; // 查询数据库获取校验码，不查询的话直接计算checksum

    public ImageChecksumComputePool(boolean findDB) {
        init();
        this.findDB = findDB;
    }

    public ImageChecksumComputePool() {
        this(true);
    }

    public void compute(final ImageInfo info) {
        // Lets compute work again after waitFinish or shutDown by starting a fresh executor.
        init();
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ImageChecksumUtil.computeChecksum(info, findDB);
            }
        });
    }

    private void init() {
        if (threadPoolExecutor == null || threadPoolExecutor.isShutdown()) {
            threadPoolExecutor = new ThreadPoolExecutor(3, 3, 1, TimeUnit.SECONDS, queue);
        }
    }

    public void compute(List<ImageInfo> list) {
        if (list == null)
            return;
        for (ImageInfo info : list) {
            compute(info);
        }

    }

    /**
     * Polls awaitTermination every second until all tasks finish. An interrupt restores the flag
     * and returns early.
     */
    public void waitFinish() {
        try {
            threadPoolExecutor.shutdown();
            boolean b = false;
            while (!b) {
                b = threadPoolExecutor.awaitTermination(1, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public void shutDown() {
        threadPoolExecutor.shutdownNow();
    }
}
