/*
 * Backs up the selected apps to the SD card. The task resolves the target path and timestamp, then
 * has the writer copy each app's package and data while relaying progress and counts. It then
 * drops the apps that failed, records the rest in an AppBackupRequest and a metadata record, and
 * writes that list out. The shared time value links these writes to the later cleanup. On cancel,
 * or on a non-zero result, the files for that time are deleted on a background thread; on success
 * the writer's convert2RealFile is called.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task.backup;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.io.AppPackageFileWriterV2;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.protocol.AppBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task.AppSDCardTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class AppSDcardBackupTask extends AppSDCardTask{
    
    private long time;
    private String fileFullPath;
    /**
     * Built with MODE_NAME and the "-tmp" argument. This one instance writes, deletes and converts
     * all the output of the task.
     */
    private AppPackageFileWriterV2 writer = new AppPackageFileWriterV2(MODE_NAME, "-tmp");
    
    public static final String BACKUP_FILE_FULL_PATH = "contactBackupFileFullPath";
    public static final String BACKUP_FILE_TIME = "CONTACT_BACKUP_FILE_TIME";
    public static final String APP_BACKUP_FILE_FULL_PATH="APPBackupFileFullPath";
    public static final String APP_PACKAGE_NAME_NEED_FILTER = "appPackageNameNeedFilter";

    public AppSDcardBackupTask() {
        super(TaskID.BackupTaskID.APP);
    }

    @Override
    protected void startSubTask() throws IOException, BusinessException {
        start = System.currentTimeMillis();
        setProgressStep(1);
        startAppSDCardBackup();
    }

    private void startAppSDCardBackup() throws IOException, BusinessException {
        setProgressStep(STATUS_PROGRESS);
        final AppBackupRequest request = new AppBackupRequest();
        // With no apps to back up, result becomes 110 and nothing is written, so notifyFinish
        // takes its non-zero cleanup path.
        if (appInfos == null || appInfos.size() == 0) {
            result = 110;
            return;
        }
        // Path and time have to be known before copying, because both are passed to every later
        // writer call.
        resovleBackupFilePath();
        checkThrowCancelException();
        //start backup App Package
        List<AppInfo> failedApps = writer.copyToFile(appInfos, time, new AppPackageFileWriterV2.ProgressListener() {

            @Override
            public void onUpdate(int progressValues) throws BusinessException {
                // Cancel is checked on every progress tick, so cancelling during the copy aborts
                // from inside copyToFile.
                checkThrowCancelException();
                notifyProgress(progressValues);
            }

            @Override
            public void onAppUpdate(int count, int otherCount) {
                // The writer reports running totals, so these are assigned rather than
                // incremented.
                countOfAdd = count;
                countOfDataAdd = otherCount;
            }

            @Override
            public void onAppDataFailed() {
                countOfDataFailed++;
            }
            
        }, fileFullPath);
        
        // Failed apps are removed before the list and metadata are built, so dataNumber and the
        // written count cover only the apps whose copy succeeded.
        appInfos.removeAll(failedApps);
        //Application list writer to jsonObject
        for (int i = 0; i < appInfos.size() ; i++) {
            checkThrowCancelException();
            request.addApp(appInfos.get(i));
        }
        writeMetaInfo(request);
        checkThrowCancelException();
        //Application list writer to file
        writer.writeToFile(mContext, request, 1, time, appInfos.size(), true, fileFullPath);
        request.clearData();
    }

    private void resovleBackupFilePath() {
        if(problemResolver != null) {
            // Without a resolver, both fields keep their defaults: fileFullPath stays null and
            // time stays 0.
            Object fullPath = problemResolver.resolve(BACKUP_FILE_FULL_PATH, null);
            fileFullPath = (String) fullPath;
            Object timeObj = problemResolver.resolve(BACKUP_FILE_TIME, null);
            if(timeObj instanceof Long) {
                // A missing or non-Long time falls back to the current clock.
                time = (Long) timeObj;
            } else {
                time = System.currentTimeMillis();
            }
        }
    }
    
    private void writeMetaInfo(AppBackupRequest backupRequest) throws IOException {
        SdcardBackupMetaInfo metaData = new SdcardBackupMetaInfo();
        metaData.backupTime = time;
        metaData.fileFullPath = fileFullPath;
        metaData.dataNumber = appInfos.size();
        metaData.moduleName = APP_DIR;
        writer.writeMetaData(mContext, metaData);
        try {
            backupRequest.putNumberToJSONroot(appInfos.size());
            backupRequest.putTimeToJSONroot(time);
            backupRequest.putCatogaryToJSONroot(APP_DIR);
        } catch (JSONException e) {
            // The JSON error is wrapped in an unchecked exception, since the method declares only
            // IOException.
            throw new IllegalArgumentException(e);
        }        
    }

    public void cancel(){
        super.cancel();
        // Deletion runs off the caller's thread and is keyed by the same time used when writing.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    writer.deleteFile(mContext, time);
                } catch (FileNotFoundException e) {
                    LogUtil.w(TAG, e.getMessage());
                }
            }
        }).start();
    }
    
    protected void notifyFinish(){
        super.notifyFinish();
        // Any non-zero result, including 110 for an empty list, discards the written output.
        if(result != 0) {
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        writer.deleteFile(mContext, time);
                    } catch (FileNotFoundException e) {
                        LogUtil.w(TAG, e.getMessage());
                    }
                }
            }).start();
        } else {
        	writer.convert2RealFile();
        }
    }
    
    @Override
    protected String getDefaultTrackType() {
        // Picks the data variant of the tracking label when any app data was attempted, whether it
        // succeeded or failed.
        if(countOfDataAdd + countOfDataFailed > 0) {
            return "V1_APP_DATA_SDCARD_BACKUP_DEFAULT_FINISH";
        } else {
            return "V1_APP_SDCARD_BACKUP_DEFAULT_FINISH";
        }
    }

	@Override
	protected void beforeTask() throws IOException {
	}
}
