/*
 * Coordinates a one-key backup or restore over three fixed slots (0 contacts, 1 SMS, 2 call log)
 * and passes task-thread events on to the activity's UI thread. A caller sets the operation type
 * and checked flags, then calls startTasks, which starts a task for each checked slot through its
 * manager: a backup when operationType is 1, a restore otherwise. Running tasks report back
 * through setTaskProgress and taskFinish. step moves 0 (reset), 1 (a task started), 2 (cancel
 * requested), 3 (all done). Completion logging and the finish dialog happen once, when the last
 * running task finishes. The activity must be set first, or no UI updates are posted.
 */
package com.lenovo.leos.cloud.sync.common.activity.taskrel;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.calllog.manager.CalllogManagerImpl;
import com.lenovo.leos.cloud.sync.common.activity.OnekeyActivity2;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.manager.OperateManager;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.common.view.FinishDialog;
import com.lenovo.leos.cloud.sync.common.view.OnekeyProgressDialog;
import com.lenovo.leos.cloud.sync.common.view.OnekeySelectorDialog;
import com.lenovo.leos.cloud.sync.contact.manager.ContactManager;
import com.lenovo.leos.cloud.sync.contact.manager.impl.ContactManagerImpl;
import com.lenovo.leos.cloud.sync.sms.manager.SmsManagerImpl;

public class OnekeyTaskRunningKeeper implements TaskRunningKeeper {
    private int operationType;
    /**
     * Only changes to 3 when step is already 1 or 2, so a run where no task started never reaches
     * completion.
     */
    private int step = 0;

    /**
     * Slot index equals module and taskType. clear sets taskType to -1, so reset has to reassign
     * it.
     */
    TaskInfo[] taskInfos = { new TaskInfo(0), new TaskInfo(1),
            new TaskInfo(2) };
    private OnekeyActivity2 activity = null;

    /**
     * Entries beyond the third throw an out-of-bounds exception. A shorter array leaves the
     * remaining slots unchanged.
     */
    public void setChecked(boolean[] checked) {
        for (int i = 0; i < checked.length; i++) {
            taskInfos[i].checked = checked[i];
        }
    }

    /** Modules 0 contacts, 1 SMS, 2 call log: the slot of the same index. */
    @Override
    public boolean isTaskChecked(int taskMod) {
        return taskMod >= 0 && taskMod < taskInfos.length && taskInfos[taskMod].checked;
    }

    public void setActivity(OnekeyActivity2 activity) {
        this.activity = activity;
    }

