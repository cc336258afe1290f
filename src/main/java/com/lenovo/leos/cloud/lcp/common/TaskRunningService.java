/*
 * Foreground service that stays up while photo or app tasks run. Each start intent names a holder
 * type and a task type. These are packed into one int key that maps to that start's id, and the
 * service listens on the matching task center. The notification text lists the holder types
 * present. Three seconds after each start, a worker thread checks whether that task still runs,
 * and onFinish callbacks also end a type. When no types remain, the service stops with the latest
 * start id. The map is shared by the main and worker threads, which lock on the map itself.
 */
package com.lenovo.leos.cloud.lcp.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.lenovo.leos.cloud.lcp.R;
import com.lenovo.leos.cloud.lcp.TaskCenterManager;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;

/**
 * Keeps a foreground notification up while photo or app tasks run. It stops once every started
 * task is reported finished.
 */
public class TaskRunningService extends Service implements ProcessListener {


    private Handler mainHandler;
    private HandlerThread handlerThread;
    private Handler workHandler;
    /**
     * Key is the packed holder/task type and the value is the start id of that type's latest
     * start; starting the same type again replaces the id.
     */
    private SparseIntArray startIdToType;
    /** Most recent start id, written and read on the main thread. */
    private int lastStartId;

    /**
     * Extras carry the Index() of the holder type and the ordinal of the task type, which the
     * parse methods read back. On Android O and later, startForegroundService needs a
     * startForeground call, which onStartCommand makes on both of its branches.
     */
    public static void startTaskService(Context context, MessageCenter.HolderType holderType, TaskHolder.TaskType taskType) {
        Intent intent = new Intent(context, TaskRunningService.class);
        intent.putExtra("holderType", holderType.Index());
        intent.putExtra("taskType", taskType.ordinal());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public TaskRunningService() {
        startIdToType = new SparseIntArray();
        // Android creates services on the main thread, so this handler posts to the main thread.
        mainHandler = new Handler();
    }

    private MessageCenter.HolderType parseHolderType(Intent intent) {
        if (intent == null) {
            return null;
        }

        // -1 is the default for a missing extra, which gives null and skips tracking.
        final int holderType = intent.getIntExtra("holderType", -1);
        if (holderType == -1) {
            return null;
        }
        return MessageCenter.HolderType.getValue(holderType);
    }

    private TaskHolder.TaskType parseTaskType(Intent intent) {
        if (intent == null) {
            return null;
        }
        int taskType = intent.getIntExtra("taskType", -1);
        if (taskType == -1) {
            return null;
        }
        return TaskHolder.TaskType.valueOf(taskType);
    }


    /**
     * Lists each holder type present once, joined by "、"; e.g. a photo backup and a photo restore
     * together add a single photo title. Order follows SparseIntArray's ascending key order, so
     * the lower holder index comes first.
     */
    private String generateTask() {
        StringBuilder preStatus = new StringBuilder();
        boolean photoContained = false;
        boolean appContiained = false;
        for (int i = 0; i < startIdToType.size(); i++) {
            int type = startIdToType.keyAt(i);
            MessageCenter.HolderType holderType = TaskUtils.getHolderType(type);
            if (holderType == MessageCenter.HolderType.APP && !appContiained) {
                if (preStatus.length() > 0) {
                    preStatus.append("、");
                }
                preStatus.append(getString(R.string.app_manage_title));
                appContiained = true;
            } else if (holderType == MessageCenter.HolderType.PHOTO && !photoContained) {
                if (preStatus.length() > 0) {
                    preStatus.append("、");
                }
                preStatus.append(getString(R.string.photo_title_v2));
                photoContained = true;
            }
        }
        return preStatus.toString();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        if (handlerThread == null) {
            handlerThread = new HandlerThread("TaskRunningService-working");
            handlerThread.start();
            workHandler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // The message code is the start id queued by onStartCommand.
                    final int startId = msg.what;
                    final int index;
                    int foundType = 0;
                    synchronized (startIdToType) {
                        // Looked up by value: if a later start for the same type replaced this id,
                        // nothing is found and that later start's own message does the check.
                        index = startIdToType.indexOfValue(startId);
                        if (index != -1) {
                            foundType = startIdToType.keyAt(index);
                        }
                    }
                    if (index != -1) {
                        final int type = foundType;
                        MessageCenter.HolderType holderType = TaskUtils.getHolderType(type);
                        TaskHolder.TaskType taskType = TaskUtils.getTaskType(type);
                        LogUtil.d("TaskRunningService", "auto checking running task " + holderType + "  " + taskType);
                        TaskParams params = getParams(holderType, taskType);
                        if (params != null) {
                            // A still-running task gets no later check; it is ended only through
                            // onFinish.
                            if (!TaskCenterManager.isTaskRunning(params)) {
                                LogUtil.d("TaskRunningService", "task " + holderType + "  " + taskType + " finished ");
                                // Runs stopType on the main thread, where lastStartId is written
                                // and read.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopType(type, startId);
                                    }
                                });
                            } else {
                                LogUtil.d("TaskRunningService", "task " + holderType + "  " + taskType + " running ");
                            }
                        }
                    }
                }
            };
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // stopSelf(int) only stops when its id is the latest start, so a start that comes after a
        // stopType check keeps the service alive.
        lastStartId = startId;
        MessageCenter.HolderType holderType = parseHolderType(intent);
        TaskHolder.TaskType taskType = parseTaskType(intent);

        if (holderType != null && taskType != null) {
            synchronized (startIdToType) {
                startIdToType.put(TaskUtils.getTypeWithHoldTypeAndTaskType(holderType.Index(), taskType.ordinal()), startId);
            }
            TaskParams params = getParams(holderType, taskType);
            if (params != null) {
                TaskCenterManager.registerListener(params, this);
            }
        }

        String preStatus = generateTask();

        LogUtil.d("TaskRunningService", "preStr " + preStatus + " startId " + startId);

        // Not empty only when a photo or app type is tracked.
        if (!TextUtils.isEmpty(preStatus)) {
            int notifyId = NotificationUtil.startForeground(this, preStatus);
            LogUtil.d("TaskRunningService", "notifyId " + notifyId);
            if (workHandler != null) {
                // Checks this start's task after 3000 ms.
                workHandler.sendEmptyMessageDelayed(startId, 3000L);
            }
        } else {
            // startForeground is still called with empty text, as a foreground start requires, and
            // then dropped at once.
            NotificationUtil.startForeground(this, "");
            NotificationUtil.stopForeground(this, true);
            stopSelf(startId);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d("TaskRunningService", "onDestroy");
        // Quitting the looper drops any delayed checks still pending.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        NotificationUtil.stopForeground(this, true);
        // Both centers are unregistered, whichever of them were registered.
        TaskCenterManager.unRegisterListener(new TaskParams.Photo(getApplicationContext()), this);
        TaskCenterManager.unRegisterListener(new TaskParams.App(getApplicationContext()), this);
    }

    @Override
    public void onStart(Bundle bundle) {
    }

    @Override
    public void onProcess(int taskId, Bundle bundle) {

    }

    @Override
    public void onSubProcess(int taskId, int subTaskId, Bundle bundle) {
    }

    @Override
    public void onFinish(Bundle bundle) {
        if (bundle != null) {
            // Raw holder index and task ordinal; if either is missing (-1), nothing is done.
            final int holderType = bundle.getInt("key_task_holder_type", -1);
            final int taskType = bundle.getInt("key_task_task_type", -1);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (holderType != -1 && taskType != -1) {
                        // E.g. holder index 2 and task ordinal 1 give (2 << 4) | 1 = 33.
                        int type = TaskUtils.getTypeWithHoldTypeAndTaskType(holderType, taskType);
                        // An unregistered type yields 0 and removes nothing.
                        int startId = startIdToType.get(type);
                        LogUtil.d("TaskRunningService", "stop " + startId + " holderType  " + holderType + " taskType " + taskType);
                        stopType(type, startId);
                        TaskParams params = getParams(MessageCenter.HolderType.getValue(holderType), TaskHolder.TaskType.valueOf(taskType));
                        if (params != null) {
                            TaskCenterManager.unRegisterListener(params, TaskRunningService.this);
                        }
                    }

                }
            });
        }

    }

    @Override
    public void onTaskEvent(TaskInfo taskInfo) {

    }

    private void stopType(int type, int startId) {
        synchronized (startIdToType) {
            // Deletes only when the stored id matches, so a stale check cannot drop the entry of a
            // newer start of the same type.
            if (startIdToType.get(type, -1) == startId) {
                startIdToType.delete(type);
            }
        }
        // Runs on the main thread; an empty map stops the service at the latest start id.
        if (startIdToType.size() == 0) {
            stopSelf(lastStartId);
        }
    }

    /**
     * Only PHOTO and APP give params; other holder types return null, so their entries get no
     * listener and no running check.
     */
    private TaskParams getParams(MessageCenter.HolderType holderType, TaskHolder.TaskType taskType) {
        TaskParams params = null;
        switch (holderType) {
            case PHOTO:
                params = new TaskParams.Photo(getApplicationContext());
                break;

            case APP:
                params = new TaskParams.App(getApplicationContext());
                break;

        }
        if (params != null) {
            params.setTaskType(taskType);
        }
        return params;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
