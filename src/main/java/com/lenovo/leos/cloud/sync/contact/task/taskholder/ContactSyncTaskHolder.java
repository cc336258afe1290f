/*
 * Manages one shared holder that starts contact backup, restore and sync tasks through
 * NetContactManagerImpl and passes each of them the same progress listener. Every start is counted
 * as a background task. The listener's onFinish reverses that count, and a start that throws
 * reports a result of 15 through that same listener. Progress updates are stored in taskStatus and
 * passed on to the activity listener only when progress moves forward or new names arrive. When a
 * task finishes, recordOperateLog builds a TaskInfo and saves a user log with a localized status
 * text.
 */
package com.lenovo.leos.cloud.sync.contact.task.taskholder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork;
import com.lenovo.leos.cloud.sync.common.task.ParentTaskHolderAbs;
import com.lenovo.leos.cloud.sync.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.common.task.builder.ContactSyncTaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.contact.manager.impl.NetContactManagerImpl;

import java.util.ArrayList;

public class ContactSyncTaskHolder extends SimpleTaskHolder {
    
    /**
     * The one shared instance. getInstance replaces it when it is null or when isOutOfDate reports
     * true, so callers should fetch it again rather than keep a reference.
     */
    private static ContactSyncTaskHolder mHolder;
    
    /**
     * This listener is handed to every start call. Its onFinish resets both prepare-operate
     * statistics to "0" and signals change code 3, but only while the UI is running. It then
     * lowers the background task count before the parent listener handles the bundle.
     */
    ProgressListener holderProgressListener = new ParentTaskHolderAbs.ParentProgressListener() {
        @Override
        public void onFinish(Bundle bundle) {
            if(LeSyncAppInitWork.getInstance(ApplicationUtil.getAppContext()).isUiRuning()) {
                StatisticsInfoDataSource.getInstance(ApplicationUtil.getAppContext()).getStatisticsData().put("PREPARE_OPERATE_BACKUP", "0");
                StatisticsInfoDataSource.getInstance(ApplicationUtil.getAppContext()).getStatisticsData().put("PREPARE_OPERATE_RESTORE", "0");
                StatisticsInfoDataSource.getInstance(ApplicationUtil.getAppContext()).notifyDataChange(3);
            }
            // This pairs with the increaseBackgroundTask in each start method or in
            // showTaskException, so every start, whether it succeeds or fails, is counted once and
            // removed here.
            ApplicationUtil.decreaseBackgroundTask(ContactSyncTaskHolder.this.context);
            super.onFinish(bundle);
        }
    };
    
    private ContactSyncTaskHolder(Context context) {
        super(context);
    }

    /**
     * The context is used only when a new holder is built. Later calls keep the earlier holder's
     * context until that holder goes out of date.
     */
    public static ContactSyncTaskHolder getInstance(Context context) {
        if (mHolder == null || mHolder.isOutOfDate()) {
            mHolder = new ContactSyncTaskHolder(context);
        }
        return mHolder;
    }
    
    /**
     * Reports a start that threw as a finished task with result 15, so the UI and statistics reset
     * just as they do after a normal finish. The increment before onFinish balances the decrement
     * inside it, which leaves the count unchanged. trackException then receives the original start
     * arguments.
     */
    private void showTaskException(Object[] args){
        if(holderProgressListener != null){
            Bundle bundle = new Bundle();
            int errType = 15;
            bundle.putInt("result", errType);
            ApplicationUtil.increaseBackgroundTask();
            holderProgressListener.onFinish(bundle);
        }
        trackException(args);
    }

