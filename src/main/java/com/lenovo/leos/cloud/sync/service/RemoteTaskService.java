/*
 * Exposes a bound service through which other processes start a contact backup or restore, ask
 * whether a task is running, cancel it, and register callbacks. Progress and finish events from
 * the running ContactTaskHolder reach the stub's ProgressListener, which passes them to
 * doCallbacks, and doCallbacks broadcasts them to every registered IRemoteTaskCallback. The holder
 * field is shared by the binder methods and the listener and is replaced on each accepted start.
 * startTask checks isTaskRunning first, so a busy task is never replaced.
 */
package com.lenovo.leos.cloud.sync.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.lenovo.leos.cloud.sync.aidl.IRemoteTaskCallback;
import com.lenovo.leos.cloud.sync.aidl.IRemoteTaskService;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactTaskHolder;

public class RemoteTaskService extends Service {

    /**
     * Set by the last startTask that was accepted and stays null until then; after a finish it
     * keeps the cleared holder rather than being reset.
     */
    private ContactTaskHolder contactTaskHolder;
    private Service mContext = this;

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same stub, so all clients share one task, one progress counter
        // and one callback list.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * RemoteCallbackList keys callbacks by their binder and drops a callback when its client
     * process dies.
     */
    private final RemoteCallbackList<IRemoteTaskCallback> mCallbacks =
            new RemoteCallbackList<IRemoteTaskCallback>();

    private final IRemoteTaskService.Stub mBinder = new IRemoteTaskService.Stub() {

        // Last progress value forwarded to clients; -1 means none yet, so the first nonzero value
        // always passes.
        int oldProgress = -1;
        ProgressListener progressListener = new ProgressListener() {

            @Override
            public void onProgress(int status, int[] progressFactor, Bundle reuslt) {
                // Only a nonzero value above the last one is forwarded, e.g. 10, 10, 20 sends 10,
                // then resets to -1 on the repeat, then sends 20; the number travels as a string
                // and doCallbacks parses it back.
                if (progressFactor[0] != 0 && progressFactor[0] > oldProgress) {
                    oldProgress = progressFactor[0];
                    doCallbacks(true, oldProgress + "");
                } else
                    oldProgress = -1;
            }

            @Override
            public void onTransferProgress(int status, int[] progressFactor, Bundle reuslt) {

            }

            @Override
            public void onFinish(Bundle reuslt) {
                // The task type comes from the result bundle's "taskTypeKey" entry and selects how
                // TaskMessageBuilder words the result text that clients receive through onFinish.
                TaskInfo taskInfo = TaskInfoBuilder.build(reuslt, 0, reuslt.getInt("taskTypeKey"));
                TaskMessageBuilder taskMsgBuilder = new TaskMessageBuilder(mContext, taskInfo.operationType);
                String message = taskMsgBuilder.buildResultMessage(taskInfo);
                doCallbacks(false, message);

                // Clearing the task and resetting the counter lets the next task's first progress
                // value be reported.
                contactTaskHolder.clearTask();
                oldProgress = -1;
            }

        };

        @Override
        public boolean isTaskRunning() throws RemoteException {
            // A task counts as running if either the globally current holder or this service's
            // holder reports a status other than 0, which is treated as idle.
            return (TaskHoldersManager.getCurrent() != null
                    && TaskHoldersManager.getCurrent().getCurrentStatus().taskStatus != 0)
                    || (contactTaskHolder != null && contactTaskHolder.getCurrentStatus().taskStatus != 0);
        }

        @Override
        public void stopRunningTask() throws RemoteException {
            // Only this service's own holder is cancelled; a task owned by TaskHoldersManager's
            // current holder is left running.
            if (contactTaskHolder != null && contactTaskHolder.getCurrentStatus().taskStatus != 0)
                contactTaskHolder.cancelTask();
        }

        @Override
        public synchronized void startTask(int operationType) throws RemoteException {
            if (!isTaskRunning()) {
                contactTaskHolder = new ContactTaskHolder();
                // 1 = backup, anything else = restore
                if (operationType == 1) {
                    contactTaskHolder.startBackupTask(getApplicationContext(), progressListener);
                } else {
                    contactTaskHolder.startRestoreTask(getApplicationContext(), progressListener);
                }
            }
        }

        @Override
        public void registerCallback(IRemoteTaskCallback cb) throws RemoteException {
            // Null callbacks are ignored, so registering or unregistering null is a no-op.
            if (cb != null) {
                mCallbacks.register(cb);
            }
        }

        @Override
        public void unregisterCallback(IRemoteTaskCallback cb) throws RemoteException {
            if (cb != null) {
                mCallbacks.unregister(cb);
            }
        }
    };

    private void doCallbacks(boolean isProgress, String message) {
        // beginBroadcast returns the number of registered callbacks and must be paired with
        // finishBroadcast before another broadcast can start.
        final int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                // In progress mode the message holds a decimal integer produced by the listener,
                // so parseInt succeeds.
                if (isProgress)
                    mCallbacks.getBroadcastItem(i).onProgress(Integer.parseInt(message));
                else
                    mCallbacks.getBroadcastItem(i).onFinish(message);
            } catch (RemoteException e) {
            }
        }
        mCallbacks.finishBroadcast();
    }

}
