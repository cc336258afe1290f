/*
 * Keeps one shared instance that hands out and launches contact backup, restore and check tasks.
 * For each kind it holds the current task and reuses it until that task is cancelled or reports
 * 10000, then makes a new one; the getters are synchronized so callers at the same time get the
 * same task object. Each start method sets the caller's listener on the task and runs task.start
 * on a new thread only when the status is 0 and markLaunched agrees, so later callers get the task
 * already under way without starting it again.
 */
package com.lenovo.leos.cloud.sync.contact.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.contact.manager.ContactManager;
import com.lenovo.leos.cloud.sync.contact.task.ContactBackupTask;
import com.lenovo.leos.cloud.sync.contact.task.ContactCheckBackupTask;
import com.lenovo.leos.cloud.sync.contact.task.ContactPrepareCheckBackupTask;
import com.lenovo.leos.cloud.sync.contact.task.ContactPrepareCheckRestoreTask;
import com.lenovo.leos.cloud.sync.contact.task.ContactRestoreTask;
import com.lenovo.leos.cloud.sync.contact.task.ContactTaskAdapter;

public class ContactManagerImpl extends ContactManager{

    /**
     * Created when the class loads; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static final ContactManager contactManager = new ContactManagerImpl();
    private ContactBackupTask backupTask;
    private ContactRestoreTask restoreTask;
    private ContactCheckBackupTask checkTask;
    private ContactPrepareCheckBackupTask prepareBackupTask;
    private ContactPrepareCheckRestoreTask prepareRestoreTask;
    
    private ContactManagerImpl() {
    }
    
    public static ContactManager getInstance() {
        return contactManager;
    }
    
    // A finished (10000) or cancelled task is replaced by a new one
    @Override
    public synchronized ContactBackupTask getContactBackupTask(Context context) {
        if(backupTask == null || backupTask.isCancelled() ||
                backupTask.getProgressStatus() == 10000) {
            backupTask = new ContactBackupTask(context);
        }
        return backupTask;
    }
    
    @Override
    public synchronized ContactRestoreTask getContactRestoreTask(Context context) {
        if(restoreTask == null || restoreTask.isCancelled() || 
                restoreTask.getProgressStatus() == 10000) {
            restoreTask = new ContactRestoreTask(context);
        }
        return restoreTask;
    }

    private synchronized ContactCheckBackupTask getContactCheckTask(Context context) {
        if(checkTask == null || checkTask.isCancelled() || 
                checkTask.getProgressStatus() == 10000) {
            checkTask = new ContactCheckBackupTask(context);
        }
        return checkTask;
    }
    
    @Override
    public ProgressableTask startContactBackup(Context context, ProgressListener progressListener) {
        // The application context is handed over because the task is kept in a field and can
        // outlive the caller.
        final ContactBackupTask task = getContactBackupTask(context.getApplicationContext());
        // The listener is set on every call, even when the task is already running.
        task.setProgressListener(progressListener);
        // Both checks must pass for a thread to start; otherwise the existing task is returned as
        // it is.
        if(task.getProgressStatus() == 0 && markLaunched(task)) {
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
    public ProgressableTask startContactRestore(Context context, ProgressListener progressListener) {
        final ContactRestoreTask task = getContactRestoreTask(context.getApplicationContext());
        task.setProgressListener(progressListener);
        if(task.getProgressStatus() == 0 && markLaunched(task)) {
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
    public ProgressableTask checkBackupData(Context context,
            ProgressListener progressListener){
        // Unlike the backup and restore getters, the check getter is private and only used here.
        final ContactCheckBackupTask task = getContactCheckTask(context.getApplicationContext());
        task.setProgressListener(progressListener);
        if(task.getProgressStatus() == 0 && markLaunched(task)) {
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
     * Starts (or joins) the check of what a backup would send; same reuse rule as the other tasks.
     */
    @Override
    public synchronized ProgressableTask checkPrepareBackupData(Context context, ProgressListener progressListener) {
        // hasNewTask decides whether the prepare task is replaced; the method is synchronized so
        // replacing and launching happen under one lock.
        if (hasNewTask(prepareBackupTask)) {
            prepareBackupTask = new ContactPrepareCheckBackupTask(context.getApplicationContext());
        }
        return startOnce(prepareBackupTask, progressListener);
    }

    /**
     * Starts (or joins) the check of what a restore would bring down.
     */
    @Override
    public synchronized ProgressableTask checkPrepareRestoreData(Context context, ProgressListener progressListener) {
        if (hasNewTask(prepareRestoreTask)) {
            prepareRestoreTask = new ContactPrepareCheckRestoreTask(context.getApplicationContext());
        }
        return startOnce(prepareRestoreTask, progressListener);
    }

    /**
     * Shared launch step for the prepare tasks, with the same listener, status and markLaunched
     * checks as the start methods above; its callers already hold the manager lock.
     */
    private ProgressableTask startOnce(final ContactTaskAdapter task, ProgressListener progressListener) {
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
}
