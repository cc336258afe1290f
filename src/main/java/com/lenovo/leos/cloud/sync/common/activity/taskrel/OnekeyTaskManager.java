/*
 * Runs a one-key backup or restore over up to seven data modules: contacts, messages, call log,
 * MMS, calendar, apps, and apps with data. The caller picks modules with setChecked and the
 * direction with setOperationType, then calls startTasks. Each checked module gets its manager
 * from the Builder (SD card or cloud) and is started with a listener that writes progress into its
 * TaskInfo slot and relays it to the activity listener. When the last running slot finishes,
 * taskFinish writes a single operation log entry and sends onFinish. cancel stops the checked
 * tasks on a background thread and, for a backup, deletes that run's files.
 */
package com.lenovo.leos.cloud.sync.common.activity.taskrel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.manager.NetAppManagerImpl;
import com.lenovo.leos.cloud.sync.appv2.manager.SDCardAppManagerImpl;
import com.lenovo.leos.cloud.sync.calendar.manager.NetCalendarManagerImpl;
import com.lenovo.leos.cloud.sync.calendar.manager.SDCardCalendarManagerImpl;
import com.lenovo.leos.cloud.sync.calllog.manager.impl.NetCalllogManagerImpl;
import com.lenovo.leos.cloud.sync.calllog.manager.impl.SDCardCalllogManagerImpl;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.manager.LcpSyncManager;
import com.lenovo.leos.cloud.sync.common.task.builder.SDCardTaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.view.OnekeySelectorDialog;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.manager.impl.NetContactManagerImpl;
import com.lenovo.leos.cloud.sync.contact.manager.impl.SdcardContactManagerImpl;
import com.lenovo.leos.cloud.sync.mms.manager.SDCardMmsManagerImpl;
import com.lenovo.leos.cloud.sync.smsv2.manager.impl.NetSmsManagerImpl;
import com.lenovo.leos.cloud.sync.smsv2.manager.impl.SDCardSmsManagerImpl;

import java.io.File;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Slot state lives in taskInfos and is looked up by module type through getTaskPosition. The
 * methods that start work or record a finish are synchronized on this manager.
 */
public class OnekeyTaskManager implements TaskRunningKeeper{
    /**
     * Values set in this class: 0 after reset, 1 once any task registers as running, 2 on cancel,
     * 3 after the final finish has been logged. getStep reports it.
     */
    private int step= 0;//记录当前步骤
    /**
     * Set by cancel and cleared only by the three-argument startTasks. taskFinish copies it into
     * the final bundle as task_iscanceled and into the operation log.
     */
    private boolean isCancel = false;
    /**
     * Start time in milliseconds of the current run. The SD-card managers receive it, and cancel
     * uses it to find the backup files to delete. Only the three-argument startTasks sets it.
     */
    private long taskTime;
    /**
     * Counts final log entries for the run, so taskFinish logs and calls onFinish only once.
     * clearTaskInfo puts it back to zero.
     */
    private int recordCount;

    /**
     * Supplies the manager for each module: SDCardBuilder for the card, NetBuilder for the cloud.
     */
    public Builder builder;
    /**
     * Slot order is fixed and matters: position 0 contacts (type 0), 1 messages (1), 2 call log
     * (2), 3 MMS (6), 4 calendar (8), 5 apps (3), 6 apps with data (12). setChecked, the files
     * array and getTaskPosition all rely on this order.
     */
    private TaskInfo[] taskInfos = new TaskInfo[]{
            new TaskInfo(0, R.string.contact_text),
            new TaskInfo(1, R.string.sms_text),
            new TaskInfo(2, R.string.calllog_text),
            new TaskInfo(6, R.string.mms_text),
            new TaskInfo(8, R.string.calendar_text),
            new AppTaskInfo(3, R.string.app_text),
            new AppTaskInfo(12, R.string.app_and_data)
    };

    private Activity activity = null;
    /**
     * Taken with tryLock in taskFinish around the one-time log step.
     */
    private Lock recordLogLock;

    public OnekeyTaskManager(Builder builder) {
        this.builder = builder;
        recordLogLock = new ReentrantLock();
    }

