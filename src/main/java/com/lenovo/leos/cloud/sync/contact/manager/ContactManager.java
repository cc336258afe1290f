/*
 * Base for contact backup and restore managers. Subclasses supply the backup and restore task
 * adapters. startBackup and startRestore attach the caller's progress listener, start the task on
 * a new thread at most once per task object, and return it at once so the caller can follow its
 * progress. Both start methods share one weak-keyed set of launched tasks. hasNewTask is a helper
 * for subclasses to test whether a held adapter is absent, cancelled or at progress status 10000.
 */
package com.lenovo.leos.cloud.sync.contact.manager;

import android.content.Context;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.manager.OperateManager;
import com.lenovo.leos.cloud.sync.contact.task.ContactTaskAdapter;

public abstract class ContactManager implements OperateManager {

    protected ContactTaskAdapter backupTask;
    protected ContactTaskAdapter restoreTask;
    /**
     * Weak keys let a discarded task be garbage collected, and its entry then drops out of the
     * set.
     */
    private final Set<Object> launchedTasks = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

    public abstract ProgressableTask checkPrepareRestoreData(Context context,
            ProgressListener progressListener);

    public abstract ProgressableTask checkPrepareBackupData(Context context,
            ProgressListener progressListener);

    @Override
    public ProgressableTask startBackup(Context context, ProgressListener progressListener) {
        final ContactTaskAdapter task = getContactBackupTask(context);
        task.setProgressListener(progressListener);
        // only a task that has not been started yet is launched
        if (task.getProgressStatus() == 0 && markLaunched(task)) {
            // The task runs off the calling thread. A task with a nonzero status, or one already
            // in launchedTasks, is only returned with the new listener.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    task.start();
                }
            }).start();
        }
        return task;
    }

    @Override
    public ProgressableTask startRestore(Context context, ProgressListener progressListener) {
        final ContactTaskAdapter task = getContactRestoreTask(context);
        task.setProgressListener(progressListener);
        if (task.getProgressStatus() == 0 && markLaunched(task)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    task.start();
                }
            }).start();
        }
        return task;
    }

    /**
     * Synchronized so that two threads starting the same task at once cannot both see add() return
     * true and launch it twice.
     */
    protected synchronized boolean markLaunched(Object task) {
        return launchedTasks.add(task);
    }

    protected boolean hasNewTask(ContactTaskAdapter taskAdapter) {
        return taskAdapter == null || taskAdapter.isCancelled()
                || taskAdapter.getProgressStatus() == 10000;
    }

    public abstract ProgressableTask checkBackupData(Context context,
            ProgressListener progressListener);

    /**
     * Starts the contact backup for the one-key screens; a running one is joined, not restarted.
     */
    public abstract ProgressableTask startContactBackup(Context context, ProgressListener progressListener);

    public abstract ProgressableTask startContactRestore(Context context, ProgressListener progressListener);

    public abstract ContactTaskAdapter getContactBackupTask(Context context);

    public abstract ContactTaskAdapter getContactRestoreTask(Context context);

}
