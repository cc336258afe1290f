/*
 * Runs one backup, restore or sync task for a module and tracks its state so a progress listener,
 * the task store and analytics events all see the same picture. A start method resets the shared
 * TaskStatus and takes options from the varargs, then hands off to the subclass, which returns the
 * LCPSyncAPI doing the work. That work reports back through one of two listeners, which update
 * taskStatus, forward events to the registered activity listener, and on finish release the wake
 * lock taken at start. ParentProgressListener also saves a TaskInfo record at start and finish.
 */
package com.lenovo.leos.cloud.sync.common.task;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager.TaskStatus;
import com.lenovo.leos.cloud.sync.common.EventProperty;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfo;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfoDao;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

public abstract class ParentTaskHolderAbs implements TaskHolder{

    protected static final String TAG = "TaskHolder";

    protected Context context;
    protected ProgressListener activityListener;
    protected LCPSyncAPI syncAPI;
    /**
     * Runs in the field initializer, so getTaskModule and getTaskModuleId are already called
     * during construction. Status 0 is idle, 1 running and 2 finished.
     */
    protected TaskStatus taskStatus = initTaskStatus();

    private boolean isAuto;
    private boolean isRetry;
    private String sourcePage;
    private String sessionId;
    protected TaskInfoDao taskInfoDao;

    /**
     * Highest main progress value already forwarded to activityListener; used to drop backward
     * updates and to stand in for -1.
     */
    protected int oldProgress = 0;

    /**
     * The context argument only builds the DAO; the context field stays null until a start method
     * sets it.
     */
    public ParentTaskHolderAbs(Context context){
        taskInfoDao = new TaskInfoDao(context);
    }

    public void startBackupTask(final Context context,
                                final ProgressListener pl, final Object... objs) {
        // A new TaskStatus object replaces the old one, so anyone still holding the previous
        // object does not see this run.
        taskStatus = initTaskStatus();
        sessionId = String.valueOf(System.currentTimeMillis());
        this.context = context;
        this.activityListener = pl;
        oldProgress = 0;

        taskStatus.taskStatus = 1;
        taskStatus.taskType = 1;
        taskStatus.module = getTaskModule();
        taskStatus.moduleId = getTaskModuleId();

        // Both calls write into the first EventProperty in objs before the subclass hook runs, so
        // the subclass sees this run's sessionId and isAuto. setAuto must therefore be called
        // before starting.
        catSessionId(objs);
        catAutoTask(objs);
        syncAPI = onStartBackupTask(context,objs);

        // These run after the subclass hook, so the hook cannot rely on sourcePage, sourceTab or
        // isRetry from this call.
        resolveSource(objs);
        resolveTab(objs);
        isRetry = isRetry(objs);

        // Released in onFinish of either listener.
        WakeLockUtil.acquireWakeLock(context);
    }

    protected abstract LCPSyncAPI onStartBackupTask(Context context, Object... objs);

    /**
     * Same sequence as startBackupTask but with taskType 2, which the events report as
     * "Start_recover" and "End_recover".
     */
    public void startRestoreTask(final Context context,
                                 final ProgressListener pl, final Object... objs) {
        taskStatus = initTaskStatus();
        sessionId = String.valueOf(System.currentTimeMillis());
        this.context = context;
        this.activityListener = pl;
        oldProgress = 0;

        taskStatus.taskStatus = 1;
        taskStatus.taskType = 2;
        taskStatus.module = getTaskModule();
        taskStatus.moduleId = getTaskModuleId();

        catSessionId(objs);
        catAutoTask(objs);
        syncAPI = onStartRestoreTask(context,objs);

        resolveSource(objs);
        resolveTab(objs);
        isRetry = isRetry(objs);

        WakeLockUtil.acquireWakeLock(context);
    }

    protected abstract LCPSyncAPI onStartRestoreTask(Context context, Object... objs);

    /**
     * sourcePage keeps whatever an earlier start set when the current objs carry no EventProperty.
     */
    private String getSource(){
        String source = sourcePage;
        if(source == null){
            source = null;
            // replacement module (id 14) falls back to its own source page
            if(getTaskModuleId() == 14) {
                source = "Replacement";
            }
        }
        return source;
    }
    private String sourceTab = null;


