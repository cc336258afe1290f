package com.syteza.net.server;

import android.os.Environment;

import com.syteza.net.OkHttpFacade;
import com.syteza.net.request.base.Request;
import com.syteza.net.server.download.DownloadBlockTask;
import com.syteza.net.server.task.ThreadPoolManager;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads of whole files in blocks, kept under their tags until removed.
 */
public final class OkHttpBlockDownload {
    private static final OkHttpBlockDownload INSTANCE = new OkHttpBlockDownload();

    private final ThreadPoolManager threadPool = new ThreadPoolManager();
    private final ConcurrentHashMap<String, DownloadBlockTask> taskMap = new ConcurrentHashMap<String, DownloadBlockTask>();
    private String folder;

    private OkHttpBlockDownload() {
    }

    public static OkHttpBlockDownload getInstance() {
        return INSTANCE;
    }

    /** The task of that tag, made and kept if there is none yet. */
    public static DownloadBlockTask request(String tag, Request<File, ? extends Request> request) {
        DownloadBlockTask task = INSTANCE.taskMap.get(tag);
        if (task == null) {
            task = new DownloadBlockTask(tag, request);
            INSTANCE.taskMap.put(tag, task);
        }
        return task;
    }

    public DownloadBlockTask getTask(String tag) {
        return taskMap.get(tag);
    }

    public DownloadBlockTask removeTask(String tag) {
        return taskMap.remove(tag);
    }

    /** Where downloads go unless a task names a folder: the app's download folder. */
    public synchronized String getFolder() {
        if (folder == null) {
            File dir = OkHttpFacade.getInstance().getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                dir = new File(OkHttpFacade.getInstance().getContext().getFilesDir(), "download");
            }
            folder = dir.getAbsolutePath() + File.separator;
        }
        return folder;
    }

    public ThreadPoolManager getThreadPool() {
        return threadPool;
    }
}
