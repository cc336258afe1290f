/*
 * Drives a single floating SyncTaskWindow through start intents. The intent's action picks open,
 * close, update, show/hide or a startup check, and the service stops that start once the action
 * has been handed off. The window lives in a static field, so it outlives each short-lived service
 * instance and is created on first use with whichever instance needed it. The startup check reads
 * the last saved task states on a new thread and opens the window on the main thread if any task
 * is still running or finished with a failing result.
 */
package com.lenovo.leos.cloud.sync.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskInfoManager;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.view.v3.SyncTaskWindow;

import java.util.List;

public class SyncTaskWindowService extends Service {

    public static final String ACTION_OPEN_SYNCTASK_WINDOW = "action_open_synctask_window";
    public static final String ACTION_CLOSE_SYNCTASK_WINDOW = "action_close_synctask_window";
    public static final String ACTION_UPDATE_SYNCTASK_WINDOW = "action_update_synctask_window";
    public static final String ACTION_REGIST_SYNCTASK_WINDOW = "action_regist_synctask_window";
    public static final String ACTION_INIT_SYNCTASK_WINDOW = "action_init_synctask_window";
    public static final String ACTION_WINDOW_VISIBILITY = "action_window_visibility";
    public static final String DATA_IS_VISIBLE = "data_is_visible";

    private static SyncTaskWindow mSyncTaskWindow;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        try {
            super.onStart(intent, startId);
            if (intent == null) {
                return;
            }
            String action=intent.getAction();
            if(action==null){
                return;
            }
            if (action.equals(ACTION_OPEN_SYNCTASK_WINDOW)) {
                openWindow();
            } else if (action.equals(ACTION_CLOSE_SYNCTASK_WINDOW)) {
                closeWindow();
            } else if (action.equals(ACTION_UPDATE_SYNCTASK_WINDOW)) {
                updateWindowVisible();
            } else if (action.equals(ACTION_REGIST_SYNCTASK_WINDOW)) {
                //nothing to do
            } else if (action.equals(ACTION_WINDOW_VISIBILITY)) {
                // A missing extra counts as visible.
                boolean isVisible=intent.getBooleanExtra(DATA_IS_VISIBLE,true);
                setWindowVisibility(isVisible);
            } else if (action.equals(ACTION_INIT_SYNCTASK_WINDOW)){
                initAndCheckBubble();
            }
        } finally {
            // Runs for every start, including null intents, null actions and unrecognised or no-op
            // actions; stopSelf(startId) stops the service only if no newer start has arrived
            // since.
            stopSelf(startId);
        }

    }

    private void openWindow() {
        // Each window method creates the window lazily, so any action, close included, may be the
        // first to arrive.
        if (mSyncTaskWindow == null) {
            mSyncTaskWindow = new SyncTaskWindow(SyncTaskWindowService.this);
        }
        mSyncTaskWindow.show();
    }

    private void closeWindow() {
        if (mSyncTaskWindow == null) {
            mSyncTaskWindow = new SyncTaskWindow(SyncTaskWindowService.this);
        }
        mSyncTaskWindow.close();
    }

    private void updateWindowVisible() {
        if (mSyncTaskWindow == null) {
            mSyncTaskWindow = new SyncTaskWindow(SyncTaskWindowService.this);
        }
        mSyncTaskWindow.updateTaskWindowVisiblity();
    }

    private void setWindowVisibility(boolean isVisible) {
        if (mSyncTaskWindow == null) {
            mSyncTaskWindow = new SyncTaskWindow(SyncTaskWindowService.this);
        }
        mSyncTaskWindow.updateVisibility(isVisible);
    }

    private void initAndCheckBubble() {
        // Restoring task state runs off the main thread; only the openWindow call is posted back
        // to it.
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                TaskInfoManager infos = new TaskInfoManager(ApplicationUtil.getAppContext());
                List<TaskStatusManager.TaskStatus> taskInfos = infos.restoreLastTaskState();
                boolean hasError = checkTaskStatus(taskInfos);
                if (hasError) {
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SyncTaskWindowService.this.openWindow();
                        }
                    });
                }
            }
        });
    }

    private boolean checkTaskStatus(List<TaskStatusManager.TaskStatus> taskInfos) {
        // A null or empty history means nothing to report, so the window stays closed.
        if (taskInfos == null || taskInfos.size() == 0) {
            return false;
        }
        int error = 0;
        int running = 0;
        // Counts failed finished tasks and running tasks; statuses other than 1 and 2 are ignored.
        // Example: finished 0, finished 110, running gives error 0 and running 1, so the window
        // opens; finished 0, finished 5 gives error 1 and opens it too.
        for (int i = 0; i < taskInfos.size(); i++) {
            TaskStatusManager.TaskStatus taskInfo = taskInfos.get(i);
            // status 2: finished, status 1: running
            if (taskInfo.taskStatus == 2) {
                // Bundle.getInt returns 0 for a missing key, so a finished task with no result
                // counts as successful.
                if (!isTaskOk(taskInfo.bundle.getInt("result"))) {
                    error = error + 1;
                }
            } else if (taskInfo.taskStatus == 1) {
                running = running + 1;
            }
        }

        if (error != 0 || running != 0) {
            return true;
        }

        return false;
    }

    // result codes that count as a successful task
    private boolean isTaskOk(int result) {
        // Any other code, negative ones included, marks a finished task as failed.
        return result == 0 || result == 110 || result == 100;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start intents.
        return null;
    }



}