    /**
     * Drops each slot's task handles and running flag, so isInitStatus can report true again.
     * Checked state, results and progress are left as they are.
     */
    public void clearTaskInfo() {
        for (TaskInfo ti : taskInfos) {
            ti.task = null;
            ti.lcptask = null;
            ti.isRuning = false;
            recordCount = 0;
        }
    }

    /**
     * checks is read by slot position, so it needs at least seven entries in the order of
     * taskInfos. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    public void setChecked(boolean[] checks) {
        for (int i = 0; i < taskInfos.length; i++) {
            taskInfos[i].checked = checks[i];
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * taskType is a module type, not a slot index. getTaskPosition converts it, e.g. type 8 to
     * slot 4.
     */
    public void setTaskProgress(int taskType, int progress) {
        taskInfos[getTaskPosition(taskType)].progress = progress;
    }

    /**
     * Returns null for a negative type or one that maps past the last slot, e.g. 7. A type that is
     * not in the table but is below seven, such as 4, is used as the slot index directly.
     */
    public TaskInfo getTaskInfo(int taskType) {
        return taskType >= 0 && getTaskPosition(taskType) < taskInfos.length ? taskInfos[getTaskPosition(taskType)] : null;
    }

    public TaskInfo[] getTaskList() {
        return taskInfos;
    }

    /**
     * Uses the same range check as getTaskInfo, so an out-of-range type reads as unchecked.
     */
    @Override
    public boolean isTaskChecked(int taskType) {
        return taskType >= 0 && getTaskPosition(taskType) < taskInfos.length && taskInfos[getTaskPosition(taskType)].checked;
    }

    /**
     * A slot counts as cancelled when the result code that taskFinish stored from the bundle is 1.
     */
    public boolean hasCancelledTask() {
        boolean hasCancel = false;

        for (TaskInfo taskInfo : taskInfos) {
            if (taskInfo != null) {
                if (taskInfo.result == 1) {
                    hasCancel = true;
                    break;
                }
            }
        }
        return hasCancel;
    }


    /**
     * Called from the listeners' onFinish and serialized on this manager. Missing bundle keys read
     * as 0 through Bundle.getInt and getLong. The slot is marked stopped before hasRuningTask is
     * checked, so the module that finishes last sees no running task and triggers the single log
     * entry and onFinish.
     */
    public synchronized void taskFinish(int taskType, Bundle result) {
        TaskInfo ti = taskInfos[getTaskPosition(taskType)];
        ti.isRuning = false;
        ti.result = result.getInt("result");
        ti.gzipFlow = result.getLong("flow");
        ti.realFlow = result.getLong("realFlow");
        ti.countOfAdd = result.getInt("countOfAdd");
        ti.otherCountOfAdd = result.getInt("otherCountOfAdd");
        ti.addFailed = result.getInt("countOfFailed");
        ti.countOfUpdate = result.getInt("countOfUpdate");
        ti.countOfDel = result.getInt("countOfDel");
        ti.countOfLocalMerge = result.getInt("result_local_merge");
        ti.countOfCloudMerge = result.getInt("countOfCloudMerge");
        // Progress is forced to 100 whatever the last onProgress value was.
        setTaskProgress(taskType, 100);
        reloadStatisticData(ti.taskType);
        // moduleKey tells the activity listener which module this 100% event belongs to.
        result.putInt("moduleKey", taskType);
        if (activityListener != null) {
            activityListener.onProgress(100, 100, result);
        }
        if (!hasRuningTask()) {// 全部完成，记录操作日志
            // The log and the final onFinish are both skipped when no activity listener is set.
            if (activityListener != null) {
                if (recordLogLock.tryLock()) {
                    // recordCount stays at 1 until clearTaskInfo, so a later finish in the same
                    // run cannot log or report onFinish again.
                    if (recordCount == 0) {
                        recordCount += 1;
                        // The same bundle carries the last module's counts plus these two flags to
                        // onFinish.
                        result.putBoolean("task_isFinish", true);
                        result.putBoolean("task_iscanceled", isCancel);

                        recordOperationLog(isCancel, taskInfos);
                        if (activityListener != null) {
                            activityListener.onFinish(result);
                        }
                        step = 3;
                    }
                    recordLogLock.unlock();
                }
            }
        }
    }