    /**
     * The first EventProperty in objs wins; with none, sourcePage is left unchanged.
     */
    private void resolveSource(Object[] objs) {
        if (objs == null || objs.length <= 0) {
            return;
        }
        for(Object obj : objs){
            if(obj instanceof EventProperty){
                sourcePage = ((EventProperty)obj).source;
                break;
            }
        }
    }

    /**
     * Defaults to false when objs has no EventProperty.
     */
    private boolean isRetry(Object[] objs) {
        if (objs != null && objs.length > 0) {
            for(Object obj : objs){
                if(obj instanceof EventProperty){
                    return ((EventProperty)obj).isRetry;
                }
            }
        }
        return false;
    }

    private void resolveTab(Object[] objs) {
        if (objs == null || objs.length <= 0) {
            sourceTab = null;
        } else {
            // There is no break, so when several EventProperty objects are passed, the last one's
            // tab is used. A non-empty objs with no EventProperty leaves sourceTab as it was.
            for(Object obj : objs){
                if(obj instanceof EventProperty){
                    sourceTab = String.valueOf(((EventProperty)obj).tab);
                }
            }
            LogHelper.d("","-test-REPORT-objs.length:"+ objs.length +",sourceTab="+sourceTab);
        }
    }

    /**
     * Maps the module name to the type label sent with trace and performance events. For example,
     * "contactSync" gives "Addressbook", and an unlisted module keeps "unkown".
     */
    private String resolveType(){
        String type = "unkown";
        switch (getTaskModule()){
            case "photo":
                type = "PhotoAlbum";
                break;
            case "contact":
            case "contactSync":
            case "contactCover":
                type = "Addressbook";
                break;
            case "calllog":
                type = "calllogs";
                break;
            case "sms":
                type = "Message";
                break;
            case "sdcard":
                type = "SDcard";
                break;
            case "app":
                type = "App";
                break;
            case "replacement":
                type = "Replacement";
                break;
        }
        return type;
    }

    /**
     * Unlike backup and restore, this keeps the existing TaskStatus object and only overwrites its
     * fields. isRetry is not read from objs here.
     */
    public void startSyncTask(Context context, ProgressListener pl, Object... objs) {
        this.context = context;
        sessionId = String.valueOf(System.currentTimeMillis());
        this.activityListener = pl;
        oldProgress = 0;

        taskStatus.taskStatus = 1;
        taskStatus.taskType = 3;
        taskStatus.module = getTaskModule();
        taskStatus.moduleId = getTaskModuleId();

        catSessionId(objs);
        catAutoTask(objs);
        syncAPI = onStartSyncTask(context,objs);

        resolveSource(objs);
        resolveTab(objs);

        WakeLockUtil.acquireWakeLock(context);
    }
    protected abstract LCPSyncAPI onStartSyncTask(Context context, Object... objs);

    /**
     * Returns the holder to the idle state (status 0) with progress factor {0, 100}.
     */
    @Override
    public void clearTask() {
        taskStatus = initTaskStatus();
        oldProgress = 0;
    }

    @Override
    public void cancelTask() {
        //defualt no....
    }

    @Override
    public void forceContinue() {
        //default no...
    }

    /**
     * Writing oldProgress here also resets it when the field initializer runs.
     */
    private TaskStatus initTaskStatus() {
        oldProgress = 0;
        TaskStatus taskStatus = new TaskStatus();
        taskStatus.taskStatus = 0;
        taskStatus.module = getTaskModule();
        taskStatus.moduleId = getTaskModuleId();
        taskStatus.progressFactor = new int[] { 0, 100 };
        return taskStatus;
    }

    @Override
    public void registerListener(ProgressListener pl) {
        oldProgress = 0;
        this.activityListener = pl;
    }

    /**
     * Resetting oldProgress lets the next registered listener receive the very next progress
     * value, even a low one.
     */
    @Override
    public void unRegisterListener() {
        oldProgress = 0;
        if(activityListener != null)
            activityListener = null;
    }

    @Override
    public TaskStatus getCurrentStatus() {
        return taskStatus;
    }

    protected abstract String getTaskModule();

   public abstract int getTaskModuleId();

