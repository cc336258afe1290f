/*
 * Builds storage-card backup and restore tasks for the base dispatcher and counts the local items
 * of a data type. dispatchTask picks a lookup by the kind of TaskID and returns a new LocalTask,
 * or null for constants without a branch, which the base class reports as
 * UnSupportedTaskTypeException. Sync ids throw IllegalStateException instead, which passes out of
 * dispatch unchecked. getCount queries the DAO or loader that matches the id's value.
 */
package com.lenovo.leos.cloud.lcp.sync.dispatcher;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.app.loader.AppInfoLoader;
import com.lenovo.leos.cloud.lcp.sync.modules.app.sdcard.task.AppSDcardBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.app.sdcard.task.AppSDcardRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.impl.CalllogDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.sdcard.task.CalllogSDcardBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.sdcard.task.CalllogSDcardRetoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.LocalTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.RawContactDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.task.ContactSDCardBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.task.ContactSDCardRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.task.MmsSDcardBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.task.MmsSDcardRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.sdcard.task.SmsSDcardBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.sdcard.task.SmsSDcardRestoreTask;

public class LocalDispatcher extends TaskDispatcher{

    public LocalDispatcher(Context context) {
        super(context);
    }

    @Override
    protected Task dispatchTask(Context context, TaskID taskID){
        LocalTask cloudTask = null;
        // The three kind checks are independent, and the context parameter is unused in favour of
        // mContext.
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
     * Handles CONTACT, CALLLOG, APP, MMS and SMS with equals. SETTING, SMS_GROUP and SMS_ITEM fall
     * through to null.
     */
    private LocalTask dispatchBackup(TaskID taskID) {
        LocalTask cloudTask = null;
        if(TaskID.BackupTaskID.CONTACT.equals(taskID)){
            cloudTask = new ContactSDCardBackupTask(mContext);
        }else if(TaskID.BackupTaskID.CALLLOG.equals(taskID)){
            cloudTask = new CalllogSDcardBackupTask(mContext);
        }else if(TaskID.BackupTaskID.APP.equals(taskID)){
            cloudTask = new AppSDcardBackupTask(mContext);
        }else if(TaskID.BackupTaskID.MMS.equals(taskID)){
            cloudTask = new MmsSDcardBackupTask(mContext);
        }else if(TaskID.BackupTaskID.SMS.equals(taskID)){
            cloudTask = new SmsSDcardBackupTask(mContext);
        }
        return cloudTask;
    }

    private LocalTask dispatchRestore(TaskID taskID) {
        LocalTask cloudTask = null;
        if(TaskID.RestoreTaskID.CONTACT.equals(taskID)){
            // Contact and call-log restore tasks take an extra string argument that the other
            // restore tasks here do not.
            cloudTask = new ContactSDCardRestoreTask(mContext, "");
        }else if(TaskID.RestoreTaskID.CALLLOG.equals(taskID)){
            cloudTask = new CalllogSDcardRetoreTask(mContext, "");
        }else if(TaskID.RestoreTaskID.APP.equals(taskID)){
            cloudTask = new AppSDcardRestoreTask(mContext);
        }else if(TaskID.RestoreTaskID.MMS.equals(taskID)){
            cloudTask = new MmsSDcardRestoreTask(mContext);
        }else if(TaskID.RestoreTaskID.SMS.equals(taskID)){
            cloudTask = new SmsSDcardRestoreTask(mContext);
        }
        return cloudTask;
    }

    private LocalTask dispatchSync(TaskID taskID) {
        // Thrown inside dispatch after the duplicate check but before registration, so a sync
        // request leaves no entry in the task map.
        throw new IllegalStateException("not implement, TaskId:"+taskID);
    }

    /**
     * Matches by getValue against BackupTaskID constants only. A restore id therefore counts the
     * same as the backup id with an equal value. For example, CONTACT's value asks
     * RawContactDaoImpl for the local contact number. Any value outside the five listed throws
     * UnSupportedTaskTypeException rather than returning 0.
     */
    @Override
    public int getCount(TaskID taskID) throws UnSupportedTaskTypeException{

        int count = 0;
        int vlaue = taskID.getValue();
        if(TaskID.BackupTaskID.CONTACT.getValue()==vlaue){//联系人
            RawContactDaoImpl dao = new RawContactDaoImpl(mContext);
            count = dao.queryLocalContactNumber();
        }else if(TaskID.BackupTaskID.CALLLOG.getValue()==vlaue){//通话记录
            CalllogDaoImpl dao = new CalllogDaoImpl();
            count = dao.queryLocalCalllogNumber(mContext);
        }else if(TaskID.BackupTaskID.APP.getValue()==vlaue){//应用
            // Loads the full list of local app infos and counts its entries.
            count = AppInfoLoader.localAppInfos(mContext).size();
        }else if(TaskID.BackupTaskID.MMS.getValue()==vlaue){//彩信
            MmsDaoImpl dao = new MmsDaoImpl();
            count = dao.doQueryLocalMmsNumber(mContext);
        }else if(TaskID.BackupTaskID.SMS.getValue()==vlaue){//短信
            SmsDaoV2Impl dao = new SmsDaoV2Impl(mContext);
            count = dao.getSmsSize(null, null);
        }else{
            throw new UnSupportedTaskTypeException();
        }
        return count;
    }
}
