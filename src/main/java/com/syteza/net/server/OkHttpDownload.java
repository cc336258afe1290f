package com.syteza.net.server;

import com.syteza.net.request.base.Request;
import com.syteza.net.server.download.DownloadTask;
import com.syteza.net.server.task.ThreadPoolManager;

/**
 * Range downloads (the blocks of a DownloadBlockTask), run on one thread pool.
 */
public final class OkHttpDownload {
    private static final OkHttpDownload INSTANCE = new OkHttpDownload();

    private final ThreadPoolManager threadPool = new ThreadPoolManager();

    private OkHttpDownload() {
    }

    public static OkHttpDownload getInstance() {
        return INSTANCE;
    }

    public static DownloadTask request(String tag, Request<?, ? extends Request> request) {
        return new DownloadTask(tag, request);
    }

    public ThreadPoolManager getThreadPool() {
        return threadPool;
    }
}
