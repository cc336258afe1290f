/*
 * Restores reminders from a package file after emptying the local reminder table. startTask checks
 * the file, calls deleteAll and initSyncMetadata, then streams the file with PackageFileReader.
 * Each entry is parsed into a ReminderRestoreResponse, and its reminders are inserted one by one,
 * each with a sync metadata row built from the new id and the stored sid. A failing insert sets
 * the field result rather than stopping the restore.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.CalendarBackupComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport.protocal.ReminderRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.LeReminder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.SyncMetadata;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public class ReminderSDcardRetoreTask extends AbsCalendarSDCardTask {
    
    private PackageFileReader reader ;
    
    private int reminderCount = 0 ;
    
    private int result;
    
    private long fileNameTime ;
    private int localTotalNumber = 0 ;
    private Map<Long,SyncMetadata> sid2Sync = null ;
    
    private CalendarBackupComposer.CalendarSupportListenr listenr ;
    private Context mContext ;

    public ReminderSDcardRetoreTask(String fileNameFullPath,
                                   CalendarBackupComposer.CalendarSupportListenr listenr) {

        this.fileFullPath= fileNameFullPath;
        reader = new PackageFileReader(fileNameFullPath) ;
        mContext = ContextUtil.getContext() ;
        this.listenr = listenr ;
    }



    @Override
    public void startTask() throws IOException,UserCancelException {
        
        start = System.currentTimeMillis() ;
        try{
            beforeTask();

            // A missing file ends the task with result 8 before the table is cleared, so the
            // local reminders stay.
            if (!new File(fileFullPath).exists()){
                result = 8;
                return ;
            }
            // The table is emptied before any entry is read, so restored rows do not merge with
            // local ones. A failure after this point leaves only the rows inserted so far.
            reminderDao.deleteAll() ;//清除所有日历
            initSyncMetadata();

            LogUtil.d("AbsCalendarSDCardTask","beforeTask");
            LogUtil.d("AbsCalendarSDCardTask","traverseExistSync");

            //流模式读取文件
            doRestoreReminder();
            LogUtil.d("AbsCalendarSDCardTask","doRestoreReminder");

        }finally {
            cost = System.currentTimeMillis() - start ;
        }
    }
    
    
    
    /**
     * Runs once per entry in the file. An entry whose local number is 0 is skipped without
     * touching the table; otherwise every reminder in it is saved.
     */
    private void doRestoreReminder(String jsonStr) throws FileNotFoundException, UserCancelException {

        ReminderRestoreResponse reminderRestoreResponse = new ReminderRestoreResponse(jsonStr);

        localTotalNumber = reminderRestoreResponse.getLocalNumber() ;
        if (localTotalNumber == 0){
            return ;
        }

        save(reminderRestoreResponse) ;
    }
    
    
    
    /**
     * The success counter is local, so with several entries progress restarts from 1 for each. A
     * failed insert sets result 2 and moves on to the next reminder. Only UserCancelException sets
     * result 1 and is rethrown out of the loop.
     */
    private void save(ReminderRestoreResponse reminderRestoreResponse) throws UserCancelException {


        int restoreSucceedCount = 0 ;
        for (LeReminder remote : reminderRestoreResponse.getAllLeReminder()){
            try {
                if (isCancelled()) {
                    throw new UserCancelException();//抛出用户取消异常
                }

                // The id generated by the insert, not one from the file, is paired with the
                // reminder's sid in the sync metadata.
                long insertReminderId = reminderDao.insertLeReminder(remote);
                insertSyncMetadata(insertReminderId,remote.getSid());

                restoreSucceedCount ++ ;
                if (listenr != null){
                    listenr.progress(restoreSucceedCount,localTotalNumber);
                }

            }catch (UserCancelException uce){
                result = 1;
                throw uce ;
            }catch (Exception e){
                e.printStackTrace();
                result = 2;
            }
        }
    }
    
    
    /**
     * Hands each JSON entry string from the reader to the one-argument doRestoreReminder as it is
     * read.
     */
    private void doRestoreReminder() throws IOException, UserCancelException {
        
        //1.获取流
        reader.read(new PackageFileReader.ReaderCallback() {

            @Override
            public void onReadEntry(String jsonEntryStr) throws IOException, UserCancelException {
                doRestoreReminder(jsonEntryStr) ;
            }
        });
    }

    private boolean isCancelled(){
        return false ;
    }



    /**
     * Passes the path to SDCardBackupUtil.detectTmpFile when one is set, and null otherwise.
     */
    @Override
    protected void beforeTask() throws IOException {
        if (!TextUtils.isEmpty(fileFullPath)) {
            SDCardBackupUtil.detectTmpFile(fileFullPath) ;
        }else {
            SDCardBackupUtil.detectTmpFile(null) ;
        }
    }

}
