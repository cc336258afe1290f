/*
 * Coordinates backup, restore and sync tasks for data modules, each named by an integer that
 * getHolder maps to a shared holder instance. The start methods record the caller's listener per
 * module and give the holder one shared TaskHolderListener. That listener routes each event to the
 * module's listener by the module id in the event bundle, and also feeds an optional master
 * listener with combined progress. Status queries, clearing and cancelling all read the holder's
 * current status, treating status 1 as running and 2 as finished. A separate path serves
 * single-task screens: init picks a current task, start runs it, and ListenerBridge adapts events
 * to the older listener type; all state is static and shared by every caller.
 */
package com.lenovo.leos.cloud.sync.common.activity.taskrel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.sync.appv2.holder.AppDataV2TaskHolder;
import com.lenovo.leos.cloud.sync.calendar.task.taskholder.CalendarTaskHolder;
import com.lenovo.leos.cloud.sync.calllog.task.taskholder.CalllogTaskHolder;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.EventProperty;
import com.lenovo.leos.cloud.sync.common.auto.NotifyUtils;
import com.lenovo.leos.cloud.sync.common.task.RefreshCloudSpaceTask;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfoDao;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactAutoMergeTaskHolder;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactRecoverTaskHolder;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactSyncTaskHolder;
import com.lenovo.leos.cloud.sync.mms.task.taskholder.MmsTaskHolder;
import com.lenovo.leos.cloud.sync.onekey.holder.OnekeyHolder;
import com.lenovo.leos.cloud.sync.photo.holder.PhotoTaskHolder;
import com.lenovo.leos.cloud.sync.replacement.holder.ReplacementTaskHolder;
import com.lenovo.leos.cloud.sync.smsv2.task.taskholder.SmsV2TaskHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TaskHoldersManager{

    /**
     * Per-module listeners keyed by module id, which TaskHolderListener reads on every event; a
     * module with no entry, or with a null entry after unRegisterListener, has its events dropped.
     * clearListeners swaps in a new map instead of emptying this one.
     */
    private static Map<Integer, ProgressListener> listeners = new HashMap<Integer, ProgressListener>();
    /**
     * Scale for the percentages ListenerBridge reports: overall progress is always sent as a pair
     * {percent, 100}.
     */
    private static final int MAX_PROGRESS_VALUE = 100;
    /**
     * Optional listener for combined progress across modules; it is called from
     * TaskHolderListener, from clearTask's background thread and at once from
     * registerMasterListener.
     */
    private static MasterHolderListener masterListener;
    /**
     * The single listener handed to holders by registerListener, startBackup, startRestore,
     * startSync and startAutoBackup; it tracks which modules have started and not yet finished.
     */
    private static TaskHolderListener holderListener = new TaskHolderListener();
    /**
     * Set only by signRestoreState; no method of this class sets it back to false.
     */
    private static boolean isRestoreState = false;
    private static TaskInfoDao taskInfoDao = new TaskInfoDao(ApplicationUtil.getAppContext());

    private TaskHoldersManager(){
    }

    /**
     * Maps a module id to its holder, fetched through each holder class's getInstance with the
     * application context; ids not listed here return null, which every caller treats as "do
     * nothing".
     */
    public static TaskHolder getHolder(int taskMod) {
        Context context = ApplicationUtil.getAppContext();
        TaskHolder holder = null;
        switch (taskMod) {
            case 1:
                holder = getSMSTaskHolder(context);
                break;
            case 11:
                holder = getContactSyncTaskHolder(context);
                break;
            case 3:
                holder = getAppDataTaskHolder(context);
                break;
            case 4:
                holder = getPhotoTaskHolder(context);
                break;
            case 2:
                holder = getCalllogTaskHolder(context);
                break;
            case 14:
                holder = getReplacementTaskHolder(context);
                break;
            case 13:
                holder = getContactMergeTaskHolder(context);
                break;
            case 15:
                holder = getRecoverTaskHolder(context);
                break;
            default:
                break;
        }
        return holder;
    }


    /**
     * Attaches a listener to a module and brings it up to date at once. It returns without
     * registering when the module is unmapped, has no status, or the listener is null, so this
     * cannot be used to unregister.
     */
    public static void registerListener(int modInt,ProgressListener listener) {
        TaskHolder holder = getHolder(modInt);
        TaskStatusManager.TaskStatus status = getState(modInt);
        if (holder == null || status == null || listener == null) {
            return;
        }
        // The listener goes into the map before the holder is given holderListener, so the replay
        // below and any live event can already find it.
        setListener(modInt, listener);
        holder.registerListener(holderListener);
        // Status 1 is running: replay the last sub progress and then the last overall progress
        // stored in the status, so a screen opened mid-task shows the current values without
        // waiting for the next event.
        if (status.taskStatus == 1) {
            if (status.subBundle != null) {
                holderListener.onSubProgress(status.subProgressFactor[0], status.subProgressFactor[1], status.subBundle);
            }
            if (status.bundle != null) {
                holderListener.onProgress(status.progressFactor[0], status.progressFactor[1], status.bundle);
            }
        }else if(status.taskStatus == 2 && status.bundle != null){
            holderListener.onFinish(status.bundle);
        }
    }

    /**
     * Synchronized so concurrent starts and unregisters do not write the HashMap at the same time.
     * Module 3 is routed through the AppProgressListener singleton, which receives the caller's
     * listener (null included) while the map always holds the singleton itself for that key.
     */
    private static synchronized void setListener(int modInt, ProgressListener listener) {
        if (modInt == 3) {
            AppProgressListener.getInstance().setListener(listener);
            listeners.put(modInt, AppProgressListener.getInstance());
        } else {
            listeners.put(modInt, listener);
        }
    }

    public static ProgressListener getListener(int modInt) {
        return listeners.get(modInt);
    }

    /**
     * Stores null for the module rather than removing the key; getListener then returns null and
     * events for that module are no longer forwarded.
     */
    public static void unRegisterListener(int modInt) {
        setListener(modInt, null);
    }

    /**
     * Starts a manual backup. The listener is stored before the holder starts, so the first event
     * that holderListener receives already finds it; setAuto(false) makes the task visible to
     * getStatueList and to isTaskRunning(modInt, false).
     */
    public static void startBackup(int modInt, ProgressListener listener, Object... obj){
        TaskHolder holder = getHolder(modInt);
        if (holder == null) {
            return;
        }
        // The has_sync_anything flag is written only the first time any manual task starts; later
        // starts read it and skip the write.
        if (!SettingTools.readBoolean("has_sync_anything", false)) {
            SettingTools.saveBoolean("has_sync_anything", true);
        }
        setListener(modInt, listener);
        holder.setAuto(false);
        holder.startBackupTask(ApplicationUtil.getAppContext(),holderListener, obj);
        SettingTools.remove("create_app_count");
    }

    /**
     * Same sequence as startBackup, ending in the holder's restore entry point.
     */
    public static void startRestore(int modInt, ProgressListener listener, Object... obj){
        TaskHolder holder = getHolder(modInt);
        if (holder == null) {
            return;
        }
        if (!SettingTools.readBoolean("has_sync_anything", false)) {
            SettingTools.saveBoolean("has_sync_anything", true);
        }
        setListener(modInt, listener);
        holder.setAuto(false);
        holder.startRestoreTask(ApplicationUtil.getAppContext(),holderListener, obj);
        SettingTools.remove("create_app_count");
    }

    /**
     * Checks cloud space before restoring. A caller that is not a FragmentActivity gets a plain
     * restore with no check, since the space dialog needs a FragmentActivity to show in.
     */
    @Deprecated
    public static void startRestore(Activity activity, int modInt, ProgressListener listener, Object... obj){
        if(!(activity instanceof FragmentActivity)){
            LogUtil.d("startRestore", " activity is not instance of FragmentActivity, return.");
            startRestore(modInt,listener,obj);
            return;
        }
        RefreshCloudSpaceTask refreshSpaceTask = new RefreshCloudSpaceTask((remain, total) -> {
            // A non-positive total or remaining space counts as full: the dialog is shown and the
            // restore does not start from here.
            if(total <= 0 || remain <= 0){
                RefreshCloudSpaceTask.Companion.showSpaceFullTipDialog((FragmentActivity) activity,Config.getSpaceCautionUrl(), 0L, remain,"PhotoAlbum_N", 3, (returnCode, resultMsg, data) -> {
                    if (returnCode == 0) {
                        // Return code 0 from the dialog calls this same method again, which
                        // refreshes the space and repeats the check before any restore starts.
                        startRestore(activity,modInt,listener,obj);
                    }
                });
                return;
            }
            startRestore(modInt,listener,obj);
        });
        // The task takes Boolean varargs; an empty array starts it with no arguments, and the
        // result arrives only through the callback above.
        refreshSpaceTask.execute(new Boolean[0]);
    }

    /**
     * Starts a manual two-way sync with the same steps as startBackup, then cancels the
     * notification whose id NotifyUtils gives for 8.
     */
    public static void startSync(int modInt, ProgressListener listener, Object... obj){
        TaskHolder holder = getHolder(modInt);
        if (holder == null) {
            return;
        }
        if (!SettingTools.readBoolean("has_sync_anything", false)) {
            SettingTools.saveBoolean("has_sync_anything", true);
        }
        setListener(modInt, listener);
        holder.setAuto(false);
        holder.startSyncTask(ApplicationUtil.getAppContext(),holderListener, obj);
        SettingTools.remove("create_app_count");
        NotificationUtil.cancelNotification(TheApp.getApp(), NotifyUtils.getNotificationId(8));
    }

    /**
     * Starts every listed module with no per-module listener, so progress is heard only through
     * the master listener. Modules 4 and 3 are skipped with a warning and never started here.
     */
    public static void startOnekeyBackup(Integer[] taskMods) {
        for(int i = 0; i < taskMods.length; i++ ){
            int modInt = taskMods[i];
            if(modInt == 4 || modInt == 3) {
                LogUtil.w("startOnekeyBackup","old task manager exclude " + modInt);
                continue;
            }
            if(modInt == 11){
                // Module 11 runs as a sync rather than a backup; the EventProperty carries 1 as
                // its second argument only in this case.
                startSync(modInt,null, buildBackupTrackResolver(modInt), new EventProperty("FullBackup", 1));
            }else{
                startBackup(modInt,null, buildBackupTrackResolver(modInt), new EventProperty("FullBackup"));
            }

        }
    }

    /**
     * Builds the resolver passed as the first extra argument of one-key starts; modules not listed
     * get null, which is still passed on.
     */
    private static ProblemResolver buildBackupTrackResolver(int modInt) {
        ProblemResolver resolver = null;
        switch (modInt) {
            case 1:
                resolver = TrackResolverUtil.buildResolver("V1_SMS_BACKUP_ONEKEY_FINISH");
                break;
            case 2:
                resolver = TrackResolverUtil.buildResolver("V1_CALLLOG_BACKUP_ONEKEY_FINISH");
                break;
            case 11:
                resolver = TrackResolverUtil.buildResolver("V1_CONTACT_BACKUP_ONEKEY_FINISH");
                break;
            case 3:
                resolver = TrackResolverUtil.buildResolver("V1_APP_BACKUP_ONEKEY_FINISH");
                break;
            case 4:
                resolver = TrackResolverUtil.buildResolver("V1_PHOTO_BACKUP_ONEKEY_FINISH");
                break;
            default:
                break;
        }
        return resolver;
    }

    /**
     * Same module mapping as buildBackupTrackResolver, with the restore event names.
     */
    private static ProblemResolver buildRestoreTrackResolver(int modInt) {
        ProblemResolver resolver = null;
        switch (modInt) {
            case 1:
                resolver = TrackResolverUtil.buildResolver("V1_SMS_RESTORE_ONEKEY_FINISH");
                break;
            case 2:
                resolver = TrackResolverUtil.buildResolver("V1_CALLLOG_RESTORE_ONEKEY_FINISH");
                break;
            case 11:
                resolver = TrackResolverUtil.buildResolver("V1_CONTACT_RESTORE_ONEKEY_FINISH");
                break;
            case 3:
                resolver = TrackResolverUtil.buildResolver("V1_APP_RESTORE_ONEKEY_FINISH");
                break;
            case 4:
                resolver = TrackResolverUtil.buildResolver("V1_PHOTO_RESTORE_ONEKEY_FINISH");
                break;
            default:
                break;
        }
        return resolver;
    }

    /**
     * Mirrors startOnekeyBackup: skips 4 and 3 and starts the rest with no per-module listener.
     */
    public static void startOnekeyRestore(Integer[] taskMods) {
        for(int i = 0; i < taskMods.length; i++ ){
            int modInt = taskMods[i];
            if(modInt == 4 || modInt == 3) {
                LogUtil.w("startOnekeyRestore","old task manager exclude " + modInt);
                continue;
            }
            if(modInt == 11){
                // Module 11 is started exactly as in one-key backup: a sync with the backup
                // resolver and the FullBackup property; only the other modules get the restore
                // resolver and FullRecovery.
                startSync(modInt,null, buildBackupTrackResolver(modInt), new EventProperty("FullBackup", 1));
            }else {
                startRestore(modInt,null, buildRestoreTrackResolver(modInt), new EventProperty("FullRecovery"));
            }
        }
    }

    /**
     * Like startBackup but marks the holder auto, so getStatueList leaves the module out and
     * isTaskRunning(modInt, false) ignores it.
     */
    public static void startAutoBackup(int modInt, ProgressListener listener, Object... obj){
        TaskHolder holder = getHolder(modInt);
        if (holder == null) {
            return;
        }
        if (!SettingTools.readBoolean("has_sync_anything", false)) {
            SettingTools.saveBoolean("has_sync_anything", true);
        }
        setListener(modInt, listener);
        holder.setAuto(true);
        holder.startBackupTask(ApplicationUtil.getAppContext(),holderListener, obj);
        SettingTools.remove("create_app_count");
    }

    /**
     * Hands the caller's listener straight to the holder instead of holderListener, so neither the
     * per-module map nor the master listener hears this task, and has_sync_anything is not set.
     */
    public static void startAutoRestore(int modInt, ProgressListener listener, Object... obj){
        TaskHolder holder = getHolder(modInt);
        if (holder == null) {
            return;
        }
        holder.setAuto(true);
        holder.startRestoreTask(ApplicationUtil.getAppContext(),listener, obj);
    }

    /**
     * Same direct wiring as startAutoRestore, using the holder's sync entry point.
     */
    public static void startAutoSync(int modInt, ProgressListener listener, Object... obj){
        TaskHolder holder = getHolder(modInt);
        if (holder == null) {
            return;
        }
        holder.setAuto(true);
        holder.startSyncTask(ApplicationUtil.getAppContext(),listener, obj);
    }

    /**
     * Returns null for unmapped modules; otherwise whatever status object the holder currently
     * keeps.
     */
    public static TaskStatusManager.TaskStatus getState(int modInt){
        TaskHolder holder = getHolder(modInt);
        if (holder == null) {
            return null;
        }
        return holder.getCurrentStatus();
    }

    public static boolean isTaskRunning(int modInt){
        return isTaskRunning(modInt,true);
    }

    public static boolean isTaskRunning(int modInt,boolean containAutoTask){
        // contact recover and contact sync count as one running task
        if(modInt == 15 || modInt == 11){
            return isInnerTaskRunning(15,containAutoTask) || isInnerTaskRunning(11,containAutoTask);
        }
        return isInnerTaskRunning(modInt,containAutoTask);
    }

    /**
     * True only when the module is mapped, has a status and that status is 1. With containAutoTask
     * false, an auto task does not count, so isTaskRunning(4, false) is false during an auto photo
     * backup.
     */
    private static boolean isInnerTaskRunning(int modInt, boolean containAutoTask) {
        TaskHolder holder = getHolder(modInt);
        TaskStatusManager.TaskStatus status = getState(modInt);

        if (status == null) return false;
        if (holder == null) return false;
        if (status.taskStatus != 1){
            return false;
        }
        if (containAutoTask){
            return true;
        } else {
            return !holder.isAuto();
        }
    }

    /**
     * Logs each module's state and then ORs the same checks, so every check is evaluated twice.
     * Checking 11 also covers 15 through the pairing above; module 14 is not checked.
     */
    public static boolean isTaskRunning(boolean containAutoTask){
        LogHelper.d("TaskHoldersManager","isTaskRunning(TaskManager.TASK_MOD_INT_CONTACT_SYNC,containAutoTask)"+isTaskRunning(11,containAutoTask));
        LogHelper.d("TaskHoldersManager","isTaskRunning(TaskManager.TASK_MOD_INT_SMS,containAutoTask)"+isTaskRunning(1,containAutoTask));
        LogHelper.d("TaskHoldersManager","isTaskRunning(TaskManager.TASK_MOD_INT_CALLLOG,containAutoTask)"+isTaskRunning(2,containAutoTask));
        LogHelper.d("TaskHoldersManager","isTaskRunning(TaskManager.TASK_MOD_INT_PHOTO,containAutoTask)"+isTaskRunning(4,containAutoTask));
        LogHelper.d("TaskHoldersManager","isTaskRunning(TaskManager.TASK_MOD_INT_APP,containAutoTask)"+isTaskRunning(3,containAutoTask));
        LogHelper.d("TaskHoldersManager","isTaskRunning(TaskManager.TASK_MOD_INT_CONTACT_MERGE,containAutoTask)"+isTaskRunning(13,containAutoTask));

        return isTaskRunning(11,containAutoTask) || isTaskRunning(1,containAutoTask) || isTaskRunning(2,containAutoTask)
                || isTaskRunning(4,containAutoTask) || isTaskRunning(3,containAutoTask) || isTaskRunning(13, containAutoTask);
    }

    /**
     * Clears the holder's task on the calling thread. When modStatusChange is true, the master
     * listener then gets onFinish on a new thread with fresh combined progress; masterListener is
     * read inside that thread, so a listener removed before the thread runs is not called.
     */
    public static void clearTask(int modInt, boolean modStatusChange){
        TaskHolder holder = getHolder(modInt);
        if (holder == null) {
            return;
        }
        holder.clearTask();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (masterListener != null && modStatusChange) {
                    masterListener.onFinish(getProgress(), getStatueList());
                }
            }
        }).start();
    }

    public static void clearTask(int modInt) {
        clearTask(modInt, false);
    }

    /**
     * It will reset module task if the module task finished successfully.
     */
    public static void clearAllTaskIfSuccess(){
        clearTaskIfSuccess(11);
        clearTaskIfSuccess(1);
        clearTaskIfSuccess(2);
        clearTaskIfSuccess(4);
        clearTaskIfSuccess(3);
    }

    /**
     * Clears each of the five main modules whose status is 2, whatever its result code.
     */
    public static void clearAllTaskIfFinish(boolean modStatusChange){
        clearTaskIfFinish(11, modStatusChange);
        clearTaskIfFinish(1, modStatusChange);
        clearTaskIfFinish(2, modStatusChange);
        clearTaskIfFinish(4, modStatusChange);
        clearTaskIfFinish(3,modStatusChange);
    }

    /**
     * Clears a finished task only when its bundle's result code passes isTaskOk. Bundle.getInt
     * returns 0 for a missing key, so a finished bundle without "result" counts as success; a
     * status without a bundle is never cleared.
     */
    private static void clearTaskIfSuccess(int modInt) {
        TaskStatusManager.TaskStatus status = getState(modInt);
        if(status == null){
            return;
        }
        Bundle b = status.bundle;
        if(b == null){
            return;
        }
        int ret = b.getInt("result");
        if(status.taskStatus == 2) {
            if(isTaskOk(ret)) {
                // modStatusChange is always true here, so each clear also refreshes the master
                // listener.
                clearTask(modInt, true);
            }
        }
    }

    /**
     * Unlike clearTaskIfSuccess, this needs no bundle; any status of 2 is cleared.
     */
    private static void clearTaskIfFinish(int modInt, boolean modStatusChange) {
        TaskStatusManager.TaskStatus status = getState(modInt);
        if(status == null){
            return;
        }
        if(status.taskStatus == 2) {
            clearTask(modInt, modStatusChange);
        }
    }

    public static void cancelTask(int modInt){
        TaskHolder holder = getHolder(modInt);
        if (holder == null) {
            return;
        }
        holder.cancelTask();
    }

    /**
     * Forwards only while the module counts as running, auto tasks included. Because of the 11/15
     * pairing, a running contact recover lets a forceContinue for 11 go through, and the reverse.
     */
    public static void forceContinue(int modInt){
        if (!isTaskRunning(modInt)) {
            return;
        }
        TaskHolder holder = getHolder(modInt);
        if (holder == null) {
            return;
        }
        holder.forceContinue();
    }

    /**
     * Drops the master listener and every per-module listener; holders keep holderListener, which
     * then forwards nothing per module.
     */
    public static void clearListeners() {
        masterListener = null;
        listeners = new HashMap<Integer, ProgressListener>();
    }

    /**
     * Cancels the five main modules one by one, then clears the status store; modules 13, 14 and
     * 15 are not cancelled here.
     */
    public static void cancelAllTask(){
        cancelTask(11);
        cancelTask(1);
        cancelTask(2);
        cancelTask(4);
        cancelTask(3);
        TaskStatusManager.clearTaskStatus(null);
    }

    /////////////////////////////////////////////////////////////
    // The single-task screens' API: one current task, picked by init(type, module) and run by
    // start. Modules: 0 contacts, 1 SMS, 2 call log, 6 MMS, 8 calendar, 11 contact sync. Types 1 and 3 back up, others restore.

    private static CurrentTask currentTask;

    /**
     * Replaces the current task whatever its state; the previous one is dropped, not cancelled.
     * Modules 0 and 11 share the contact sync holder, 6 and 8 get a new holder on each call, and
     * an unlisted module leaves no current task, so start then does nothing.
     */
    public static void init(int operateType, int operateModuleId) {
        Context context = ApplicationUtil.getAppContext();
        TaskHolder holder;
        switch (operateModuleId) {
            case 0:
            case 11:
                holder = getContactSyncTaskHolder(context);
                break;
            case 1:
                holder = getSMSTaskHolder(context);
                break;
            case 2:
                holder = getCalllogTaskHolder(context);
                break;
            case 5:
                holder = new OnekeyHolder();
                break;
            case 6:
                holder = new MmsTaskHolder();
                break;
            case 8:
                holder = new OlderTaskHolder(new CalendarTaskHolder());
                break;
            default:
                holder = null;
                break;
        }
        // Only module 11 sets the sync flag, so module 0 on the same holder still backs up or
        // restores according to its type.
        currentTask = holder == null ? null : new CurrentTask(holder, operateType, operateModuleId == 11);
    }

    /** Runs the current task; the screen's listener hears its progress and end. */
    public static void start(Context context,
                             com.lenovo.leos.cloud.sync.common.task.ProgressListener listener, Object... params) {
        // Reading the field once means a clearCurrentTask on another thread cannot null it between
        // the check and the call.
        CurrentTask task = currentTask;
        if (task != null) {
            task.start(context, listener, params);
        }
    }

    /** Runs the current task; a listener of the newer form hears the holder as it reports. */
    public static void start(Context context, ProgressListener listener, Object... params) {
        CurrentTask task = currentTask;
        if (task != null) {
            task.run(context, listener, params);
        }
    }

    public static CurrentTask getCurrent() {
        return currentTask;
    }

    /** The holder the current task runs on (null when there is none). */
    public static TaskHolder getCurrentHolder() {
        CurrentTask task = currentTask;
        return task == null ? null : task.holder;
    }

    /** Drops the current task without cancelling it. */
    public static void clearCurrentTask() {
        currentTask = null;
    }

    /**
     * Cancels through the holder but keeps currentTask, so getCurrent still returns it afterwards.
     */
    public static void cancelCurrentTask() {
        CurrentTask task = currentTask;
        if (task != null) {
            task.holder.cancelTask();
        }
    }

    /** The current holder as the screens see it, also taking their older listeners. */
    public static final class CurrentTask implements TaskHolder {
        /**
         * The holder the screens chose through init; every TaskHolder method below forwards to it.
         */
        private final TaskHolder holder;
        private final int operateType;
        // Module 11 is the main screen's two-way contact sync.
        private final boolean sync;

        CurrentTask(TaskHolder holder, int operateType, boolean sync) {
            this.holder = holder;
            this.operateType = operateType;
            this.sync = sync;
        }

        /**
         * Wraps an older-form listener in a ListenerBridge; a null listener passes null to the
         * holder rather than a bridge.
         */
        void start(Context context, com.lenovo.leos.cloud.sync.common.task.ProgressListener listener,
                   Object... params) {
            run(context, listener == null ? null : new ListenerBridge(listener), params);
        }

        /**
         * Picks the entry point: sync first, then types 1 and 3 as backup; every other type, 0
         * included, restores.
         */
        void run(Context context, ProgressListener bridge, Object... params) {
            if (sync) {
                holder.startSyncTask(context, bridge, params);
            } else if (operateType == 1 || operateType == 3) {
                holder.startBackupTask(context, bridge, params);
            } else {
                holder.startRestoreTask(context, bridge, params);
            }
        }

        /**
         * Creates a new bridge on each call, so a second registration wraps the same listener
         * again.
         */
        public void registerListener(com.lenovo.leos.cloud.sync.common.task.ProgressListener listener) {
            holder.registerListener(new ListenerBridge(listener));
        }

        /** The one-key form: the module keys to back up, heard by the screen's older listener. */
        public void startBackupTask(Context context, String[] operateKeys,
                                    com.lenovo.leos.cloud.sync.common.task.ProgressListener listener) {
            // The cast passes the key array as one extra element; without it Java would treat the
            // String[] itself as the varargs array and spread the keys.
            holder.startBackupTask(context, new ListenerBridge(listener), (Object) operateKeys);
        }

        /** The one-key form: the module keys to restore, heard by the screen's older listener. */
        public void startRestoreTask(Context context, String[] operateKeys,
                                     com.lenovo.leos.cloud.sync.common.task.ProgressListener listener) {
            holder.startRestoreTask(context, new ListenerBridge(listener), (Object) operateKeys);
        }

        /**
         * From here on each method forwards unchanged to the wrapped holder, so auto flag, status
         * and cancellation are the holder's own.
         */
        @Override
        public boolean isAuto() {
            return holder.isAuto();
        }

        @Override
        public void setAuto(boolean auto) {
            holder.setAuto(auto);
        }

        @Override
        public void startBackupTask(Context context, ProgressListener listener, Object... extra) {
            holder.startBackupTask(context, listener, extra);
        }

        @Override
        public void startRestoreTask(Context context, ProgressListener listener, Object... extra) {
            holder.startRestoreTask(context, listener, extra);
        }

        @Override
        public void startSyncTask(Context context, ProgressListener listener, Object... extra) {
            holder.startSyncTask(context, listener, extra);
        }

        @Override
        public void registerListener(ProgressListener listener) {
            holder.registerListener(listener);
        }

        @Override
        public void unRegisterListener() {
            holder.unRegisterListener();
        }

        @Override
        public void forceContinue() {
            holder.forceContinue();
        }

        @Override
        public void cancelTask() {
            holder.cancelTask();
        }

        @Override
        public void clearTask() {
            holder.clearTask();
        }

        @Override
        public TaskStatusManager.TaskStatus getCurrentStatus() {
            return holder.getCurrentStatus();
        }
    }

    /**
     * Hands a holder's events to a screen listener of the older form: overall progress as a
     * percentage, sub progress as transfer progress, and the end.
     */
    public static final class ListenerBridge implements ProgressListener {
        /**
         * Must not be null: every event calls it without a check.
         */
        private final com.lenovo.leos.cloud.sync.common.task.ProgressListener listener;

        public ListenerBridge(com.lenovo.leos.cloud.sync.common.task.ProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public void onStart(Bundle bundle) {
            // A start is reported as progress 0 of 100, not as a separate start call.
            listener.onProgress(TaskStatusManager.TaskStatus.STATUS_PROGRESS, new int[] {0, MAX_PROGRESS_VALUE}, bundle);
        }

        @Override
        public void onProgress(long current, long total, Bundle bundle) {
            // Scales to a percentage when total is positive: current 30 of total 120 gives 30 *
            // 100 / 120 = 25, sent as {25, 100}. With total 0 or less, current is passed through
            // as if it were already a percentage.
            int percent = (int) (total > 0 ? current * MAX_PROGRESS_VALUE / total : current);
            listener.onProgress(TaskStatusManager.TaskStatus.STATUS_PROGRESS, new int[] {percent, MAX_PROGRESS_VALUE}, bundle);
        }

        @Override
        public void onSubProgress(long current, long total, Bundle bundle) {
            // Sub progress keeps the raw counts, only narrowed to int, and goes to
            // onTransferProgress rather than onProgress.
            listener.onTransferProgress(TaskStatusManager.TaskStatus.STATUS_PROGRESS, new int[] {(int) current, (int) total}, bundle);
        }

        @Override
        public void onFinish(Bundle bundle) {
            listener.onFinish(bundle);
        }
    }

    /**
     * Each getter returns the shared instance from its holder class, so repeated getHolder calls
     * for a module reach the same object and the same status.
     */
    private static TaskHolder getContactMergeTaskHolder(Context context) {
        return ContactAutoMergeTaskHolder.getInstance(context);
    }

    private static TaskHolder getContactSyncTaskHolder(Context context) {
        return ContactSyncTaskHolder.getInstance(context);
    }

    private static TaskHolder getPhotoTaskHolder(Context context) {
        return PhotoTaskHolder.getInstance(context);
    }

    private static TaskHolder getAppDataTaskHolder(Context context) {
        return AppDataV2TaskHolder.getInstance(context);
    }

    private static TaskHolder getSMSTaskHolder(Context context) {
        return SmsV2TaskHolder.getInstance(context);
    }

    private static TaskHolder getCalllogTaskHolder(Context context) {
        return CalllogTaskHolder.getInstance(context);
    }

    private static TaskHolder getReplacementTaskHolder(Context context){
        return ReplacementTaskHolder.getInstance(context);
    }

    private static TaskHolder getRecoverTaskHolder(Context context) {
        return ContactRecoverTaskHolder.getInstance(context);
    }


    /////////////////////////////////////////////////////////////
    private static class TaskHolderListener implements ProgressListener {

        /**
         * Modules that have started and not yet finished, guarded by synchronizing on this list.
         * It may hold duplicates: a module started twice needs two finishes before it leaves the
         * list.
         */
        private List<Integer> runningModule = new ArrayList<Integer>();

        @Override
        public void onStart(Bundle bundle) {
            // Bundle.getInt returns 0 when the key is absent, so an event without the module id is
            // routed to whatever listener module 0 has.
            int mod = bundle.getInt("taskModIntKey");
            ProgressListener listener = getListener(mod);
            if (listener != null) {
                listener.onStart(bundle);
            }
            synchronized (runningModule) {
                // The master listener hears onStart only when the first module starts; later
                // starts while others run just join the list.
                if (runningModule.size() == 0 && masterListener != null) {
                    masterListener.onStart(getStatueList());
                }
                setRunning(mod);
            }

        }

        @Override
        public void onProgress(long progress, long total, Bundle bundle) {
            int mod = bundle.getInt("taskModIntKey");
            ProgressListener listener = getListener(mod);
            if (listener != null) {
                listener.onProgress(progress, total, bundle);
            }
            // Master progress is sent only while some module is recorded as running; events
            // replayed for a module that never started here still reach its own listener.
            if (runningModule.size() > 0 && masterListener != null) {
                masterListener.onProgress(getProgress(), getStatueList());
            }
        }

        @Override
        public void onSubProgress(long progress, long total, Bundle bundle) {
            int mod = bundle.getInt("taskModIntKey");
            ProgressListener listener = getListener(mod);
            if (listener != null) {
                listener.onSubProgress(progress, total, bundle);
            }
        }

        @Override
        public void onFinish(Bundle bundle) {
            int mod = bundle.getInt("taskModIntKey");

            ProgressListener listener = getListener(mod);
            if (listener != null) {
                listener.onFinish(bundle);
            }
            // Removal and the empty check happen under one lock, so only the finish that empties
            // the list sends the master onFinish.
            synchronized (runningModule) {
                setFinish(mod);
                if (runningModule.size() == 0) {
                    if(masterListener != null) {
                        masterListener.onFinish(getProgress(), getStatueList());
                    }
                }
            }
        }

        private void setRunning(Integer mod){
            runningModule.add(mod);
        }

        /**
         * Taking Integer makes remove pick List.remove(Object); with an int it would call
         * remove(int index) and drop the wrong entry or throw.
         */
        private void setFinish(Integer mod){
            runningModule.remove(mod);
        }

    }

    /////////////////////////////////////////////////////////////
    public interface MasterHolderListener {
        /**
         * Receives the statuses of the non-auto main modules when the first of them starts.
         */
        public void onStart(List<TaskStatusManager.TaskStatus> mods);

        /**
         * total is the combined percentage from getProgress, capped at 100.
         */
        public void onProgress(int total, List<TaskStatusManager.TaskStatus> mods);

        public void onFinish(int total, List<TaskStatusManager.TaskStatus> mods);
    }


    /**
     * Stores the listener and reports the current state once. The scan stops at the first status
     * that is running or finished, in the order of getStatueList (3, 2, 11, 4, 1): if module 3 has
     * finished while 1 is still running, onFinish is sent, not onProgress. When nothing is running
     * or finished, nothing is sent until the next event.
     */
    public static void registerMasterListener(MasterHolderListener listener) {
        masterListener = listener;
        List<TaskStatusManager.TaskStatus> status =  getStatueList();
        int state = 0;
        //state 0 not running 1 running 2 finished
        if(status != null && status.size() > 0) {
            for (TaskStatusManager.TaskStatus stat : status) {
                if(stat.taskStatus == 1) {
                    state = 1;
                    break;
                }else if(stat.taskStatus == 2) {
                    state = 2;
                    break;
                }
            }
        }

        if(state == 1){
            //running notify
            masterListener.onProgress(getProgress(), status);
        }else if(state == 2) {
            masterListener.onFinish(getProgress(),status);
        }

    }

    public static void unRegisterMasterListener() {
        masterListener = null;
    }

    /**
     * Averages the first progress factor over every non-auto module that is running or finished.
     * Example: running at 40 and finished at 100 gives (40 + 100) / 2 = 70. Returns 0 when no
     * module is in either state.
     */
    private synchronized static int getProgress() {
        int total = 0;

        List<Integer> mods = getModList(1);
        mods.addAll(getModList(2));

        if (mods != null && mods.size() > 0) {
            for (Integer mod : mods) {
                TaskStatusManager.TaskStatus status = getState(mod);
                if (status != null) {
                    if (status.progressFactor != null
                            && status.progressFactor.length > 1) {
                        total += status.progressFactor[0];
                    }
                }
            }
            // A status without a two-element progress factor adds nothing but still counts in the
            // divisor, which lowers the average.
            return getTotalProgress(total, mods);
        }
        return 0;
    }

    /**
     * Integer division rounds down; a sum above 100 per module is capped: 250 over 2 modules gives
     * 125, returned as 100. The caller guarantees mods is not empty.
     */
    private static int getTotalProgress(int total, List<Integer> mods) {
        int result = total / mods.size();
        if (result > 100){
            return 100;
        }
        return result;
    }

    /**
     * Builds the list in the fixed order 3, 2, 11, 4, 1, skipping modules whose holder is marked
     * auto; an unmapped module is not treated as auto, and its null status is added.
     */
    private static List<TaskStatusManager.TaskStatus> getStatueList() {
        List<TaskStatusManager.TaskStatus> result = new ArrayList<TaskStatusManager.TaskStatus>();

        if(!isAutoTask(3)) {
            result.add(getState(3));
        }
        if(!isAutoTask(2)) {
            result.add(getState(2));
        }
        if(!isAutoTask(11)) {
            result.add(getState(11));
        }
        if(!isAutoTask(4)) {
            result.add(getState(4));
        }
        if(!isAutoTask(1)) {
            result.add(getState(1));
        }
        return result;
    }

    private static boolean isAutoTask(int taskModInt) {
        TaskHolder holder = getHolder(taskModInt);
        if (holder == null) {
            return  false;
        }
        return holder.isAuto();
    }


    /**
     * Collects the moduleId of each status from getStatueList whose taskStatus equals type;
     * getProgress calls it with 1 and then 2.
     */
    private static List<Integer> getModList(int type) {
        List<Integer> result = new ArrayList<Integer>();
        List<TaskStatusManager.TaskStatus> statuses = getStatueList();
        for (TaskStatusManager.TaskStatus status : statuses) {
            if (status.taskStatus == type) {
                result.add(status.moduleId);
            }
        }
        return result;
    }

    public static boolean isRestoreState() {
        return isRestoreState;
    }

    /**
     * One-way switch: once signed, isRestoreState stays true for the rest of the process.
     */
    public static void signRestoreState() {
        isRestoreState = true;
    }

    /**
     * Result codes 0, 110 and 100 all count as success for clearTaskIfSuccess; any other code
     * leaves the task in place.
     */
    private static boolean isTaskOk(int taskReturnCode) {
        return taskReturnCode == 0
                || taskReturnCode == 110
                || taskReturnCode == 100;
    }

}