    /**
     * The simpler listener a subclass can pass to its LCPSyncAPI. It forwards events but saves no
     * TaskInfo and sends no performance events.
     */
    protected ProgressListener progressListener = new ProgressListener() {

        @Override
        public void onSubProgress(long progress, long progressMax, Bundle subBundle) {
            if(activityListener != null)
                activityListener.onSubProgress(progress, progressMax, subBundle);
        }

        @Override
        public void onProgress(long progress, long progressMax, Bundle bundle) {
            // Progress values are cast to int, so totals above Integer.MAX_VALUE would wrap.
            onProgressAction(0, new int[] {(int) progress, (int) progressMax }, bundle);
        }

        // The bundle must be non-null because keys are written into it. Status becomes 2 only in
        // otherFinishAction, after trackFinishAction has run.
        @Override
        public void onFinish(Bundle bundle) {
            LogUtil.d("########","onFinish....,taskType:" + taskStatus.taskType + ",moduleId:" + taskStatus.moduleId);
            bundle.putInt("taskTypeKey",taskStatus.taskType);
            bundle.putInt("taskModIntKey",taskStatus.moduleId);
            taskStatus.bundle = bundle;
            if(activityListener != null) {
                activityListener.onFinish(bundle);
            }
            trackFinishAction(bundle);
            otherFinishAction(bundle);
            LogHelper.d(TAG, " ProgressListener onFinish -- " + taskStatus.toString());

            WakeLockUtil.releaseWakeLock();

        }

        @Override
        public void onStart(Bundle bundle) {
            if(activityListener != null)
                activityListener.onStart(bundle);
            LogHelper.d(TAG, " ProgressListener onStart -- " + taskStatus.toString());
        }

    };

    protected void trackFinishAction(Bundle bundle) {
        //no...
    }

    protected void otherFinishAction(Bundle bundle) {
        taskStatus.taskStatus = 2;
    }

    /**
     * Updates the shared status every time, but tells the activity listener only when progress
     * rises or is -1. Example: with oldProgress 40, an update of 30 stores {30, max} but is not
     * forwarded. An update of -1 stores {40, max} and is forwarded as 40.
     */
    protected void onProgressAction(int bundleStatus, int[] progress, Bundle bundle) {
        taskStatus.bundleStatus = bundleStatus;
        taskStatus.progressFactor = getProgressFactor(progress);
        taskStatus.bundle = bundle;
        if (activityListener != null && (oldProgress < progress[0] || progress[0] == -1)) {
            int p = progress[0] == -1 ? oldProgress : progress[0];
            activityListener.onProgress(p, progress[1], bundle);
            oldProgress = p;
        }
        // This sets status 1 even after a finish, so callers that must not reopen a finished task
        // check for status 2 first, as ParentProgressListener does.
        taskStatus.taskStatus = 1;
    }

    /**
     * Copies the array so that replacing -1 with oldProgress does not change the caller's array.
     */
    private int[] getProgressFactor(int[] progress) {
        int[] f = new int[progress.length];
        System.arraycopy(progress, 0, f, 0, progress.length);
        if (f[0] == -1) {
            f[0] = oldProgress;
        }
        return f;
    }

    @Override
    public void setAuto(boolean isAuto) {
        this.isAuto = isAuto;
    }

    @Override
    public boolean isAuto() {
        return this.isAuto;
    }

