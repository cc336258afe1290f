/*
 * Tracks one backup or restore job for a SingleTaskActivity. It holds the job's TaskInfo, a step
 * counter, and the data kind and direction. A caller sets taskType and operationType, calls
 * setActivity, then calls taskStart with the running ProgressableTask. setTaskProgress stores
 * progress and forwards it to the activity on the UI thread, and cancel asks the task to stop on a
 * background thread. initProgressDialog and initResultDialog fill dialogs from the stored
 * TaskInfo. taskType 0, 1, 2 and 6 pick the contact, sms, calllog and mms branches, and
 * operationType 1 picks backup while any other value picks restore.
 */
package com.lenovo.leos.cloud.sync.common.activity.taskrel;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.SingleTaskActivity;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.view.LeProgressDialog;
import com.lenovo.leos.cloud.sync.common.view.ResultDialog;

public class SingleTaskRunningKeeper implements TaskRunningKeeper {
    
    /**
     * A value of 1 selects the backup branch in every switch here, and any other value is treated
     * as restore; reset sets it to 0.
     */
    public int operationType;
    /**
     * Only 0, 1, 2 and 6 match a case in the switches. reset sets -1 so that none match, which
     * gives no tracking events and an empty dialog title.
     */
    public int taskType;
    // 0 = initial, 1 = running, 2 = canceling
    public int step = 0;

    /**
     * Holds the single job's state. The constructor and reset both mark it checked, and
     * isTaskChecked and recordOperationLog read that flag.
     */
    public TaskInfo taskInfo = new TaskInfo();
    
    /**
     * Stays null until setActivity is called. setTaskProgress skips the UI update while it is
     * null, but the title lookup calls getString on it directly.
     */
    private SingleTaskActivity activity = null;
    
    public SingleTaskRunningKeeper(){
        taskInfo.checked = true;
    }

    public void setActivity(SingleTaskActivity activity) {
        this.activity = activity;
    }

