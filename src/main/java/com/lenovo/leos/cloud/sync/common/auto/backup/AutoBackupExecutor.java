/*
 * Starts one automatic background backup for SMS, MMS, call log or contacts, and only when neither
 * the interactive task manager nor AutoTaskHoldersManager has a current task. Each entry point
 * raises the app's background-task count and stores its context in the shared static field. It
 * then calls AutoTaskHoldersManager.init with an operate type and module id, and start with a
 * listener. When the holder reports completion, the listener clears the current task and lowers
 * the count, so the next backup request is accepted.
 */
package com.lenovo.leos.cloud.sync.common.auto.backup;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

public class AutoBackupExecutor {

    /**
     * Shared by every entry point and overwritten on each accepted start; the listeners read it
     * when a task finishes, so it holds the context of the most recent start.
     */
    private static Context context;

    public static void backupSMS(Context context) {
        // Refuses to start while any task, manual or automatic, is current; the request is
        // dropped, not queued.
        if (TaskHoldersManager.getCurrent() == null && AutoTaskHoldersManager.getCurrent() == null) {
            ApplicationUtil.increaseBackgroundTask();
            setContext(context);
            // Operate type 1 takes the backup branch in AutoTaskHoldersManager.start; module id 1
            // selects the SMS holder.
            AutoTaskHoldersManager.init(1, 1);
            // Only SMS passes extra arguments: the manager strips the listener and hands the
            // holder the array [1, null].
            AutoTaskHoldersManager.start(context, normalPrgListener, 1, null);
        }
    }

    public static void backupMMS(Context context) {
        if (TaskHoldersManager.getCurrent() == null && AutoTaskHoldersManager.getCurrent() == null) {
            ApplicationUtil.increaseBackgroundTask();
            setContext(context);
            AutoTaskHoldersManager.init(1, 6);
            // normalPrgListener is the sync.common.task form, so the manager wraps it in
            // TaskHoldersManager.ListenerBridge before giving it to the holder.
            AutoTaskHoldersManager.start(context, normalPrgListener);
        }
    }

    public static void backupCalllog(Context context) {
        if (TaskHoldersManager.getCurrent() == null && AutoTaskHoldersManager.getCurrent() == null) {
            ApplicationUtil.increaseBackgroundTask();
            setContext(context);
            AutoTaskHoldersManager.init(1, 2);
            AutoTaskHoldersManager.start(context, normalPrgListener);
        }
    }

    public static void backupContact(Context context) {
        if (TaskHoldersManager.getCurrent() == null && AutoTaskHoldersManager.getCurrent() == null) {
            ApplicationUtil.increaseBackgroundTask();
            setContext(context);
            // Operate type 3 also takes the backup branch; module id 0 selects the contact holder.
            AutoTaskHoldersManager.init(3, 0);
            // contactPrgListener already has the lcp form and reaches the holder unwrapped.
            AutoTaskHoldersManager.start(context, contactPrgListener);
        }
    }

    /**
     * On finish, builds the result message from the stored context before clearing the task and
     * releasing the background count taken at start.
     */
    private static ProgressListener normalPrgListener = new ProgressListener() {

        @Override
        public void onProgress(int progress, int[] stepAndTotal, Bundle result) {
        }

        @Override
        public void onTransferProgress(int progress, int[] bytes, Bundle result) {

        }

        @Override
        public void onFinish(Bundle result) {
            AutoBackupMessageBuilder.buildNormalTaskMessage(getContext(), result);
            AutoTaskHoldersManager.clearCurrentTask();
            ApplicationUtil.decreaseBackgroundTask(context);
        }

    };

    /**
     * Unlike the normal listener, builds no result message; it only frees the slot and the
     * background count.
     */
    private static com.lenovo.leos.cloud.lcp.common.ProgressListener contactPrgListener = new com.lenovo.leos.cloud.lcp.common.ProgressListener() {

    	@Override
       public void onStart(Bundle result) {      
        }

        @Override
        public void onProgress(long progress, long total, Bundle result) {

        }

        @Override
        public void onSubProgress(long progress, long total, Bundle result) {

        }
        
        @Override
        public void onFinish(Bundle result) {
            AutoTaskHoldersManager.clearCurrentTask();
            ApplicationUtil.decreaseBackgroundTask(context);
        }

    };

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context incontext) {
        AutoBackupExecutor.context = incontext;
    }

}
