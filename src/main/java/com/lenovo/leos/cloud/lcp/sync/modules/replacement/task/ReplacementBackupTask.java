/*
 * Runs one backup against the server. resolveData first obtains a ReplacementBO from the problem
 * resolver. startTask then runs doBackup, which builds a ReplacementBackupRequest from the BO's
 * replacements and ids, gzips its JSON into the BO's local file, and uploads that file to the BO's
 * URL. The inherited result field carries failures between steps: 14 when the file write fails and
 * -2 when the upload fails. A nonzero value set before the upload skips the upload. Progress moves
 * 20, 30, 40, 50, 55, then 90. notifyFinish deletes the local file whether or not the upload
 * succeeded.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.replacement.task;

import android.os.Bundle;

import com.lenovo.leos.cloud.biz.trans.net.InterUpload;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.domain.Replacement;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.domain.ReplacementBO;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.protocol.ReplacementProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.protocol.impl.ReplacementBackupRequest;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * 类ReplacementBackupTask.java的实现描述：拉与服务端一次备份的任务
 */
public class ReplacementBackupTask extends ReplacementTask {
    public static final String TAG = "ReplacementBackupTask";

    /**
     * Set in resolveData and read by doBackup and notifyFinish. It stays null if resolution never
     * assigned it.
     */
    private ReplacementBO bo;

    public ReplacementBackupTask() {
        super(TaskID.BackupTaskID.REPLACEMENT);
    }

    @Override
    protected void resolveData() throws UserCancelException, IOException, JSONException {
        bo = (ReplacementBO) problemResolver.resolve(KEY_PROBLEM_REPLACEMENT, null);
    }

    @Override
    protected void startTask()
            throws BusinessException, ClientDbException, IOException, JSONException {
        doBackup();
    }

    private void doBackup() throws JSONException, IOException {
        notifyProgress(20);
        List<Replacement> replacements = bo.getReplacements();
        ReplacementBackupRequest request = new ReplacementBackupRequest();
        // Data entries are added before the top-level ids, but the keys differ, so the order does
        // not change the JSON content.
        request.putAllData(replacements);
        request.put(ReplacementProtocol.KEY_TRANSFERID, bo.getTransferid());
        request.put(ReplacementProtocol.KEY_DEVICEID, bo.getDeviceId());
        request.put(ReplacementProtocol.KEY_CVER, bo.getCver());
        /***** 1. 数据写入到本地文件中 ******/
        writeObject(request);
        // result is 14 here if writeObject failed to write the file, and then no upload is
        // attempted.
        if (result != 0) {
            LogUtil.d(TAG, "result isn't ok,return:" + result);
        } else {
            long start = System.currentTimeMillis();
            notifyProgress(55);
            /***** 2. 文件上传 ******/
            LogUtil.d(TAG, "start do net work");
            // The upload sends the file written by writeObject at bo.getFileUrl(), so that write
            // must come first. A false return becomes result -2.
            boolean response = InterUpload.INSTANCE.upload(bo.getUrl(), bo.getFileUrl(), true);
            if (!response) {
                result = -2;
            }
            LogUtil.d(TAG, "doBackupNetRequest:" + (System.currentTimeMillis() - start));
            LogUtil.d(TAG, TAG + " response status:" + response + "," + "result=" + result);
            // The file size is added to realFlow and passed to listeners as UPLOAD_FILE_SIZE only
            // when the gzip file exists.
            File f = new File(bo.getFileUrl());
            if (f.exists()) {
                realFlow += f.length();
                Bundle oo = getParams();
                oo.putLong("UPLOAD_FILE_SIZE", f.length());
                notifyProgress(90, oo);
            } else {
                notifyProgress(90);
            }
        }
    }

    private void writeObject(ReplacementBackupRequest request) throws IOException {
        String message = request.toString();
        LogUtil.d(TAG, "request json ================>" + message);
        notifyProgress(30);
        // The JSON is gzipped before writing, so the uploaded file holds compressed bytes, not
        // plain JSON.
        byte[] toBytes = GzipUtil.gzipString(message);
        notifyProgress(40);
        try {
            FileUtil.writeFile(bo.getFileUrl(), toBytes);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.d(TAG, "write object exception:" + e.getMessage());
            result = 14;
        }
        notifyProgress(50);
    }

    @Override
    protected void notifyFinish() {
        // Removes the temporary upload file before the parent's finish handling. The null check
        // covers a task that ended before resolveData assigned bo.
        if (bo != null) {
            FileUtil.deleteFile(bo.getFileUrl());
        }
        super.notifyFinish();
    }
}
