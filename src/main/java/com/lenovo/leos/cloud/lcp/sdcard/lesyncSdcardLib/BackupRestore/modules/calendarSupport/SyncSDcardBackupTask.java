/*
 * Backs up every row returned by syncDao.queryAllSyncList into a package file, in the same shape
 * as the reminder backup but tagged "CalendarSupportSync". startTask builds one SyncBackupRequest
 * from the list, then writes metadata and the request through PackageFileWriter. Its finally block
 * keeps the temp file only when result is 0 and no exception escaped.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.ConcurrentExecutor;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.CalendarBackupComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport.protocal.SyncBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.SyncMetadata;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileWriter;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class SyncSDcardBackupTask extends AbsCalendarSDCardTask {

    private static final String TAG = "SyncSDcardBackupTask";

    private PackageFileWriter writer;
    private int syncCount = 0;
    /**
     * Set to 110 for an empty list, 2 for JSON or close errors and 7 for write errors. The finally
     * block of startTask deletes the temp file for any of them.
     */
    private int result;
    private long fileNameTime;
    /**
     * Set from the list size during the first loop pass, then written into the request and into
     * the metadata's dataNumber.
     */
    private int localTotalNumber = 0;

    private List<SyncMetadata> allLeSyncs = null;
    private CalendarBackupComposer.CalendarSupportListenr listenr;

    private Context mContext ;

    public SyncSDcardBackupTask(String fileNameFullPath,long fileNameTime,CalendarBackupComposer.CalendarSupportListenr listenr) {
        this.fileNameTime = fileNameTime ;
        this.fileFullPath= fileNameFullPath;

        writer = new PackageFileWriter("CALENDARSUPPORT-", ".zip.tmp");
        mContext = ContextUtil.getContext();
        this.listenr = listenr ;
    }

    /**
     * The backup time is fixed when the task is constructed.
     */
    public SyncSDcardBackupTask(String fileNameFullPath,CalendarBackupComposer.CalendarSupportListenr listenr) {
        this(fileNameFullPath,System.currentTimeMillis(),listenr) ;
    }

    public SyncSDcardBackupTask(String fileNameFullPath){
        this(fileNameFullPath,null) ;
    }

    @Override
    public void startTask() throws IOException, UserCancelException {
        start = System.currentTimeMillis();
        boolean finished = false;
        try {

            beforeTask();

            // syncDao is inherited. With no rows, no request is built and the temp file is
            // deleted.
            allLeSyncs = syncDao.queryAllSyncList();
            if (null != allLeSyncs && allLeSyncs.size() > 0) {

                SyncBackupRequest request = buildSDCardBackup();

                //如果没有数据，不生成文件
                if (request.hasBackupData()) {
                    writeToFile(request);
                }
            }else{
                result = 110 ;
            }
            // Reached only when no exception escaped; otherwise the finally block deletes the temp
            // file regardless of result.
            finished = true;
        } finally {
            try {
                // Closes before the file is converted or deleted. A failure here turns a finished
                // run into a deletion.
                writer.close();//内部关闭OutputStream
            } catch (IOException ex) {
                LogUtil.e(TAG, "startTask IOException", ex);
                result = 2;
            }

            if (result != 0 || !finished) {
                deleteBackupFile();
            } else {
                writer.convert2RealFile();
            }

            cost = System.currentTimeMillis() - start;
        }
    }



    /**
     * An empty fileFullPath leaves the lookup to the writer via the context and fileNameTime. A
     * set path has its ".tmp" sibling deleted directly.
     */
    private void deleteBackupFile() {
        try {
            //内部存储会无真实文件返回
            if (TextUtils.isEmpty(fileFullPath)){
                writer.deleteFile(mContext, fileNameTime, fileFullPath + ".tmp");
            }else {
                File file = new File(fileFullPath + ".tmp");
                if (file.exists()){
                    file.delete();
                }
            }

        } catch (FileNotFoundException ex) {
            LogUtil.e(TAG, "clearIncompleteFile FileNotFoundException", ex);
        }
    }

    /**
     * Metadata goes first. An IOException sets result 7 and is swallowed, so startTask deletes the
     * temp file in its finally block.
     */
    private void writeToFile(SyncBackupRequest request) {
        try {

            writeMetaInfo();

            int currentnumber = 1 ;
            writer.writeToFile(mContext,request,currentnumber,fileNameTime,localTotalNumber,true,fileFullPath);
        } catch (IOException e) {
            result = 7;
        }
    }


    private void writeMetaInfo() throws IOException {

        SdcardBackupMetaInfo metaInfo = new SdcardBackupMetaInfo();
        metaInfo.backupTime=fileNameTime ;
        metaInfo.fileFullPath=fileFullPath ;
        metaInfo.dataNumber=localTotalNumber;
        // Uses the same module string as the category put into the request root by
        // buildSDCardBackup.
        metaInfo.moduleName = "CalendarSupportSync" ;
        writer.writeMetaData(mContext,metaInfo);
    }

    /**
     * Walks the list in order, calling the listener with (position, total); 2 rows give (1,2) then
     * (2,2). A JSONException on the root fields sets result 2 without stopping the loop.
     */
    private SyncBackupRequest buildSDCardBackup() throws UserCancelException {

        SyncBackupRequest request = new SyncBackupRequest();

        try {
            request.putTimeToJSONroot(fileNameTime);
            request.putCatogaryToJSONroot("CalendarSupportSync");
        } catch (JSONException e) {
            result = 2 ;
        }

        int syncNumber =  allLeSyncs.size() ;
        int pos = 0 ;
        for (SyncMetadata syncMetadata : allLeSyncs){

            syncCount = ++pos;
            if (listenr != null){
                listenr.progress(pos,syncNumber);
            }

            request.add(syncMetadata);

            // Holds only on the first pass, because localTotalNumber then becomes the non-zero
            // list size.
            if (localTotalNumber == 0) {
                localTotalNumber = syncNumber;
                try {
                    request.putLocalTotalNumber(syncNumber);
                } catch (JSONException e) {
                    LogUtil.e(TAG, "buildSDCardBackup JSONException", e);
                    result = 2;
                }
            }
        }

        return request;
    }

    /**
     * Queues deletion of the temp file and returns immediately. No flag is set, so an ongoing
     * startTask is not interrupted.
     */
    public void cancel()  {
        ConcurrentExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    writer.deleteFile(mContext, fileNameTime, fileFullPath + ".tmp");
                } catch (FileNotFoundException ex) {
                    LogUtil.e(TAG, "cancel JSONException", ex);
                }
            }
        });
    }

    /**
     * Calls SDCardBackupUtil.detectTmpFile with the path, or with null when no path is set, before
     * the query runs.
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