    @Override
    protected LCPSyncAPI onStartBackupTask(Context context, Object... args) {
        try{
            // If startBackup throws, syncAPI is not reassigned, and its earlier value is the one
            // returned.
            syncAPI = NetContactManagerImpl.getInstance().startBackup(context, holderProgressListener, args);
            // Counted here when the start call returns without throwing; showTaskException counts a failed start.
            ApplicationUtil.increaseBackgroundTask();
        } catch (UnSupportedTaskTypeException | DuplicateTaskException e) {
           showTaskException(args);
        }
        return syncAPI;
    }
    @Override
    protected LCPSyncAPI onStartRestoreTask(Context context, Object... args) {
        try{
            // Uses the same start, count and failure pattern as the backup path.
            syncAPI = NetContactManagerImpl.getInstance().startRestore(context, holderProgressListener, args);
            ApplicationUtil.increaseBackgroundTask();
        } catch (UnSupportedTaskTypeException | DuplicateTaskException e) {
            showTaskException(args);
        }
        return syncAPI;
    }
    @Override
    protected LCPSyncAPI onStartSyncTask(Context context, Object[] args) {
        try{
            // Uses the same start, count and failure pattern as the backup path.
            syncAPI = NetContactManagerImpl.getInstance().startSync(context, holderProgressListener, args);
            ApplicationUtil.increaseBackgroundTask();
        } catch (UnSupportedTaskTypeException | DuplicateTaskException e) {
            showTaskException(args);
        }
        return syncAPI;
    }
    @Override
    protected void onProgressAction(int bundleStatus, int[] progressFactor,
            Bundle bundle) {
        // The latest status is stored on every call, whether or not the activity listener is
        // notified.
        taskStatus.bundleStatus = bundleStatus;
        taskStatus.progressFactor = progressFactor;
        taskStatus.bundle = bundle;
        // progressFactor must have at least two elements: index 0 is the current progress and
        // index 1 the total. A repeated value is dropped unless names arrive. For example,
        // progress 5 followed by 5 again notifies only once, unless the second bundle carries
        // CONTACT_NAME_LIST.
        if(activityListener != null && (oldProgress < progressFactor[0] || hasNewData(bundle))){
            activityListener.onProgress(progressFactor[0], progressFactor[1], bundle);
            oldProgress = progressFactor[0];
        }
        // 1 = running
        taskStatus.taskStatus = 1;
    }
    
    /**
     * Only a null list is rejected, so an empty CONTACT_NAME_LIST still counts as new data.
     */
    private boolean hasNewData(Bundle bundle){
        if(bundle == null){
            return false;
        }
        ArrayList<CharSequence> nameList = bundle
                .getCharSequenceArrayList("CONTACT_NAME_LIST");
        if (nameList != null) {
            return true;
        }
        return false;
    }
    

    @Override
    public void cancelTask() {
        // Cancelling has an effect only while the task is running (status 1). In any other state
        // the method returns without calling super.
        if (taskStatus.taskStatus != 1) {
            return;
        }
        super.cancelTask();
        // syncAPI is null when no start call has ever returned an API.
        if(syncAPI != null){
            syncAPI.cancel(TaskID.SyncTaskID.CONTACT);
        }
    }
    
    @Override
    protected void reloadModuleData() {
        StatisticsInfoDataSource.getInstance(context).reloadContactData();
    }
    
    @Override
    protected TaskInfo recordOperateLog(Bundle bundle) {
        // A user log is saved only when the message builder returns one, but the TaskInfo is
        // returned in either case.
        TaskInfo info = TaskInfoBuilder.build(bundle, taskStatus.moduleId, taskStatus.taskType);
        UserLog userLog = new ContactSyncTaskMessageBuilder(taskStatus.taskType).buildUserLog(
                info, bundle);
        if (userLog != null) {
            // The description is set before the save so that the stored log includes it.
            setStatusDescription(info, userLog);
            OperateLogTools.save(context, userLog);
        }
        return info;
    }

    // task type 1 = backup, 2 = restore, otherwise sync; result 0 = success
    private void setStatusDescription(TaskInfo info, UserLog userLog) {
        // Chooses one of six strings. For example, a restore (type 2) whose start threw ends with
        // result 15 and gets the restore-failed text.
        if (taskStatus.taskType == 1) {
            if (info.result == 0) {
                userLog.setStatusDescription(context
                        .getString(R.string.contact_backup_success));
            } else {
                userLog.setStatusDescription(context
                        .getString(R.string.contact_backup_failed));
            }
        } else if (taskStatus.taskType == 2) {
            if (info.result == 0) {
                userLog.setStatusDescription(context
                        .getString(R.string.contact_restore_success));
            } else {
                userLog.setStatusDescription(context
                        .getString(R.string.contact_restore_failed));
            }
        } else {
            if (info.result == 0) {
                userLog.setStatusDescription(context
                        .getString(R.string.sync_contact_success));
            } else {
                userLog.setStatusDescription(context
                        .getString(R.string.sync_contact_failed));
            }
        }
    }
    
    @Override
    protected String getTaskModule() {
        return "contactSync";
    }
    @Override
    public int getTaskModuleId() {
        return 11;
    }
}