    /**
     * Refreshes cached counts only for contacts (0), messages (1), call log (2) and the two app
     * types (3 and 12). MMS and calendar fall through without a reload.
     */
    private void reloadStatisticData(int TaskType)
    {
        StatisticsInfoDataSource sids = StatisticsInfoDataSource.getInstance(activity);
        switch (TaskType) {
            case 0:
                sids.reloadContactData();
                break;
            case 1:
                sids.reloadSmsData();
                break;
            case 2:
                sids.reloadCalllogData();
                break;
            case 3:
                sids.reloadAppData();
                break;
            case 12:
                sids.reloadAppData();
                break;
        }
    }

    /**
     * operationType 1 labels the log as a backup; every other value labels it as a restore.
     */
    private int getUserLogActionType(){
        return operationType == 1 ? R.string.backup_sdcard : R.string.regain_sdcard;
    }

    /**
     * isCancel and taskInfos shadow the fields of the same name; taskFinish passes in the fields
     * themselves. ul starts as failed with zero flux and is overwritten below.
     */
    private void recordOperationLog(boolean isCancel, TaskInfo... taskInfos) {
        UserLog ul = new UserLog();
        ul.setSuccess(false);
        ul.setFlux("0");

        StringBuilder statusDesc = new StringBuilder();
        Utility.appendLog(activity, statusDesc, getUserLogActionType());

        boolean allSuccess = true;
        int index = 0;

        StringBuilder operationString = new StringBuilder();
        SDCardTaskMessageBuilder onkeyResultMsgBuilder =
                new SDCardTaskMessageBuilder(activity, operationType);
        // Each checked slot yields a per-module UserLog. The first one with flag 0 marks the run
        // failed and stops the loop. Otherwise the operate texts are joined with commas: contacts
        // "A" then messages "B" gives "A,B".
        for (TaskInfo ti : taskInfos) {
            if (ti != null && ti.checked) {
                UserLog uli = onkeyResultMsgBuilder.buildUserLog(ti, null);
                if (uli.getFlag() == 0) {
                    allSuccess = false;
                    break;
                }
                // index counts the modules already appended, so a comma goes before every entry
                // except the first.
                if (index++ != 0) {
                    operationString.append(",");
                }
                operationString.append(uli.getOperate());
            }
        }

        // Cancel outranks everything: the description and operate text become the cancel string
        // even if every module succeeded. Otherwise success keeps the joined module texts and
        // failure uses the failed string.
        String cancel = null;
        if (isCancel) {
            allSuccess = false;
            cancel = activity.getString(R.string.result_cancel);
            Utility.appendLog(activity, statusDesc, cancel);
            ul.setOperate(cancel);
        } else {
            if (allSuccess) {
                Utility.appendLog(activity, statusDesc, R.string.result_success);
                ul.setOperate(operationString.toString());
            } else {
                cancel = activity.getString(R.string.result_failed);
                Utility.appendLog(activity, statusDesc, cancel);
                ul.setOperate(cancel);
            }
        }
        ul.setStatusDescription(statusDesc.toString());
        ul.setSuccess(allSuccess);

        // Saving and the strings above go through activity, so setActivity or startTasks must have
        // supplied one before the last module finishes.
        OperateLogTools.save(activity, ul);
    }

    /**
     * Entry point with UI callbacks. It stores the listener and activity before anything starts,
     * because the module listeners read activityListener on every event.
     */
    public synchronized void startTasks(Activity activity, String[] files, List<AppInfo> appInfos, ProgressListener activityListener) {
        this.activityListener = activityListener;
        this.activity = activity;
        startTasks(activity, files, appInfos);
    }

