/*
 * Backs up every message on the device into a package file on the SD card. startLeSyncTask runs
 * the steps in order: check for a leftover temporary file, count the messages, resolve the target
 * path, then traverse all messages by date. During the traversal, messages are gathered into an
 * SmsBackupRequest that PackageFileWriter writes out a page at a time. On result 0 the temporary
 * file becomes the real file; on any other result or a cancel it is deleted. The finish block and
 * cancel both lock on writer, and the converted flag keeps cancel from deleting a file that was
 * already converted.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.sdcard.task;

import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileWriter;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

public class SmsSDcardBackupTask extends SmsSDCardTask {

    private static final String TAG = "SmsSDcardBackupTask";
    
    /**
     * Step values read by notifyStepProgress: step 1 shows 0, counting spans 0 to 5, backing up
     * spans 5 to 100, and Integer.MAX_VALUE shows 100.
     */
    public static final int STEP_QUERY_TOTALCOUNT = 100;
    public static final int STEP_ONGOING_BACKUPING = 101;
    public static final String SMS_BACKUP_FILE_FULL_PATH = "SmsBackupFileFullPath";
    
    
    private String fileFullPath;
    private int smsCount = 0;
    private long startTime;
    
    /**
     * A page is written when index is a nonzero multiple of 100 or is the last one. The first page
     * holds indices 0 to 100, which is 101 messages, and each later full page holds 100.
     */
    private static final int PAGE_NUMBER = 100;
    
    private PackageFileWriter writer = new PackageFileWriter(MODE_NAME
            , TEM_EXPORT_FORMAT);
    private long fileNameTime;
    /**
     * Set inside the writer lock right after the conversion; the cancel thread checks it under the
     * same lock.
     */
    private boolean converted;


    public SmsSDcardBackupTask() {
        this(System.currentTimeMillis());
    }
    
    public SmsSDcardBackupTask(long fileNameTime) {
        super(TaskID.BackupTaskID.SMS);
        this.fileNameTime = fileNameTime;
    }
    
    @Override
    public void startLeSyncTask() {
        startTime = System.currentTimeMillis();

        try {
            setProgressStep(1);
            
            beforeTask();
            
            startSDCardBackupSms();
            
            writer.close();
            
            setProgressStep(Integer.MAX_VALUE);
        } catch (IOException e) {
            LogUtil.e(TAG, "startTask IOException", e);
            result = 7;
        }finally{
            // A cancel overrides any other result, and only result 0 converts the file. Having no
            // messages (result 110) also ends in deletion.
            synchronized (writer) {
                boolean isCanceled = isCancelled();
                if (isCanceled) {
                    result = 1;
                }

                if (result == 0){
                    writer.convert2RealFile();
                    converted = true;
                }else{
                    deleteBackupFile();
                }
            }
            cost = System.currentTimeMillis() - startTime;
        }
    }

    private void startSDCardBackupSms() {
        
        /* 总短信条数*/
        final SmsBackupRequest smsBackupRequest = new SmsBackupRequest("-1", "-1");
        
        setProgressStep(STEP_QUERY_TOTALCOUNT);
        final Integer totalCount = smsDao.getSmsSize(null, null);
        setProgressStep(STEP_ONGOING_BACKUPING);
        
        // With no messages the task stops before a path is resolved or anything is written.
        if (totalCount == null || totalCount == 0){
            result = 110;
            return;
        }
        
        resovleBackupFilePath();
        
        try {
            smsBackupRequest.putNumberToJSONroot(totalCount);
            smsBackupRequest.putTimeToJSONroot(fileNameTime);
            smsBackupRequest.putCatogaryToJSONroot("sms");
        } catch (JSONException e) {
            LogUtil.e(TAG, "startSDCardBackupSms JSONException", e);
            // The failure is recorded, but the traversal still runs; the nonzero result makes the
            // finish block delete the file.
            result = 2;
        }

        smsDao.traverseSms(new SmsVisitor(){
            private int pageCount = 0;
            @Override
            public boolean onVisit(Sms sms, int index, int size, int percentage) {

                // For index 50 of 200 the fraction is 0.25, which is shown as 5 + 0.25 × 95 =
                // 28.75.
                notifyStepProgress((index * 1f) / size);
                        
                smsBackupRequest.addSms(sms);
                smsCount++;
                try {
                    if ((index != 0 && index % PAGE_NUMBER == 0)
                            || index + 1 == size /* last sms */) {

                        int nextpageStart = index + 1;
                        boolean isAllFinish = nextpageStart == size ? true : false;
                        if(isAllFinish){
                            // Meta info is written before the last page, when smsCount already
                            // includes every visited message.
                            writeMetaInfo(smsCount);
                        }

                        writer.writeToFile(mContext, smsBackupRequest, pageCount++
                                            , fileNameTime, size, isAllFinish, fileFullPath);
                        
                        smsBackupRequest.clearData();
                        // The total is put back after each clear so the next page carries it too.
                        smsBackupRequest.putNumberToJSONroot(totalCount);
                    }
                } catch (IOException e) {
                    LogUtil.e(TAG, "startSDCardBackupSms smsDao.traverseSms onVisit IOException", e);
                    result = 7;
                }catch (JSONException e) {
                    LogUtil.e(TAG, "startSDCardBackupSms smsDao.traverseSms onVisit JSONException", e);
                    result = 2;
                }
                
                // Returns false once the task is cancelled; after the traversal, the cancel is
                // also recorded as result 1.
                return !isCancelled();
            }

            /**
             * @param smsCount number of backed up sms
             */
            private void writeMetaInfo(int smsCount) {
                SdcardBackupMetaInfo metaInfo = new SdcardBackupMetaInfo();
                metaInfo.backupTime = fileNameTime;
                metaInfo.fileFullPath = fileFullPath;
                metaInfo.dataNumber = smsCount;
                metaInfo.moduleName = "sms";
                
                try {
                    writer.writeMetaData(mContext, metaInfo);
                } catch (IOException e) {
                    LogUtil.e(TAG, "startSDCardBackupSms smsDao.traverseSms writeMetaInfo IOException", e);
                    result = 7;
                }
                
            }
            
        }, null, null, "date", -1, 0, this);
        if (isCancelled())
            result = 1;
    }

    /**
     * Without a resolver, fileFullPath stays null and fileNameTime keeps its constructor value.
     * With one, the time comes from the CONTACT_BACKUP_FILE_TIME answer when it is a Long, or else
     * from the current time.
     */
    private void resovleBackupFilePath() {
        if(problemResolver != null) {
            fileFullPath = (String) problemResolver.resolve(SMS_BACKUP_FILE_FULL_PATH, null);
            
            Object obj = problemResolver.resolve("CONTACT_BACKUP_FILE_TIME", null);
            if(obj instanceof Long) {
                fileNameTime = (Long)obj;
            }else {
                fileNameTime = System.currentTimeMillis();
            }
        }
    }
    
    @Override
    protected void beforeTask() throws IOException {
        if(problemResolver != null) {
            Object obj = problemResolver.resolve(SMS_BACKUP_FILE_FULL_PATH, null);
            if(obj instanceof String) {
                String fullPath = (String)obj;
                SDCardBackupUtil.detectTmpFile(fullPath);
                return;
            }
        }
        SDCardBackupUtil.detectTmpFile(null);
    }
    
    private void deleteBackupFile() {
        try {
            // With no path the writer deletes by file time; with a path, the ".tmp" file beside it
            // is removed directly.
            if(TextUtils.isEmpty(fileFullPath)){
                writer.deleteFile(mContext, fileNameTime , fileFullPath + ".tmp");
            }else{
                
                File file = new File(fileFullPath + ".tmp");
                if (file.exists()) {
                    file.delete();
                }
            }

        } catch (FileNotFoundException e) {
            LogUtil.w(e);
        }
    }
    

    protected void addOtherFinishParam(Bundle bundle) {
        bundle.putInt("countOfAdd", smsCount);
        bundle.putLong("costTime", System.currentTimeMillis() - startTime);
    }

    @Override
    public void cancel() {
        super.cancel();
        new Thread(new Runnable(){

            @Override
            public void run() {
                synchronized (writer) {
                    if (converted) {
                        return;
                    }
                    try {
                        writer.deleteFile(mContext, fileNameTime , fileFullPath + ".tmp");
                    } catch (FileNotFoundException e) {
                        LogUtil.e(TAG, "cancel FileNotFoundException", e);
                    }
                }
            }
        }).start();
    }

    /**
     * In alone progress, the max progress should be 1.
     * @see com.lenovo.leos.cloud.lcp.sync.modules.smsv2.sdcard.task.SmsSDCardTask#notifyStepProgress(float)
     */
    @Override
    protected void notifyStepProgress(float stepProgress) {
    	switch(progressStep){
		case STEP_QUERY_TOTALCOUNT:
			notifyProgress(stepProgress*5);
			break;
		case STEP_ONGOING_BACKUPING:
			notifyProgress(5 + stepProgress*95);
			break;
		case Integer.MAX_VALUE:
			notifyProgress(100);
			break;
		case 1:
			notifyProgress(0);
			break;
		default:
			LogUtil.w(TAG, "notifyStepProgress stepProgress paramter ERROR");
			break; 
    	}
    }

    @Override
    public Bundle getParams() {
        Bundle bundle = super.getParams();
        // Backup details are added only once the task has started and the finish block has set its
        // cost.
        if (startTime != 0 && cost != 0) {
            bundle.putInt("countOfAdd", smsCount);
            bundle.putString("key_backup_file_path", writer.getRealFileName());
        }
        return bundle;
    }
    
    @Override
    protected int getChangeNumber() {
        return smsCount;
    }


    @Override
    protected String getDefaultTrackType() {
        return "V1_SMS_SDCARD_BACKUP_DEFAULT_FINISH";
    }


}
