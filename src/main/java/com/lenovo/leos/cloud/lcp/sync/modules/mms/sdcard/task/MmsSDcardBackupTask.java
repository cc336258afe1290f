/*
 * Backs up every local MMS message into a package on the SD card. startLeSyncTask checks for stale
 * temporary files, counts the messages, then resolves the target path and time and writes meta
 * info. Each message is then zipped and copied into the package, and its entity is added to a JSON
 * request that the writer flushes in pages. Output goes to a temporary file: in the finally block
 * a zero result converts it to the real file, while any other result deletes it. cancel() also
 * deletes that file on its own thread, and both paths lock on writer so the converted flag stops a
 * late cancel from removing a finished backup.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.task;

import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.MmsBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.io.MmsPackageFileWriter;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsFileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class MmsSDcardBackupTask extends MmsSDCardTask {
    /**
     * 用于获取备份文件全路径的
     */
    private static final String MMS_BACKUP_FILE_FULL_PATH = "MMSBackupFileFullPath";
    /**
     * Step ids chosen in notifyStepProgress: 100 maps to 0–5 percent and 101 to 5–100 percent.
     */
    public static final int STEP_QUERY_TOTALCOUNT = 100;
    public static final int STEP_ONGOING_BACKUPING = 101;

    private static final String TAG = "MmsSDcardBackupTask";
    /**
     * A page of entities is flushed to the writer every 100 indexes.
     */
    private static final int PAGE_NUMBER = 100;
    /**
     * Boxed so a null from the count query can be tested before use.
     */
    private Integer mmsCount = 0;
    private int pageCount = 0;
    private long startTime;
    /**
     * Timestamp given to the writer for every write, copy and delete, and stored in the meta info;
     * resovleBackupFilePath may replace it.
     */
    private long fileNameTime;
    private MmsPackageFileWriter writer;
    /**
     * Read and written only while holding the writer lock, so cancel sees whether conversion
     * already happened.
     */
    private boolean converted;
    
    private String fileFullPath;
    
    public MmsSDcardBackupTask() {
        super(TaskID.BackupTaskID.MMS);
        writer = new MmsPackageFileWriter(MODE_NAME, TMP_EXPORT_FORMAT);
        fileNameTime = System.currentTimeMillis();
    }
    
    public MmsSDcardBackupTask(long currentTime) {
        super(TaskID.BackupTaskID.MMS);
        writer = new MmsPackageFileWriter(MODE_NAME, TMP_EXPORT_FORMAT);
        fileNameTime = currentTime;
    }
    
    @Override
    public void startLeSyncTask() throws UserCancelException {
        startTime = System.currentTimeMillis();
        MmsFileUtil.setApplicationContext(context);
        try {
            // Step 1 reports 0 percent.
            setProgressStep(1);
            beforeTask();
            startSDCardBackupMms();
            // The writer is closed before the finally block converts or deletes its file.
            writer.close();
            setProgressStep(Integer.MAX_VALUE);
        } catch (IOException e) {
            // Result 1 when the IOException came from a cancellation, otherwise 7.
            result = isCancelled() ? 1 : 7;
        } finally {
            // Shares the lock with the cancel thread so conversion and deletion never run at the
            // same time.
            synchronized (writer) {
                if (isCancelled()) {
                    result = 1;
                }
                // any non-zero result discards the temporary backup file
                if (result != 0) {
                    try {
                        writer.deleteFile(mContext, fileNameTime, fileFullPath + TMP_EXPORT_FORMAT);
                    } catch (FileNotFoundException e) {
                        LogUtil.d("MmsSDcardBackup startTask FileNotFoundException");
                        LogUtil.w(e);
                    }
                } else {
                    writer.convert2RealFile();
                    converted = true;
                }
            }
            
            cost = System.currentTimeMillis() - startTime;
        }
    }
    
    @Override
    public Bundle getParams() {
        Bundle params = super.getParams();
        // Both values are nonzero only after startLeSyncTask has finished, so a task that has not
        // run yet returns only the base params.
        if (cost == 0 || startTime == 0) {
            return params;
        }
        params.putInt("progressstate", getProgressStep());
        params.putInt("countOfAdd", countOfAdd);
        params.putLong("costTime", cost);
        params.putInt("result", result);
        return params;
    }
    
    /**
     *
     * 方法描述：写入Meta数据信息
     * @param number 写入的数据条目数
     * @throws IOException 不能写文件的错误
     */
    private void writeMetaInfo(int number) throws IOException {
        SdcardBackupMetaInfo meta = new SdcardBackupMetaInfo();
        meta.backupTime = fileNameTime;
        meta.fileFullPath = fileFullPath;
        meta.dataNumber = number;
        meta.moduleName = CATOGARY;
        writer.writeMetaData(mContext, meta);
    }
    
    /*
     * -----------------------private method------------------------------
     */

    private void startSDCardBackupMms() throws IOException , UserCancelException {
        MmsBackupRequest mmsRequest = new MmsBackupRequest("-1", "-1");
        setProgressStep(STEP_QUERY_TOTALCOUNT);
        mmsCount = mmsDao.doQueryLocalMmsNumber(context);
        // With no messages the task ends with result 110 before any path is resolved or meta info
        // is written.
        if (mmsCount == null || mmsCount == 0) {
            result = 110;
            return;
        }
        // Must run before writeMetaInfo, because the meta info records fileFullPath and
        // fileNameTime.
        resovleBackupFilePath();
        writeMetaInfo(mmsCount);
        setProgressStep(STEP_ONGOING_BACKUPING);
        try {
            mmsRequest.putNumberToJSONroot(mmsCount);
            mmsRequest.putTimeToJSONroot(fileNameTime);
            mmsRequest.putCatogaryToJSONroot(CATOGARY);
        } catch (JSONException e) {
            // A JSONException here is rethrown unchecked, so it is not turned into a result code.
            throw new IllegalStateException(" Unexcepted JSONException occured", e);
        }
        backupToSdCard(mmsRequest);
    }

    private void resovleBackupFilePath() {
        if (problemResolver != null) {
            fileFullPath = (String) problemResolver.resolve(MMS_BACKUP_FILE_FULL_PATH, null);
            // The time is looked up under the "CONTACT_BACKUP_FILE_TIME" key. When that value is
            // not a Long, the current time replaces the one set by the constructor.
            Object time = problemResolver.resolve("CONTACT_BACKUP_FILE_TIME", null);
            if(time instanceof Long) {
                fileNameTime = (Long) time;
            }else{
                fileNameTime = System.currentTimeMillis();
            }
        }
    }
    
    @Override
    protected void beforeTask() throws IOException {
        if(problemResolver != null){
            Object sdPath = problemResolver.resolve(MMS_BACKUP_FILE_FULL_PATH, null);
            // A path that is not a String leads to no check at all; only a missing resolver makes
            // the check run with null.
            if(sdPath instanceof String){
                SDCardBackupUtil.detectTmpFile((String) sdPath);
            }
        }else{
            SDCardBackupUtil.detectTmpFile(null);
        }
    }

    private void backupToSdCard(MmsBackupRequest mmsRequest) throws IOException, UserCancelException {
        // The loop walks this list, while the page and final-flag arithmetic uses mmsCount from
        // the separate count query.
        List<RequestMmsEntity> entities = mmsDao.getMmsEntities(mContext);
        RequestMmsEntity entity = null;
        int totalCount = entities.size();
        int lastIndex = -1;
        for (int i = 0; i < totalCount; i++) {
            // Throws UserCancelException between messages once the task is cancelled.
            checkCancelOperation();
            entity = entities.get(i);
            try {
                String zipFilePath = mmsDao.doZipSelectedEntityByPduId(mContext, entity.getPduId());
                // An empty zip path skips the message without counting it or reporting progress.
                if (!TextUtils.isEmpty(zipFilePath)) {
                    entity.setTmpFilepath(zipFilePath);
                    if (backupMms(i, entity, mmsRequest)) {
                        lastIndex = i;
                        countOfAdd++;
                        // Example: i=50 of 200 gives 0.25, which becomes 5 + 95 × 0.25 = 28.75
                        // percent.
                        notifyStepProgress(i / (float) totalCount);
                    }
                }
            } catch (JSONException e) {
                LogUtil.e(TAG, " backupToSdCard JSONException", e);
            }finally{
                // The MMS cache directory is cleared after each message, whether or not its zip
                // succeeded.
                MmsFileUtil.deleteMmsCacheDir();
            }
        }
        // When the last stored message was not index mmsCount-1, the final page was never flushed
        // with the last flag. Example: mmsCount 10 and last stored index 7 gives 8 < 10, so the
        // remaining entities are written here as the final page.
        if (lastIndex >= 0 && lastIndex + 1 < mmsCount) {
            writer.writeToFile(mmsRequest, pageCount++, fileNameTime, mmsCount, true, fileFullPath);
        }
    }

    private boolean backupMms(int currentIndex, RequestMmsEntity entity, MmsBackupRequest mmsRequest) throws JSONException, IOException {
        copyFileToSDCard(entity);
        mmsRequest.addMms(entity);
        // Flush at each nonzero multiple of 100 or at the last index. Example: index 100 writes
        // entities 0–100 as the first page, and index 200 writes the next 100. The last flag is
        // true only when index+1 equals mmsCount.
        if ((currentIndex != 0 && currentIndex % PAGE_NUMBER == 0) || currentIndex + 1 == mmsCount) {
            writer.writeToFile(mmsRequest, pageCount++, fileNameTime, mmsCount, (currentIndex + 1) == mmsCount, fileFullPath);
            mmsRequest.clearData();
            // The total count is added back to the emptied request so the next page carries it.
            mmsRequest.putNumberToJSONroot(mmsCount);
        }
        return true;
    }

    private void copyFileToSDCard(RequestMmsEntity entity) throws FileNotFoundException {
        File mmsZipFile = new File(entity.getTmpFilepath());
        writer.copyToFile(mmsZipFile, fileNameTime, mmsCount,fileFullPath);
        // Only the bare file name is kept, so the JSON entry points into the package rather than
        // the cache path.
        entity.setTmpFilepath(mmsZipFile.getName());
    }

    protected void addOtherFinishParam(Bundle data) {
        // Reports mmsCount, the queried total, rather than the number of messages actually
        // written.
        data.putInt("countOfAdd", mmsCount);
        data.putLong("costTime", System.currentTimeMillis() - startTime);
    }

    @Override
    public void cancel() {
        // Runs first so isCancelled() is already true for the backup loop and its finally block.
        super.cancel();
        // Deletion runs on a new thread, so cancel() returns without waiting for the writer lock.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (writer) {
                    // After conversion the real backup exists and must not be deleted.
                    if (converted) {
                        return;
                    }
                    try {
                        writer.deleteFile(mContext , fileNameTime ,fileFullPath + TMP_EXPORT_FORMAT);
                    } catch (FileNotFoundException e) {
                        LogUtil.e(TAG, " cancel FileNotFoundException", e);
                    }
                }
            }
        }).start();
    }

    @Override
    protected void notifyStepProgress(float f) {
        switch (progressStep) {
        case 1:
            notifyProgress(0);
            break;
        case Integer.MAX_VALUE:
            notifyProgress(100);
            break;
        case STEP_QUERY_TOTALCOUNT:
            int offset = 5;
            notifyProgress(offset * f);
            break;
        case STEP_ONGOING_BACKUPING:
            offset = 5;
            int total = 95;
            notifyProgress(offset + total * f);
            break;
        default:
            LogUtil.e(TAG,
                    "MmsSDcardBackupTask notifyStepProgress, this log shoud not be printed, there must be some unexcepted ERROR.");
        }
    }

    @Override
    protected int getChangeNumber() {
        return countOfAdd;
    }

    @Override
    protected String getDefaultTrackType() {
        return "V1_MMS_SDCARD_BACKUP_DEFAULT_FINISH";
    }
    
}
