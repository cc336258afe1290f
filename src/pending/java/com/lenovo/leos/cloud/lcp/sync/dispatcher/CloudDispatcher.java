/*
 * Builds cloud-side tasks for the base dispatcher by matching the TaskID against fixed constants
 * of its backup, restore and sync kinds. Each kind has its own lookup, which returns a new
 * CloudTask bound to mContext, or null when that constant has no branch. The base class turns that
 * null into UnSupportedTaskTypeException. Counting is not done here.
 */
package com.lenovo.leos.cloud.lcp.sync.dispatcher;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup.ContactBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore.ContactRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.ContactSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.backup.MmsBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.restore.MmsRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task.SettingBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task.SettingRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup.SelectedConversationBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup.SelectedSmsBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.restore.SelectedConversationRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.restore.SelectedSmsRestoreTask;

public class CloudDispatcher extends TaskDispatcher{

    public CloudDispatcher(Context context) {
        super(context);
    }

    @Override
    public int getCount(TaskID taskID) throws UnSupportedTaskTypeException{
        // Returns 0 for every id, including ids dispatchTask can't handle, and never throws the
        // declared exception.
        return 0;
    }

    @Override
    protected CloudTask dispatchTask(Context context, TaskID taskID){
        CloudTask cloudTask = null;
        if(taskID instanceof TaskID.BackupTaskID){
            cloudTask = dispatchBackup(taskID);
        }
        if(taskID instanceof TaskID.RestoreTaskID){
            cloudTask = dispatchRestore(taskID);
        }
        if(taskID instanceof TaskID.SyncTaskID){
            cloudTask = dispatchSync(taskID);
        }
        return cloudTask;
    }

    /**
     * Matches with equals against BackupTaskID constants. For example, CONTACT yields a new
     * ContactBackupTask, while APP, which has no branch here, yields null and so ends as
     * UnSupportedTaskTypeException.
     */
    private CloudTask dispatchBackup(TaskID taskID) {
        CloudTask cloudTask = null;
        if(TaskID.BackupTaskID.CONTACT.equals(taskID)){
            cloudTask = new ContactBackupTask(mContext);
        }else if(TaskID.BackupTaskID.CALLLOG.equals(taskID)){
            cloudTask = new CalllogBackupTask(mContext);
        }else if(TaskID.BackupTaskID.SMS.equals(taskID)){
            // SMS and SMS_GROUP both produce a SelectedConversationBackupTask, so the two ids
            // start the same kind of task. Only SMS_ITEM selects SelectedSmsBackupTask.
            cloudTask = new SelectedConversationBackupTask(mContext);
        }else if(TaskID.BackupTaskID.MMS.equals(taskID)){
            cloudTask = new MmsBackupTask(mContext);
        }else if(TaskID.BackupTaskID.SETTING.equals(taskID)){
            cloudTask = new SettingBackupTask(mContext);
        }else if(TaskID.BackupTaskID.SMS_GROUP.equals(taskID)) {
            cloudTask = new SelectedConversationBackupTask(mContext);
        }else if(TaskID.BackupTaskID.SMS_ITEM.equals(taskID)) {
            cloudTask = new SelectedSmsBackupTask(mContext);
        }
        return cloudTask;
    }

    /**
     * Mirrors the backup lookup. SMS and SMS_GROUP both give SelectedConversationRestoreTask,
     * SMS_ITEM gives SelectedSmsRestoreTask, and APP gives null.
     */
    private CloudTask dispatchRestore(TaskID taskID) {
        CloudTask cloudTask = null;
        if(TaskID.RestoreTaskID.CONTACT.equals(taskID)){
            cloudTask = new ContactRestoreTask(mContext);
        }else if(TaskID.RestoreTaskID.CALLLOG.equals(taskID)){
            cloudTask = new CalllogRestoreTask(mContext);
        }else if(TaskID.RestoreTaskID.SMS.equals(taskID)){
            cloudTask = new SelectedConversationRestoreTask(mContext);
        }else if(TaskID.RestoreTaskID.MMS.equals(taskID)){
            cloudTask = new MmsRestoreTask(mContext);
        }else if(TaskID.RestoreTaskID.SETTING.equals(taskID)){
            cloudTask = new SettingRestoreTask(mContext);
        }else if(TaskID.RestoreTaskID.SMS_GROUP.equals(taskID)) {
            cloudTask = new SelectedConversationRestoreTask(mContext);
        }else if(TaskID.RestoreTaskID.SMS_ITEM.equals(taskID)) {
            cloudTask = new SelectedSmsRestoreTask(mContext);
        }
        return cloudTask;
    }

    /**
     * CONTACT is the only sync id handled. Every other sync id yields null.
     */
    private CloudTask dispatchSync(TaskID taskID) {
        CloudTask cloudTask = null;
        if(TaskID.SyncTaskID.CONTACT.equals(taskID)){
            cloudTask = new ContactSyncTask(mContext);
        }
        return cloudTask;
    }
}