    /**
     * The stored value is read again by initProgressDialog to rebuild a dialog. The UI callback is
     * posted only when an activity is attached.
     */
    public void setTaskProgress(final int taskId, final int progress) {
        // 线程调用进度时不锁
        taskInfos[taskId].progress = progress;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    activity.changeProgress(taskId, progress);
                }
            });
        }
    }

    /**
     * Synchronized with startTasks, so two tasks finishing together see each other's cleared
     * isRuning flag. Keys missing from the bundle read as 0.
     */
    public synchronized void taskFinish(final int taskId, Bundle bundle) {
        TaskInfo taskInfo = taskInfos[taskId];
        taskInfo.isRuning = false;
        taskInfo.result = bundle.getInt("result");
        taskInfo.flow = bundle.getInt("flow");
        // 获取真实流量
        taskInfo.realFlow = bundle.getInt("realFlow");
        taskInfo.countOfAdd = bundle.getInt("countOfAdd");
        taskInfo.countOfUpdate = bundle.getInt("countOfUpdate");
        taskInfo.countOfDel = bundle.getInt("countOfDel");
        taskInfo.countOfLocalMerge = bundle.getInt("countOfLocalMerge");
        taskInfo.countOfCloudMerge = bundle.getInt("countOfCloudMerge");
        // Forces the bar to 100 whatever the last reported value was.
        setTaskProgress(taskId, 100);
        reloadStatisticData(taskInfo.taskType);
        // Example: contacts and SMS are checked. Contacts finishes while SMS still runs, so
        // nothing happens. When SMS finishes, no task is running and step is 1, so step becomes 3
        // and the log and dialog follow. Any later finish sees step 3 and skips this.
        if (!hasRuningTask() && activity != null
                && (step == 2 || step == 1)) {
            step = 3;
            // 记录操作记录
            recordOperationLog(taskInfos);
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The finish dialog appears only if the activity is on top, but the progress
                    // and loading dialogs are hidden either way.
                    if (activity.isStackTop()) {
                        activity.showFinishDialog();
                    }
                    activity.hideProgressDialog();
                    activity.hideLoadingDialog();
                }
            });
        }
    }
    /**
     * A taskType outside 0..2, such as the -1 left by clear, reloads nothing.
     */
    private void reloadStatisticData(int taskType){
        StatisticsInfoDataSource dataSource = StatisticsInfoDataSource
                .getInstance(activity);
        switch (taskType) {
            case 0:
              dataSource.reloadContactData();
                break;
            case 1:
                dataSource.reloadSmsData();
                break;
            case 2:
                dataSource.reloadCalllogData();
                break;
        }
    }
    /**
     * Saves at most one log per checked slot. Null slots, unchecked slots and a null result from
     * the builder save nothing.
     */
    private void recordOperationLog(TaskInfo... taskInfos) {
        TaskMessageBuilder onkeyResultMsgBuilder = new TaskMessageBuilder(
                activity, operationType);
        for (TaskInfo taskInfo : taskInfos) {
            if (taskInfo == null || !taskInfo.checked) {
                continue;
            }
            UserLog userLog = onkeyResultMsgBuilder.buildUserLog(taskInfo);
            if (userLog != null) {
                OperateLogTools.save(activity,userLog);
            }
        }
    }
    /**
     * Listeners are created on the activity passed in here, not on the stored field, which is
     * still used later for UI callbacks.
     */
    public synchronized void startTasks(OnekeyActivity2 activity) {
        if (taskInfos[0].checked) {
            ContactManager cm = ContactManagerImpl.getInstance();
            ProgressableTask contactTask = (operationType == 1) ? cm
                    .startContactBackup(activity,
                            activity.new TaskProgressListener(0)) : cm
                    .startContactRestore(activity,
                            activity.new TaskProgressListener(0));
            taskStart(0, contactTask);
        }
        if (taskInfos[1].checked) {
            OperateManager sm = SmsManagerImpl.getInstance();

            ProgressableTask smsTask = operationType == 1 ? sm.startBackup(
                    activity, activity.new TaskProgressListener(1)) : sm
                    .startRestore(activity,
                            activity.new TaskProgressListener(1));
            taskStart(1, smsTask);
        }
        if (taskInfos[2].checked) {
            OperateManager cm = CalllogManagerImpl.getInstance();
            ProgressableTask calllogTask = operationType == 1 ? cm
                    .startBackup(activity,
                            activity.new TaskProgressListener(2)) : cm
                    .startRestore(activity,
                            activity.new TaskProgressListener(2));
            taskStart(2, calllogTask);
        }
    }

    /**
     * A null task leaves the slot not running and step untouched. If no task starts, step stays 0.
     */
    private void taskStart(final int taskId, ProgressableTask task) {
        taskInfos[taskId].task = task;
        taskInfos[taskId].isRuning = (task != null);
        if (taskInfos[taskId].isRuning) {
            step = 1;
        }
    }

    /**
     * The slots get operationType 0 from clear, matching the keeper's reset value.
     */
    public void reset() {
        taskInfos[0].clear();
        taskInfos[1].clear();
        taskInfos[2].clear();
        taskInfos[0].taskType = 0;
        taskInfos[1].taskType = 1;
        taskInfos[2].taskType = 2;
        operationType = 0;
        step = 0;
    }

    public boolean hasRuningTask() {
        return (taskInfos[0].isRuning || taskInfos[1].isRuning || taskInfos[2].isRuning);
    }

    /**
     * 这里reset了，所以没有任务执行过或者没有在执行的任务
     */
    public boolean isInitStatus() {
        // Stays false after every task finishes, because taskFinish never clears the task
        // references. Only reset returns it to true.
        return (taskInfos[0].task == null && taskInfos[1].task == null
                && taskInfos[2].task == null && !hasRuningTask());
    }

    public void cancel() {
        // 取消时改变状态
        step = 2;
        // The task cancel calls run on a new thread instead of the caller's.
        new Thread("OnekeyTaskRunningKeeper.cancel") {
            @Override
            public void run() {
                if (taskInfos[0].task != null) {
                    taskInfos[0].task.cancel();
                }
                if (taskInfos[1].task != null) {
                    taskInfos[1].task.cancel();
                }
                if (taskInfos[2].task != null) {
                    taskInfos[2].task.cancel();
                }
            }
        }.start();
    }

    public void initSelectDialog(OnekeySelectorDialog selectDialog) {
        selectDialog.resetItemData();
        selectDialog.setOperationType(operationType);
        if (operationType == 1) {
            selectDialog.setTitleText(activity
                    .getString(R.string.backup_onekey));

        } else {
            selectDialog.setTitleText(activity
                    .getString(R.string.regain_onekey));
        }
    }

    /**
     * Rebuilds a progress dialog from the stored checked flags and progress values, not from live
     * task state.
     */
    public void initProgressDialog(OnekeyProgressDialog progressDialog) {
        progressDialog.enabledListItem(new boolean[] { taskInfos[0].checked,
                taskInfos[1].checked, taskInfos[2].checked });
        progressDialog.changeProgress(taskInfos[0].progress, true,
                new String[] { OnekeyActivity2.TASK_TYPE_CONTACT });
        progressDialog.changeProgress(taskInfos[1].progress, true,
                new String[] { OnekeyActivity2.TASK_TYPE_SMS });
        progressDialog.changeProgress(taskInfos[2].progress, true,
                new String[] { OnekeyActivity2.TASK_TYPE_CALLLOG });
        if (operationType == 1) {
            progressDialog.setTitleText(activity
                    .getString(R.string.backup_onekey));
        } else {
            progressDialog.setTitleText(activity
                    .getString(R.string.regain_onekey));
        }
    }

    public void initFinishDialog(FinishDialog onekeyfinishDialog) {
        // Nothing started since reset gives an empty message and leaves the title unchanged.
        if (isInitStatus()) {
            onekeyfinishDialog.setMessage("");
        } else {
            TaskMessageBuilder onkeyResultMsgBuilder = new TaskMessageBuilder(
                    activity, operationType);
            String message = onkeyResultMsgBuilder
                    .buildResultMessage(taskInfos);
            String title = onkeyResultMsgBuilder.buildResultTitle(taskInfos);
            onekeyfinishDialog.setMessage(message.toString());
            onekeyfinishDialog.setTitle(title);
        }
    }

    public boolean isAllCanceled() {

        // Checks all three slots, checked or not. A slot that never finished keeps result -1, so
        // any unchecked slot makes this false.
        return taskInfos[0].result == 1
                && taskInfos[1].result == 1
                && taskInfos[2].result == 1;
    }

    public int getOperationType() {
        return this.operationType;
    }

    /**
     * Copied into each slot because the message builder reads it from the TaskInfo it is given.
     */
    public void setOperationType(int operationType) {
        this.operationType = operationType;
        taskInfos[0].operationType = operationType;
        taskInfos[1].operationType = operationType;
        taskInfos[2].operationType = operationType;
    }

    @Override
    public int getStep() {
        return step;
    }
}
