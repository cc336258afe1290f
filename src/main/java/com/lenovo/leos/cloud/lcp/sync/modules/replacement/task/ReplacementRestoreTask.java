/*
 * Runs one restore from the server. resolveData obtains a ReplacementBO. doStartRestore downloads
 * the reply text with transferid, deviceid and cver as query parameters, then parses it into
 * Replacements. Each non-app entry's base64 is decoded into the file path that the BO's own
 * replacement of the same mode names. Download and decode are each reported as a tracking event
 * with outcome and duration. A download failure propagates, while a decode failure sets result 16.
 * getParams then hands the parsed list to listeners on success, or deletes the written files
 * otherwise.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.replacement.task;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackParamMap;
import com.lenovo.leos.cloud.lcp.common.util.Base64Util;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.domain.Replacement;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.domain.ReplacementBO;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.protocol.ReplacementProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.protocol.impl.ReplacementRestoreResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 拉与服务端一次恢复的任务
 */
public class ReplacementRestoreTask extends ReplacementTask {
    public static final String TAG = "ReplacementRestoreTask";

    /**
     * Supplies the URL, ids and target file paths. It is assigned in resolveData before startTask
     * runs.
     */
    private ReplacementBO bo;

    /**
     * The parsed reply. After parseToFile, its non-app entries carry file paths instead of base64
     * text. It stays null if the download or parse failed.
     */
    private List<Replacement> completeReplacements;

    public ReplacementRestoreTask() {
        super(TaskID.RestoreTaskID.REPLACEMENT);
    }

    @Override
    protected void resolveData() throws UserCancelException, IOException, JSONException {
        bo = (ReplacementBO) problemResolver.resolve(KEY_PROBLEM_REPLACEMENT_BO, null);
    }

    @Override
    protected void startTask() throws BusinessException, ClientDbException, IOException, JSONException {
        doStartRestore();
    }

    private void doStartRestore() throws JSONException, IOException {
        notifyProgress(20);
        long start = System.currentTimeMillis();
        long dlStartTime = System.currentTimeMillis();
        // Stays 0 unless the download throws, and the tracking call turns 0 into rc "1".
        int resultCode = 0;
        String response = null;
        try {
            /***** 1. 数据下载 ******/
            response = doNetWork();
        } catch (Exception e) {
            resultCode = ResultCodeUtil.parseResultCode(e);
            // The download exception is rethrown after its code is recorded, and the finally block
            // still reports the event. A null response reports size 0.
            throw e;
        } finally {
            trackDownload(resultCode, System.currentTimeMillis() - dlStartTime,
                    TextUtils.isEmpty(response) ? 0 : response.length(), bo.getTransferid());
        }
        LogUtil.d(TAG, "doBackupNetRequest:" + (System.currentTimeMillis() - start));
        // Reached only when the download succeeded. A reply without a "data" object throws
        // JSONException here.
        ReplacementRestoreResponse restoreResponse = new ReplacementRestoreResponse(response);
        completeReplacements = restoreResponse.parse();
        notifyProgress(50);
        // Reset so the decode stage reports its own outcome, not the download's.
        resultCode = 0;
        long decompressStartTime = System.currentTimeMillis();
        try {
            /*****2. 数据解压与写出到本地 ******/
            parseToFile(completeReplacements);
        } catch (Exception e) {
            LogUtil.e(e);
            result = 16;
            resultCode = ResultCodeUtil.parseResultCode(e);
        } finally {
            trackDecompress(resultCode, System.currentTimeMillis() - decompressStartTime, bo.getTransferid());
        }
    }

    private void trackDownload(int resultCode, long duration, long size, String transferid) {
        TrackParamMap pm = new TrackParamMap();
        // rc is "1" on success and "0" otherwise. rm stays empty on success and reads
        // "resultCode:N" on failure.
        pm.putExtra("rc", String.valueOf(resultCode == 0 ? 1 : 0));
        pm.putExtra("rm", resultCode == 0 ? "" : "resultCode:" + resultCode);
        pm.putExtra("time", "" + duration);
        pm.putExtra("size", "" + size);
        pm.putExtra("chphsid", transferid);
        LcpConfigHub.init().getTrackService().trackEvent("R", "download", pm);
    }

    private void trackDecompress(int resultCode, long duration, String transferid) {
        TrackParamMap pm = new TrackParamMap();
        pm.putExtra("rc", String.valueOf(resultCode == 0 ? 1 : 0));
        pm.putExtra("rm", resultCode == 0 ? "" : "resultCode:" + resultCode);
        pm.putExtra("time", "" + duration);
        pm.putExtra("chphsid", transferid);
        LcpConfigHub.init().getTrackService().trackEvent("R", "decompress", pm);
    }

    private String doNetWork() throws IOException {
        String url = bo.getUrl();
        String transferid = bo.getTransferid();
        String deviceid = bo.getDeviceId();
        String cver = bo.getCver();
        notifyProgress(25);
        StringBuilder sb = new StringBuilder();
        // Produces, for example, url?transferid=T&deviceid=D&cver=C, so bo.getUrl() must carry no
        // query string of its own.
        sb.append(url).append("?transferid=").append(transferid).append("&deviceid=").append(deviceid).append("&cver=")
                .append(cver);
        url = sb.toString();
        LogUtil.d(TAG, "restore url:" + url);
        BizURIRoller bizURIRoller = new BizURIRoller(new String[]{url}, "");
        String response = super.getForText(bizURIRoller, false);
        LogUtil.d(TAG, "responseText:" + response);
        notifyProgress(40);
        return response;
    }

    /**
     * 解码并写出到本地
     *
     * @param replacements
     * @throws Exception
     */
    private void parseToFile(List<Replacement> replacements) throws Exception {
        // Progress runs from 50 toward 100, with one equal step per entry.
        float progress = 50;
        int n = replacements.size();
        // Integer division: n=3 gives a step of 16, so progress goes 66, 82, 98. An empty list
        // divides by zero, and the ArithmeticException is caught in doStartRestore as result 16.
        float increase = 50 / n;
        for (Replacement r : replacements) {
            int taskMod = r.getTaskMode();
            // App entries have no file to write, so they only advance progress.
            if (taskMod == ReplacementProtocol.TASK_MOD_INT_APP) {
                progress = progress + increase;
                notifyProgress(progress);
                continue;
            }
            // The target path comes from the BO's list, not from the reply. It is null when the BO
            // has no entry of this mode.
            String file = getPathByTaskMod(taskMod);
            String base64 = r.getFileBase64();
            Base64Util.decoderBase64File(base64, file);
            // The base64 is replaced by the written path, so the list passed in getParams carries
            // paths rather than the payload.
            r.setFileBase64(null);
            r.setFilePath(file);
            progress = progress + increase;
            notifyProgress(progress);
        }
    }

    private String getPathByTaskMod(int mod) {
        List<Replacement> replacements = bo.getReplacements();
        // The first BO entry with a matching mode wins when modes repeat.
        for (Replacement r : replacements) {
            if (r.getTaskMode() == mod) {
                return r.getFilePath();
            }
        }
        return null;
    }

    @Override
    public Bundle getParams() {
        Bundle params = super.getParams();
        // The cast relies on completeReplacements being the ArrayList built by
        // ReplacementRestoreResponse.parse.
        if (result == 0) {
            params.putParcelableArrayList(KEY_RESULT_REPLACEMENT, (ArrayList<? extends Parcelable>) completeReplacements);
        } else {
            // On any nonzero result, the files already decoded are removed. deleteFile returns
            // early on a null list, which covers a failed download or parse.
            deleteFile(completeReplacements);
        }
        return params;
    }
}
