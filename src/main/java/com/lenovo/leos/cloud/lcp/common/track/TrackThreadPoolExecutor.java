package com.lenovo.leos.cloud.lcp.common.track;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The one background thread that track events are built and reported on, in the order they
 * were raised; it ends when idle and starts again with the next event.
 */
public final class TrackThreadPoolExecutor extends ThreadPoolExecutor {
    private static final long KEEP_ALIVE_SECONDS = 30;
    private static TrackThreadPoolExecutor instance;

    private TrackThreadPoolExecutor() {
        super(1, 1, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "lcp-track");
                        t.setDaemon(true);
                        return t;
                    }
                });
        allowCoreThreadTimeOut(true);
    }

    public static synchronized TrackThreadPoolExecutor getInstance() {
        if (instance == null) {
            instance = new TrackThreadPoolExecutor();
        }
        return instance;
    }
}