    /**
     * Stamps the run time and clears the cancel flag before starting anything. It then starts the
     * five data modules, and the app slots last. files is indexed by slot position, and files[5]
     * serves both app slots.
     */
    public synchronized void startTasks(Activity activity, String[] files, List<AppInfo> appInfos) {
        taskTime = System.currentTimeMillis();
        isCancel = false;

        startTasks(activity, files);

        boolean isBackup = operationType == 1;

        // Apps and apps with data share one manager call and so one LCP task. If both are checked,
        // the same api is registered in slots 5 and 6, and one AppLCPTaskProgressListener feeds
        // both.
        if (taskInfos[5].checked || taskInfos[6].checked) {
            String[] id = {"V1_APP_SDCARD_BACKUP_ONEKEY_CLICK", "V1_APP_SDCARD_RESTORE_ONEKEY_CLICK",
                    "V1_APP_SDCARD_BACKUP_ONEKEY_FINISH", "V1_APP_SDCARD_RESTORE_ONEKEY_FINISH"};
            String clickId = isBackup ? id[0] : id[1];
            String finishId = isBackup ? id[2] : id[3];
            // When apps with data is checked, its tracking IDs replace the plain app ones, even if
            // plain apps is checked too.
            if (taskInfos[6].checked) {
                id = new String[]{"V1_APP_DATA_SDCARD_BACKUP_ONEKEY_CLICK",
                        "V1_APP_DATA_SDCARD_RESTORE_ONEKEY_CLICK",
                        "V1_APP_DATA_SDCARD_BACKUP_ONEKEY_FINISH",
                        "V1_APP_DATA_SDCARD_RESTORE_ONEKEY_FINISH"};
                clickId = isBackup ? id[0] : id[1];
                finishId = isBackup ? id[2] : id[3];
            }
            try {
                LcpSyncManager am =
                        builder.getAppManager(taskTime, files[5], appInfos);
                LCPSyncAPI api = isBackup?
                        am.startBackup(activity,new AppLCPTaskProgressListener(),
                                TrackResolverUtil.buildResolver(finishId)):
                        am.startRestore(activity,new AppLCPTaskProgressListener(),
                                TrackResolverUtil.buildResolver(finishId));

                if (taskInfos[5].checked)
                    taskStart(3, api);
                if (taskInfos[6].checked)
                    taskStart(12, api);

                // The click is tracked with code 0 once the task is started. Either start
                // exception tracks code 15 instead and leaves the app slots not running.
                trackClickEvent(clickId, 0);
            } catch (UnSupportedTaskTypeException e) {
                trackClickEvent(clickId, 15);
                e.printStackTrace();
            } catch (DuplicateTaskException e) {
                trackClickEvent(clickId, 15);
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends nothing when clickId is null or empty.
     */
    protected void trackClickEvent(String clickId, int resultCode) {
        if (!TextUtils.isEmpty(clickId)) {
            LcpConfigHub.init().getTrackService().trackClickEvent(clickId,
                    resultCode);
        }
    }

    /**
     * Maps a module type to its slot in taskInfos: 3→5, 6→3, 8→4, 12→6. Any other value is
     * returned unchanged, so 0, 1 and 2 map to themselves.
     */
    private int getTaskPosition(int type) {
        int ret = type;
        switch (type) {
            case 3:
                ret=5;break;
            case 6:
                ret=3;break;
            case 8:
                ret=4;break;
            case 12:
                ret=6;break;
        }
        return ret;
    }

    /**
     * Starts the five data modules in slot order, each only if its slot is checked. This overload
     * does not stamp taskTime, so the managers receive whatever the last three-argument call set.
     * If one module's start is refused with either exception, the others are still started.
     */
    public synchronized void startTasks(Activity activity, String[] files) {
        boolean isBackup = operationType == 1;

        if (taskInfos[0].checked) {
            String[] id = new String[]{"V1_CONTACT_SDCARD_BACKUP_ONEKEY_CLICK", "V1_CONTACT_SDCARD_RESTORE_ONEKEY_CLICK",
                    "V1_CONTACT_SDCARD_BACKUP_ONEKEY_FINISH", "V1_CONTACT_SDCARD_RESTORE_ONEKEY_FINISH"};
            String clickId = isBackup ? id[0] : id[1];
            String finishId = isBackup ? id[2] : id[3];
            try {
                LcpSyncManager cm = builder
                        .getContactManager(taskTime, files[0]);
                LCPSyncAPI task = isBackup ? cm.startBackup(activity,
                        new LCPTaskProgressListener(0),
                        TrackResolverUtil.buildResolver(finishId)) : cm
                        .startRestore(activity,
                                new LCPTaskProgressListener(0),
                                TrackResolverUtil
                                        .buildResolver(finishId));
                // taskStart stores the handle and marks the slot running only when the returned
                // task is non-null.
                taskStart(0, task);
                trackClickEvent(clickId, 0);
            } catch (UnSupportedTaskTypeException e) {
                trackClickEvent(clickId, 15);
                LogUtil.e(e);
            } catch (DuplicateTaskException e) {
                trackClickEvent(clickId, 15);
                LogUtil.e(e);
            }
        }

        if (taskInfos[1].checked) {
            String[] id = new String[]{"V1_SMS_SDCARD_BACKUP_ONEKEY_CLICK", "V1_SMS_SDCARD_RESTORE_ONEKEY_CLICK",
                    "V1_SMS_SDCARD_BACKUP_ONEKEY_FINISH", "V1_SMS_SDCARD_RESTORE_ONEKEY_FINISH"};
            String clickId = isBackup ? id[0] : id[1];
            String finishId = isBackup ? id[2] : id[3];
            try {
                LcpSyncManager sm = builder
                        .getSmsManager(taskTime, files[1]);
                LCPSyncAPI task = isBackup ? sm.startBackup(activity,
                        new LCPTaskProgressListener(1),
                        TrackResolverUtil.buildResolver(finishId)) : sm
                        .startRestore(activity,
                                new LCPTaskProgressListener(1),
                                TrackResolverUtil.buildResolver(finishId));
                taskStart(1, task);
                trackClickEvent(clickId, 0);
            } catch (UnSupportedTaskTypeException e) {
                trackClickEvent(clickId, 15);
                LogUtil.e(e);
            } catch (DuplicateTaskException e) {
                trackClickEvent(clickId, 15);
                LogUtil.e(e);
            }
        }

        if (taskInfos[2].checked) {
            String[] id = new String[]{"V1_CALLLOG_SDCARD_BACKUP_ONEKEY_CLICK", "V1_CALLLOG_SDCARD_RESTORE_ONEKEY_CLICK",
                    "V1_CALLLOG_SDCARD_BACKUP_ONEKEY_FINISH", "V1_CALLLOG_SDCARD_RESTORE_ONEKEY_FINISH"};
            String clickId = isBackup ? id[0] : id[1];
            String finishId = isBackup ? id[2] : id[3];
            try {
                LcpSyncManager cm = builder
                        .getCalllogManager(taskTime, files[2]);
                LCPSyncAPI task = isBackup ? cm.startBackup(activity,
                        new LCPTaskProgressListener(2),
                        TrackResolverUtil.buildResolver(finishId)) : cm
                        .startRestore(activity,
                                new LCPTaskProgressListener(2),
                                TrackResolverUtil.buildResolver(finishId));
                taskStart(2, task);
                trackClickEvent(clickId, 0);
            } catch (UnSupportedTaskTypeException e) {
                trackClickEvent(clickId, 15);
                LogUtil.e(e);
            } catch (DuplicateTaskException e) {
                trackClickEvent(clickId, 15);
                LogUtil.e(e);
            }
        }

        // MMS sits in slot 3 and uses files[3], but reports as type 6. With NetBuilder its manager
        // always throws UnSupportedTaskTypeException, so this slot is tracked with 15.
        if (taskInfos[3].checked) {
            String[] id = new String[]{"V1_MMS_SDCARD_BACKUP_ONEKEY_CLICK", "V1_MMS_SDCARD_RESTORE_ONEKEY_CLICK",
                    "V1_MMS_SDCARD_BACKUP_ONEKEY_FINISH", "V1_MMS_SDCARD_RESTORE_ONEKEY_FINISH"};
            String clickId = isBackup ? id[0] : id[1];
            String finishId = isBackup ? id[2] : id[3];
            try {
                LcpSyncManager sm = builder
                        .getMmsManager(taskTime, files[3]);
                LCPSyncAPI task = isBackup ? sm.startBackup(activity,
                        new LCPTaskProgressListener(6),
                        TrackResolverUtil.buildResolver(finishId)) : sm
                        .startRestore(activity,
                                new LCPTaskProgressListener(6),
                                TrackResolverUtil.buildResolver(finishId));
                taskStart(6, task);
                trackClickEvent(clickId, 0);
            } catch (UnSupportedTaskTypeException e) {
                trackClickEvent(clickId, 15);
                LogUtil.e(e);
            } catch (DuplicateTaskException e) {
                trackClickEvent(clickId, 15);
                LogUtil.e(e);
            }
        }

        // Calendar is slot 4, uses files[4], and reports as type 8.
        if (taskInfos[4].checked) {
            String[] id = new String[]{"V1_CALENDAR_SDCARD_BACKUP_ONEKEY_CLICK",
                    "V1_CALENDAR_SDCARD_RESTORE_ONEKEY_CLICK",
                    "V1_CALENDAR_SDCARD_BACKUP_ONEKEY_FINISH",
                    "V1_CALENDAR_SDCARD_RESTORE_ONEKEY_FINISH"};
            String clickId = isBackup ? id[0] : id[1];
            String finishId = isBackup ? id[2] : id[3];
            try {
                LcpSyncManager sm = builder
                        .getCalendarManager(taskTime, files[4]);
                LCPSyncAPI task = isBackup ? sm.startBackup(activity,
                        new LCPTaskProgressListener(8),
                        TrackResolverUtil.buildResolver(finishId)) : sm
                        .startRestore(activity,
                                new LCPTaskProgressListener(8),
                                TrackResolverUtil.buildResolver(finishId));
                taskStart(8, task);
                trackClickEvent(clickId, 0);
            } catch (UnSupportedTaskTypeException e) {
                trackClickEvent(clickId, 15);
                LogUtil.e(e);
            } catch (DuplicateTaskException e) {
                trackClickEvent(clickId, 15);
                LogUtil.e(e);
            }
        }

    }

    /**
     * step becomes 1 on every successful start, so a start after cancel moves step from 2 back to
     * 1.
     */
    private void taskStart(int type, LCPSyncAPI task) {
        taskInfos[getTaskPosition(type)].lcptask = task;
        taskInfos[getTaskPosition(type)].isRuning = task != null;
        if(taskInfos[getTaskPosition(type)].isRuning)
            step=1;
    }

    /**
     * Resets each slot through TaskInfo.reset and returns to operation type 0 and step 0.
     * recordCount, isCancel and taskTime are not touched here.
     */
    public void reset() {
        for (TaskInfo ti : taskInfos) {
            ti.reset();
        }
        operationType = 0;
        step= 0;
    }

    /**
     * True as soon as any slot is flagged running. taskFinish calls it to decide whether this was
     * the last module.
     */
    public boolean hasRuningTask() {
        boolean hasRuning = false;
        for (TaskInfo taskInfo : taskInfos) {
            if (taskInfo.isRuning) {
                hasRuning = true;
                break;
            }
        }
        return hasRuning;
    }

    /**
     * Idle means no slot holds either task handle and none is running. clearTaskInfo is what
     * brings this back to true after a run.
     */
    public boolean isInitStatus() {
        boolean init = true;
        for (TaskInfo taskInfo : taskInfos) {
            if (taskInfo.task!= null || taskInfo.lcptask !=null) {
                init = false;
                break;
            }
        }
        init = init && !hasRuningTask();
        return init;
    }

    /**
     * Flags the run as cancelled and returns at once. The cancel calls and file removal run on a
     * new thread, so the caller's thread does not wait on them.
     */
    public synchronized void cancel() {
        step=2;
        isCancel = true;
        new Thread("OnekeyTaskRunningKeeper.cancel") {
            @Override
            public void run() {
                // Only checked slots are cancelled, and a slot's task handle is used in preference
                // to its lcptask. When both app slots are checked they hold the same task, so it
                // is cancelled once from each slot.
                for (TaskInfo ti : taskInfos) {
                    if (ti.task != null && ti.checked) {
                        ti.task.cancel();
                    } else if (ti.lcptask != null && ti.checked) {
                        ti.lcptask.cancel();
                    }
                }
                // Only a backup leaves files to remove. The files that SDCardBackupUtil lists for
                // this run's taskTime are deleted one by one; a null or empty list is skipped.
                if (operationType == 1) {
                    File[] tmps = SDCardBackupUtil.getTaskFileName(taskTime);
                    if (tmps != null && tmps.length > 0) {
                        for (File tmp : tmps) {
                            FileUtil.deleteFile(tmp);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Receives relayed progress and the final onFinish. While it is null, progress is still stored
     * in the slots, but nothing is relayed and taskFinish writes no log.
     */
    protected ProgressListener activityListener;

    /**
     * Supplies one LcpSyncManager per module. taskTime is the run stamp, and file is the files
     * entry for that module's slot.
     */
    public interface Builder {
        LcpSyncManager getContactManager(long taskTime, String file);

        LcpSyncManager getSmsManager(long taskTime, String file);

        LcpSyncManager getCalllogManager(long taskTime, String file);

        LcpSyncManager getMmsManager(long taskTime, String file);

        LcpSyncManager getCalendarManager(long taskTime, String file);

        LcpSyncManager getAppManager(long taskTime, String file, List<AppInfo> appInfos);
    }

    /**
     * The SD card: each manager comes from its module's getInstance with the run time and file,
     * and the app manager also takes the selected apps.
     */
    public static class SDCardBuilder implements Builder {

        @Override
        public LcpSyncManager getAppManager(long taskTime, String file, List<AppInfo> appInfos) {
            return SDCardAppManagerImpl.getInstance(taskTime, file, appInfos);
        }

        @Override
        public LcpSyncManager getContactManager(long taskTime, String file) {
            return SdcardContactManagerImpl.getInstance(taskTime, file);
        }

        @Override
        public LcpSyncManager getSmsManager(long taskTime, String file) {
            return SDCardSmsManagerImpl.getInstance(taskTime, file);
        }

        @Override
        public LcpSyncManager getCalllogManager(long taskTime, String file) {
            return SDCardCalllogManagerImpl.getInstance(taskTime, file);
        }

        @Override
        public LcpSyncManager getMmsManager(long taskTime, String file) {
            return SDCardMmsManagerImpl.getInstance(taskTime, file);
        }

        @Override
        public LcpSyncManager getCalendarManager(long taskTime, String file) {
            return SDCardCalendarManagerImpl.getInstance(taskTime, file);
        }
    }

    /**
     * The cloud: each module's server manager; the run time and file play no part. Messages with
     * pictures (MMS) have no one-key cloud manager, so starting them is refused as unsupported.
     */
    public static class NetBuilder implements Builder {

        @Override
        public LcpSyncManager getAppManager(long taskTime, String file, List<AppInfo> appInfos) {
            return NetAppManagerImpl.getInstance();
        }

        @Override
        public LcpSyncManager getContactManager(long taskTime, String file) {
            return NetContactManagerImpl.getInstance();
        }

        @Override
        public LcpSyncManager getSmsManager(long taskTime, String file) {
            return NetSmsManagerImpl.getInstance();
        }

        @Override
        public LcpSyncManager getCalllogManager(long taskTime, String file) {
            return NetCalllogManagerImpl.getInstance();
        }

        @Override
        public LcpSyncManager getMmsManager(long taskTime, String file) {
            // These exceptions reach startTasks, which tracks the click with code 15 and leaves
            // the MMS slot idle.
            return new LcpSyncManager() {
                @Override
                public LCPSyncAPI startBackup(Context context, ProgressListener listener, Object... objs)
                        throws UnSupportedTaskTypeException {
                    throw new UnSupportedTaskTypeException("no one-key cloud backup of MMS");
                }

                @Override
                public LCPSyncAPI startRestore(Context context, ProgressListener listener, Object... objs)
                        throws UnSupportedTaskTypeException {
                    throw new UnSupportedTaskTypeException("no one-key cloud restore of MMS");
                }

                @Override
                public LCPSyncAPI startSync(Context context, ProgressListener listener, Object... objs)
                        throws UnSupportedTaskTypeException {
                    throw new UnSupportedTaskTypeException("no one-key cloud sync of MMS");
                }
            };
        }

        @Override
        public LcpSyncManager getCalendarManager(long taskTime, String file) {
            return NetCalendarManagerImpl.getInstance();
        }
    }

    /**
     * 1 means backup; any other value is handled as restore.
     */
    public int operationType;

    /** The selector offers contacts, messages and call log again, titled for this operation. */
    public void initSelectDialog(OnekeySelectorDialog selectDialog) {
        selectDialog.resetItemData();
        selectDialog.setOperationType(operationType);
        selectDialog.setTitleText(selectDialog.getContext().getString(
                operationType == 1 ? R.string.backup_onekey : R.string.regain_onekey));
    }

    public int getOperationType() {
        return operationType;
    }

    /**
     * Copies the type into every slot, so each TaskInfo carries the same direction as the manager.
     */
    public void setOperationType(int operationType) {
        this.operationType = operationType;
        for (TaskInfo taskInfo : taskInfos) {
            taskInfo.operationType = operationType;
        }
    }

    @Override
    public int getStep() {
        return step;
    }

    /**
     * Per-module listener for the data modules. It stores progress in the module's slot and relays
     * each event with moduleKey set; finishing goes through taskFinish.
     */
    public class LCPTaskProgressListener implements ProgressListener {
        private int taskType;

        public LCPTaskProgressListener(int taskType) {
            this.taskType = taskType;
        }

        @Override
        public void onStart(Bundle bundle) {
            // onStart is passed on as a progress event of 0 out of 100.
            setTaskProgress(taskType, 0);
            // This lock is on the listener object itself, so it orders only events of the same
            // listener, not events across modules.
            synchronized (this) {
                if (activityListener != null) {
                    bundle.putInt("moduleKey", taskType);
                    activityListener.onProgress(0, 100, bundle);
                }
            }
        }

        @Override
        public void onProgress(long current, long total, Bundle bundle) {
            // current is stored as the slot's progress after an int cast. The relayed event keeps
            // the original current and total.
            setTaskProgress(taskType, (int) current);
            synchronized (this) {
                if (activityListener != null) {
                    bundle.putInt("moduleKey", taskType);
                    activityListener.onProgress(current, total, bundle);
                }
            }
        }

        @Override
        public void onSubProgress(long current, long total, Bundle bundle) {
        }

        @Override
        public void onFinish(Bundle bundle) {
            taskFinish(taskType, bundle);
        }
    }

    /**
     * Same as LCPTaskProgressListener, except that onStart stores and relays nothing.
     */
    public class TaskProgressListener implements ProgressListener {
        private int taskType;

        public TaskProgressListener(int taskType) {
            this.taskType = taskType;
        }

        @Override
        public void onStart(Bundle bundle) {
        }

        @Override
        public void onProgress(long current, long total, Bundle bundle) {
            setTaskProgress(taskType, (int) current);
            synchronized (this) {
                if (activityListener != null) {
                    bundle.putInt("moduleKey", taskType);
                    activityListener.onProgress(current, total, bundle);
                }
            }
        }

        @Override
        public void onSubProgress(long current, long total, Bundle bundle) {
        }

        @Override
        public void onFinish(Bundle bundle) {
            taskFinish(taskType, bundle);
        }
    }

    /**
     * Listener for the shared app task. Each event is fanned out to type 3, type 12 or both,
     * according to which app slots are checked when the event arrives.
     */
    public class AppLCPTaskProgressListener implements ProgressListener {
        @Override
        public void onStart(Bundle bundle) {
        }

        @Override
        public void onProgress(long current, long total, Bundle bundle) {
            if (taskInfos[5].checked)
                notifyProgress(3, current, total, bundle);
            if (taskInfos[6].checked)
                notifyProgress(12, current, total, bundle);
        }

        /**
         * Stores and relays progress the same way as LCPTaskProgressListener.onProgress, for one
         * of the two app types.
         */
        private void notifyProgress(int taskType, long current, long total, Bundle bundle) {
            setTaskProgress(taskType, (int) current);
            synchronized (this) {
                if (activityListener != null) {
                    // The same bundle is reused for both app types, so moduleKey is overwritten
                    // before each relay.
                    bundle.putInt("moduleKey", taskType);
                    activityListener.onProgress(current, total, bundle);
                }
            }
        }

        @Override
        public void onSubProgress(long current, long total, Bundle bundle) {

        }

        @Override
        public void onFinish(Bundle bundle) {
            // taskFinish runs once per checked app slot with the same bundle, so both slots take
            // the same counts and result.
            if (taskInfos[5].checked)
                taskFinish(3, bundle);
            if (taskInfos[6].checked)
                taskFinish(12, bundle);
        }
    }

    /**
     * Title string resources of the modules, the same ones the slots in taskInfos are built with.
     */
    public static final int TASK_TITLE_SMS = R.string.sms_text;
    public static final int TASK_TITLE_CONTACT = R.string.contact_text;
    public static final int TASK_TITLE_CALLLOG = R.string.calllog_text;
    public static final int TASK_TITLE_MMS = R.string.mms_text;
    public static final int TASK_TITLE_CALENDAR = R.string.calendar_text;
    public static final int TASK_TITLE_APP = R.string.app_text;
    public static final int TASK_TITLE_APP_DATA = R.string.app_and_data;

}
