package com.syteza.net.server;

import com.syteza.net.db.UploadDaoImpl;
import com.syteza.net.model.HttpProgress;
import com.syteza.net.request.base.Request;
import com.syteza.net.server.task.ThreadPoolManager;
import com.syteza.net.server.upload.UploadTask;
import com.syteza.net.server.upload.UploadTaskDispatcher;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Uploads: whole files (split into pieces by UploadTaskDispatcher) and single requests, run on
 * one thread pool.
 */
public final class OkHttpUpload {
    private static final OkHttpUpload INSTANCE = new OkHttpUpload();

    private final ThreadPoolManager threadPool = new ThreadPoolManager();
    private final ConcurrentHashMap<String, UploadTask<?>> taskMap = new ConcurrentHashMap<String, UploadTask<?>>();

    private OkHttpUpload() {
    }

    public static OkHttpUpload getInstance() {
        return INSTANCE;
    }

    /**
     * The upload of a whole file to url; a stored record for the same file and url is taken up
     * again, so an interrupted upload can resume.
     */
    public static <T> UploadTaskDispatcher<T> request(String tag, String url, long uploadId, File file) {
        HttpProgress stored = UploadDaoImpl.getInstance().get(tag);
        if (stored != null && url != null && url.equals(stored.url)) {
            return new UploadTaskDispatcher<T>(stored, file);
        }
        return new UploadTaskDispatcher<T>(tag, url, uploadId, file);
    }

    /** A single upload request (one piece), kept under its tag until removed. */
    public static <T> UploadTask<T> request(String tag, Request<T, ? extends Request> request) {
        UploadTask<T> task = new UploadTask<T>(tag, request);
        INSTANCE.taskMap.put(tag, task);
        return task;
    }

    public UploadTask<?> removeTask(String tag) {
        return taskMap.remove(tag);
    }

    public ThreadPoolManager getThreadPool() {
        return threadPool;
    }
}