    /**
     * The full listener used by subclasses. Besides forwarding events, it saves TaskInfo, sends
     * start and end performance events, and stores taskStatus through TaskStatusManager.
     */
    public class ParentProgressListener implements ProgressListener {
        /**
         * Highest "countOfAdd" seen by this listener instance; it keeps the stored count from ever
         * going down.
         */
        private int successCount = 0;
        @Override
        public void onStart(Bundle bundle) {
            // Tags the bundle with task type and module id so receivers can tell which task it
            // belongs to.
            bundle.putInt("taskTypeKey",taskStatus.taskType);
            bundle.putInt("taskModIntKey",taskStatus.moduleId);
            V5TraceEx.INSTANCE.traceDebug("ParentTaskHolderAbs","onStart|"+sessionId+"|"+resolveType()+"|"+taskStatus.taskType);
            reportAccount();
            // taskStatus.taskStatus is 1 here, so this saves a start record with startTime. Its
            // totalCount fills the start event, or -1 when no record is available.
            TaskInfo taskInfo = saveTaskInfo(bundle);
            LogHelper.d("","-test-REPORT-TaskModule:"+getTaskModule()+resolveType()+",sourcePage="+getSource()+",sourceTab="+sourceTab);
            // The auto flag is sent inverted, as "0" for an automatic task and "1" for a manual
            // one. The retry flag is "1" for a retry.
            V5TraceEx.INSTANCE.performanceEvent(getSource(), taskStatus.taskType == 1 ? "Start_Back" : (taskStatus.taskType == 2 ? "Start_recover" : "Start_Sync"), null, resolveType(), isAuto() ? "0" : "1", null, String.valueOf(taskInfo == null ? -1 : taskInfo.totalCount), null, null, "0",sessionId,sourceTab,isRetry?"1":"0");
            if(activityListener != null) {
                activityListener.onStart(bundle);
            }
            LogHelper.d(TAG, " ParentProgressListener onStart -- " + taskStatus.toString());
            //更新任务状态
            TaskStatusManager.setTaskStatus(context, taskStatus);
        }
        /**
         * Only contact modules log the device's accounts, and the query runs on a LeRunnable
         * rather than on the calling thread.
         */
        private void reportAccount() {
            String module = getTaskModule();
            if("contact".equals(module) || "contactSync".equals(module) || "contactCover".equals(module)) {
                new LeRunnable(new Runnable() {
                    @Override
                    public void run() {
                        String phoneInfo = String.format("%s:%s:%s",Build.MANUFACTURER,Build.MODEL,Build.VERSION.RELEASE);
                        V5TraceEx.INSTANCE.traceDebug("Account", BizFactory.newRawContactDao().queryAllAccount().toString() + phoneInfo);
                    }
                },"reportAccount").start(1);
            }
        }

        @Override
        public void onFinish(Bundle bundle) {
            bundle.putInt("taskTypeKey",taskStatus.taskType);
            bundle.putInt("taskModIntKey",taskStatus.moduleId);
            taskStatus.bundle = bundle;
            // Set before saveTaskInfo so that it stores a finish record with finishTime.
            taskStatus.taskStatus = 2;
            V5TraceEx.INSTANCE.traceDebug("ParentTaskHolderAbs","onFinish|"+sessionId+"|"+resolveType()+"|"+taskStatus.taskType);
            trackFinishAction(bundle);
            otherFinishAction(bundle);
            TaskInfo taskInfo = saveTaskInfo(bundle);
            if(taskInfo == null){
                taskInfo = new TaskInfo();
                taskInfo.totalCount = -1;
            }
            // Success is sent as "1" when resultCode is 0. Duration is finishTime minus the
            // startTime of the loaded record. Flow is realFlow when positive, otherwise the gzip
            // flow.
            V5TraceEx.INSTANCE.performanceEvent(getSource(), taskStatus.taskType == 1 ? "End_Back" : (taskStatus.taskType == 2 ? "End_recover" : "End_Sync"), null, resolveType(), isAuto() ? "0" : "1", taskInfo.resultCode == 0 ? "1" : "0", String.valueOf(taskInfo.successCount), String.valueOf(taskInfo.resultCode), String.valueOf(taskInfo.finishTime - taskInfo.startTime), String.valueOf(taskInfo.realFlow > 0 ? taskInfo.realFlow : taskInfo.flow),sessionId,sourceTab,isRetry?"1":"0");
            if(activityListener != null){
                activityListener.onFinish(bundle);
            }
            LogHelper.d(TAG, " ParentProgressListener onFinish -- " + taskStatus.toString());
            //更新任务状态
            TaskStatusManager.setTaskStatus(context, taskStatus);
            WakeLockUtil.releaseWakeLock();

        }

        @Override
        public void onProgress(long progress, long progressMax, Bundle bundle) {
            // getInt returns 0 for a missing key, which never passes the check below.
            int tempSuccessCount = bundle.getInt("countOfAdd");
            if(tempSuccessCount > successCount){
                successCount = tempSuccessCount;
                taskInfoDao.updateCount(taskStatus.moduleId,tempSuccessCount);
            }
            // The count is saved even after finish, but progress is ignored so a late update
            // cannot set status back to 1.
            if(taskStatus.taskStatus == 2){
                return;
            }
            bundle.putInt("taskTypeKey",taskStatus.taskType);
            bundle.putInt("taskModIntKey",taskStatus.moduleId);
            onProgressAction(0, new int[]{(int)progress,(int)progressMax}, bundle);
        }

