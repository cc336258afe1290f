/*
 * Process-wide singleton that keeps one DownloadTask per app key and relays its progress. Each
 * task built by createTask gets this manager as its listener. The manager's onStart, onProgress,
 * onSubProgress and onFinish read the "key" string from the Bundle and forward the event to the
 * listener registered for that key. Tasks and listeners live in separate maps, so a listener can
 * be swapped or dropped while its task keeps running. removeTask clears both entries for a key,
 * while clearTask empties only the task table.
 */
package com.lenovo.leos.cloud.sync.appv2.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.sync.appv2.holder.DownloadTask;

import java.util.HashMap;
import java.util.Hashtable;

public class ApkDownloadTaskManager implements ProgressListener {
    /**
     * Download tasks keyed by app key. A Hashtable rejects null keys and values.
     */
    private Hashtable<String, DownloadTask> tasks = new Hashtable<String, DownloadTask>();
    /**
     * Listener per app key. An event whose bundle key has no entry here is dropped.
     */
    private HashMap<String, ProgressListener> listenerHashtable = new HashMap<String, ProgressListener>();

    private static final ApkDownloadTaskManager ourInstance = new ApkDownloadTaskManager();

    public static ApkDownloadTaskManager getInstance() {
        return ourInstance;
    }

    private ApkDownloadTaskManager() {
    }

    public void registerProcessListener(String appKey, ProgressListener listener) {
        listenerHashtable.remove(appKey);
        listenerHashtable.put(appKey, listener);
    }

    /**
     * Covers only keys that already have a task. Tasks added later do not get this listener.
     */
    public void registerAllProcessListener(ProgressListener listener) {
        for (String key : tasks.keySet()) {
            registerProcessListener(key, listener);
        }
    }

    public void unRegisterProcessListener(String appKey) {
        listenerHashtable.remove(appKey);
    }

    public void unRegisterAllProcessListener() {
        listenerHashtable.clear();
    }

    /**
     * Keeps any existing task for the key. Unlike createTask, this does not set the manager as the
     * task's listener.
     */
    public void addTask(String appKey, DownloadTask downloadTask) {
        if (!tasks.containsKey(appKey)) {
            tasks.put(appKey, downloadTask);
        }
    }

    /**
     * Also detaches the task from this manager, so events it fires later are not relayed.
     */
    public void removeTask(String appKey) {
        DownloadTask downloadTask = tasks.remove(appKey);
        unRegisterProcessListener(appKey);
        if (downloadTask != null)
            downloadTask.setListener(null);
    }

    /**
     * Only the AsyncTask status RUNNING counts. PENDING or FINISHED gives false.
     */
    public boolean isTaskRunning(String appKey) {
        return tasks.containsKey(appKey) && tasks.get(appKey).getStatus() == AsyncTask.Status.RUNNING;
    }

    public void clearTask() {
        tasks.clear();
    }

    /**
     * A FINISHED task for the key is replaced. A PENDING or RUNNING one makes this return null and
     * leaves the listener map untouched. The listener is registered before the task is stored.
     */
    public DownloadTask createTask(Context context, String appKey, ProgressListener listener) {
        if (tasks.containsKey(appKey) && tasks.get(appKey).getStatus() == AsyncTask.Status.FINISHED) {
            tasks.remove(appKey);
        } else if (tasks.containsKey(appKey)) {
            return null;
        }
        registerProcessListener(appKey, listener);
        DownloadTask downloadTask = new DownloadTask(context, appKey);
        downloadTask.setListener(this);
        tasks.put(appKey, downloadTask);
        return downloadTask;
    }

    /**
     * Same rules as the overload above, but the new task is given a save directory.
     */
    public DownloadTask createTask(Context context, String appKey, ProgressListener listener, String saveDir) {
        if (tasks.containsKey(appKey) && tasks.get(appKey).getStatus() == AsyncTask.Status.FINISHED) {
            tasks.remove(appKey);
        } else if (tasks.containsKey(appKey)) {
            return null;
        }
        registerProcessListener(appKey, listener);
        DownloadTask downloadTask = new DownloadTask(context, appKey, saveDir);
        downloadTask.setListener(this);
        tasks.put(appKey, downloadTask);
        return downloadTask;
    }

    /**
     * Example: a RUNNING task for the key is returned as it is. A PENDING or FINISHED one is
     * replaced by a new task. No listener is registered here, so an earlier registration for the
     * key stays in effect.
     */
    public DownloadTask createTask(Context context, String appKey) {
        if (tasks.containsKey(appKey) && tasks.get(appKey).getStatus() == AsyncTask.Status.RUNNING) {
            return tasks.get(appKey);
        }
        DownloadTask downloadTask = new DownloadTask(context, appKey);
        downloadTask.setListener(this);
        tasks.put(appKey, downloadTask);
        return downloadTask;
    }

    @Override
    public void onStart(Bundle bundle) {
        if (bundle != null && listenerHashtable != null) {
            String key = bundle.getString("key");
            ProgressListener progressListener = listenerHashtable.get(key);
            if (progressListener != null) {
                progressListener.onStart(bundle);
            }
        }
    }

    @Override
    public void onProgress(long total, long current, Bundle bundle) {
        if (bundle != null && listenerHashtable != null) {
            String key = bundle.getString("key");
            ProgressListener progressListener = listenerHashtable.get(key);
            if (progressListener != null) {
                progressListener.onProgress(total, current, bundle);
            }
        }
    }

    @Override
    public void onSubProgress(long total, long current, Bundle bundle) {
        if (bundle != null && listenerHashtable != null) {
            String key = bundle.getString("key");
            ProgressListener progressListener = listenerHashtable.get(key);
            if (progressListener != null) {
                progressListener.onSubProgress(total, current, bundle);
            }
        }
    }

    @Override
    public void onFinish(Bundle bundle) {
        if (bundle != null && listenerHashtable != null) {
            String key = bundle.getString("key");
            ProgressListener progressListener = listenerHashtable.get(key);
            if (progressListener != null) {
                progressListener.onFinish(bundle);
            }
        }
    }


}