    /**
     * May be called from the task's worker thread. The values are stored first so that a dialog
     * built later by initProgressDialog shows them, and then changeProgress is posted to the UI
     * thread. A null msg is stored as an empty string, while the posted call receives msg as
     * passed.
     */
    public void setTaskProgress(final int progress, final String msg) {
        Log.d("single-task", "progress: " + progress);
        taskInfo.progress = progress;
        taskInfo.message  = msg==null?"":msg;
        if (activity != null){
            activity.runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    activity.changeProgress(progress, msg);
                }
                
            });
        }
    }

    /**
     * Builds one UserLog per TaskInfo and saves it. Null or unchecked entries are skipped, as is
     * any entry for which the builder returns null, and operationType is passed to the builder.
     */
    private void recordOperationLog(TaskInfo...taskInfos) {
        TaskMessageBuilder onkeyResultMsgBuilder = new TaskMessageBuilder(activity, operationType);
        for (TaskInfo taskInfo: taskInfos) {
            if(taskInfo == null || !taskInfo.checked) continue;
            UserLog userLog = onkeyResultMsgBuilder.buildUserLog(taskInfo, null);
            if (userLog != null) {
                OperateLogTools.save(activity, userLog);
            }
        }
    }

    /**
     * Reports the finish event for the current taskType and direction; an unmatched taskType, as
     * after reset, reports nothing.
     */
    private void trackTaskFInishAction(){
        switch (taskType) {
            case 0:
                if (operationType==1){
                    ReaperUtil.trackUserAction("contactBackupFinish", "contactMain");
                } else {
                    ReaperUtil.trackUserAction("contactRestoreFinish", "contactMain");
                }
                break;
            case 2:
                if (operationType==1){
                    ReaperUtil.trackUserAction("calllogBackupFinish", "mmsBackupSelect");
                } else {
                    ReaperUtil.trackUserAction("calllogRestoreFinish", "mmsRestoreSelect");
                }
                break;
            case 6:
                if (operationType==1){
                    ReaperUtil.trackUserAction("mmsBackupFinish", "mmsBackupSelect");
                } else {
                    ReaperUtil.trackUserAction("mmsRestoreFinish", "mmsRestoreSelect");
                }
                break;
            case 1:
                if (operationType==1){
                    ReaperUtil.trackUserAction("smsBackupFinish", "smsBackupSelect");
                } else {
                    ReaperUtil.trackUserAction("smsRestoreFinish", "smsRestoreSelect");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same taskType mapping as the finish tracker, but the calllog start events report
     * the materialMain page.
     */
    private void trackTaskStartAction(){
        switch (taskType) {
            case 0:
                if (operationType==1){
                    ReaperUtil.trackUserAction("contactBackupStart", "contactMain");
                } else {
                    ReaperUtil.trackUserAction("contactRestoreStart", "contactMain");
                }
                break;
            case 2:
                if (operationType==1){
                    ReaperUtil.trackUserAction("calllogBackupBtn", "materialMain");
                } else {
                    ReaperUtil.trackUserAction("calllogRestoreBtn", "materialMain");
                }
                break;
            case 6:
                if (operationType==1){
                    ReaperUtil.trackUserAction("mmsBackupStart", "mmsBackupSelect");
                } else {
                    ReaperUtil.trackUserAction("mmsRestoreStart", "mmsRestoreSelect");
                }
                break;
            case 1:
                if (operationType==1){
                    ReaperUtil.trackUserAction("smsBackupStart", "smsBackupSelect");
                } else {
                    ReaperUtil.trackUserAction("smsRestoreStart", "smsRestoreSelect");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called by cancel on every call, even when no task has been started.
     */
    private void trackTaskCancelAction(){
        switch (taskType) {
        case 0:
            if (operationType==1){
                ReaperUtil.trackUserAction("contactBackupCancel", "contactMain");
            } else {
                ReaperUtil.trackUserAction("contactRestoreCancel", "contactMain");
            }
            break;
        case 2:
            if (operationType==1){
                ReaperUtil.trackUserAction("calllogBackupCancel", "materialMain");
            } else {
                ReaperUtil.trackUserAction("calllogRestoreCancel", "materialMain");
            }
            break;
        case 6:
            if (operationType==1){
                ReaperUtil.trackUserAction("mmsBackupCancel", "mmsBackupSelect");
            } else {
                ReaperUtil.trackUserAction("mmsRestoreCancel", "mmsRestoreSelect");
            }
            break;
        case 1:
            if (operationType==1){
                ReaperUtil.trackUserAction("smsBackupCancel", "smsBackupSelect");
            } else {
                ReaperUtil.trackUserAction("smsRestoreCancel", "smsRestoreSelect");
            }
            break;
        default:
            break;
        }
    }

    public void taskFinish(Bundle result) {
    }

    /**
     * The parameter, not the field, picks which StatisticsInfoDataSource data to reload, and an
     * unmatched value reloads nothing.
     */
    private void reloadStatisticData(int taskType) {
        StatisticsInfoDataSource dataSource = StatisticsInfoDataSource.getInstance(activity);
        switch (taskType) {
        case 0:
            dataSource.reloadContactData();
            break;
        case 2:
            dataSource.reloadCalllogData();
            break;

        case 6:
            dataSource.reloadMmsData();
            break;

        case 1:
            dataSource.reloadSmsData();
            break;

        default:
            break;
        }
        
    }

    public void startTask(SingleTaskActivity activity) {
        
    }

    /**
     * A null task marks the job as not running and leaves step unchanged, so step moves to 1 only
     * for a real task. The start event is tracked either way.
     */
    public void taskStart(ProgressableTask task) {
        trackTaskStartAction();
        taskInfo.task = task;
        taskInfo.isRuning = task!=null;
        taskInfo.taskType = taskType;
        taskInfo.operationType =  operationType;
        if(taskInfo.isRuning) {
            step = 1;
        }
    }

    /**
     * Prepares the keeper for a new job: checked is set back to true after clear, matching the
     * constructor, and step returns to 0.
     */
    public void reset(){
        taskInfo.clear();
        taskInfo.checked = true;
        operationType = 0;
        taskType = -1;
        step = 0;
    }

    public boolean hasRuningTask() {
        return taskInfo.isRuning;
    }

    /**
     * Stays true until taskStart stores a non-null task. initResultDialog uses it to decide on an
     * empty message.
     */
    public boolean isInitStatus() {
        return taskInfo.task==null;
    }

    @Override
    public int getStep() {
        return step;
    }

    /**
     * Moves running (1) to canceling (2), while steps 0 and 2 stay as they are, so a second call
     * keeps step at 2. The task's cancel runs on a new thread, so this method returns without
     * waiting for it. Example: with step 1 it returns 2 at once, while the task may still be
     * stopping.
     */
    public int cancel() {
        if (step == 1) {
            step = 2;
        }
        trackTaskCancelAction();
        new Thread("OnekeyTaskRunningKeeper.cancel"){
            @Override
            public void run() {
                // The null check runs on the worker thread because no task is stored when nothing
                // was started.
                if (taskInfo.task!=null) {
                    taskInfo.task.cancel();
                }
            }
        }.start();
        return step;
    }
    
    /**
     * Fills the dialog from the stored progress, message and title. setCancelable(false) stops the
     * back key from dismissing it.
     */
    public void initProgressDialog(LeProgressDialog progressDialog) {
        progressDialog.setCancelable(false);
        progressDialog.changeProgress(taskInfo.progress, true, new String[0]);
        progressDialog.setMessage(getProgressDialogMessage());
        progressDialog.setTitle(getProgressDialogTitile());
    }

    private String getProgressDialogMessage() {
        return TextUtils.isEmpty(taskInfo.message)?"":taskInfo.message;
    }

    /**
     * Maps taskType and direction to a string resource, so taskType 2 with operationType 1 gives
     * backup_calllog. An unmatched taskType returns an empty title before activity is touched.
     */
    private String getProgressDialogTitile() {
        int titleId = 0;
        boolean isBackup = operationType==1;
        switch (taskType) {
            case 0:
                if (isBackup){
                    titleId = R.string.backup_contact;
                } else {
                    titleId = R.string.regain_contact;
                }
                break;
            case 2:
                if (isBackup){
                    titleId = R.string.backup_calllog;
                } else {
                    titleId = R.string.regain_calllog;
                }
                break;
            case 6:
                if (isBackup){
                    titleId = R.string.backup_mms;
                } else {
                    titleId = R.string.regain_mms;
                }
                break;
            case 1:
                if (isBackup){
                    titleId = R.string.backup_sms;
                } else {
                    titleId = R.string.regain_sms;
                }
                break;
            default:
                return "";
        }
        
        return activity.getString(titleId);
    }

    /**
     * With no task stored, the message is blanked. Otherwise title and message are built from
     * taskInfo and each is set only when non-empty, so an empty result keeps what the dialog
     * already shows.
     */
    public void initResultDialog(ResultDialog finishDialog) {
        if(isInitStatus()) {
            finishDialog.setMessage("");
        } else {
            TaskMessageBuilder taskMsgBuilder = new TaskMessageBuilder(activity, operationType);
            String message = taskMsgBuilder.buildResultMessage(taskInfo);
            String title = taskMsgBuilder.buildResultTitle(taskInfo);
            if (!TextUtils.isEmpty(title)){
                finishDialog.setTitle(title);
            }
            if (!TextUtils.isEmpty(message)){
                finishDialog.setMessage(message);
            }
        }
    }

    /**
     * taskId is ignored: with a single job, the answer is always that job's checked flag.
     */
    @Override
    public boolean isTaskChecked(int taskId) {
        return taskInfo.checked;
    }

}