        @Override
        public void onSubProgress(long progress, long progressMax, Bundle subBundle) {
            if(taskStatus.taskStatus == 2){
                return;
            }
            subBundle.putInt("taskTypeKey",taskStatus.taskType);
            subBundle.putInt("taskModIntKey",taskStatus.moduleId);
            taskStatus.subProgressFactor = new int[]{(int)progress, (int)progressMax};
            taskStatus.subBundle = subBundle;
            if(activityListener != null){
                activityListener.onSubProgress(progress, progressMax, subBundle);
            }
        }
    }

    /**
     * Reads the stored record for this module, or starts from a fresh one with totalCount -1 if
     * the query fails or finds none. It then overwrites the record with the bundle's values and
     * saves it only when status is 1 or 2. A null bundle gives an unsaved fresh record.
     */
    protected TaskInfo saveTaskInfo(Bundle bundle){
        if(bundle == null){
            TaskInfo taskInfo = new TaskInfo();
            taskInfo.totalCount = -1;
            return taskInfo;
        }
        TaskInfo taskInfo = null;
        try {
            // An exception here is logged and treated like a missing record.
            taskInfo = taskInfoDao.queryByModule(taskStatus.moduleId);
        }catch (Exception e) {
            LogUtil.w(e);
        }
        if(taskInfo == null){
            taskInfo = new TaskInfo();
            taskInfo.totalCount = -1;
        }
        try {
            taskInfo.isAuto = isAuto() ? 1L : 0L;
            taskInfo.status = taskStatus.taskStatus;
            taskInfo.taskModule = taskStatus.moduleId;
            taskInfo.taskType = taskStatus.taskType;
            taskInfo.resultCode = bundle.getInt("result");
            taskInfo.flow = bundle.getLong("gzip_flow");
            taskInfo.realFlow = bundle.getLong("real_flow");
            taskInfo.successCount = bundle.getInt("countOfAdd");
            taskInfo.totalCount = bundle.getInt("countOfTotal");
            if(taskInfo.status == 1){
                taskInfo.startTime = System.currentTimeMillis();
                //begin
                taskInfoDao.save(taskInfo);
            }else if(taskInfo.status == 2){
                taskInfo.finishTime = System.currentTimeMillis();
                taskInfoDao.save(taskInfo);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return taskInfo;
    }

    /**
     * Does nothing unless some ProblemResolver in objs gives a non-empty track type.
     */
    protected void trackException(Object[] objs) {
       String trackType = getTrackType(objs);
       if(!TextUtils.isEmpty(trackType)){
           LcpConfigHub.init().getTrackService().trackTaskEvent(trackType, 15, 0, 0);
       }
    }

    /**
     * When several ProblemResolver objects are present, the last one is used. A non-null result is
     * cast to String.
     */
    private String getTrackType(Object[] objs) {
        ProblemResolver problemResolver = null;
        if(objs != null){
            for(Object obj : objs){
                if(obj instanceof ProblemResolver){
                    problemResolver = (ProblemResolver)obj;
                }
            }
        }
        if(problemResolver != null){
            Object obj = problemResolver.resolve("PROBLEM_RESOVLER_TRACK_TYPE", null);
            if(obj != null){
                return (String)obj;
            }
        }
        return null;
    }

    /**
     * Broadcasts the given action to this app's own package.
     */
    protected void notifyBackupFinish(String action) {
        // Uses the context field, so a start method must already have run.
        Intent broadcast = new Intent(action);
        broadcast.setPackage(context.getPackageName());
        context.sendBroadcast(broadcast);
    }

    private void catSessionId(Object[] objs) {
        if (objs == null || objs.length <= 0) {
            return ;
        }
        for(Object obj : objs){
            if(obj instanceof EventProperty){
                ((EventProperty)obj).sessionId = sessionId;
                break;
            }
        }
    }

    private void catAutoTask(Object[] objs) {
        if (objs == null || objs.length <= 0) {
            return ;
        }
        for(Object obj : objs){
            if(obj instanceof EventProperty){
                ((EventProperty)obj).isAuto = isAuto;
                break;
            }
        }
    }

}
