/*
 * Restores call log entries from the cloud. When the comparison shows entries held only on the
 * server or differing ones, it builds a restore request from those two lists and posts it. Each
 * returned entry is then written to the device: it is inserted when the inherited uid2id map has
 * no local id for its uid, and updated otherwise. The inserted and updated counts are exposed
 * through getParams.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task;

import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol.CalllogRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * 恢复通话记录
 *
 */
public class CalllogRestoreTask extends CalllogTask {

    public CalllogRestoreTask() {
        super(TaskID.RestoreTaskID.CALLLOG);
    }

    protected void onStartCalllogTask(final CalllogChecksumResponse checksumResponse)
            throws UserCancelException, IOException {
        // A null response means nothing was restored; result is already 0 and cost is left
        // unchanged.
        CalllogRestoreResponse response = doRestoreRequest(checksumResponse);
        if (response == null) {
            return;
        }
        // A server error sets -2, which also keeps save from running below.
        if (response.getResult() != 0) {
            result = -2;
        }
        if (result == 0) {
            // Entries are written only when both the task result and the server result are 0.
            if (response.getResult() == 0) {
                setProgressStep(56);
                save(response);
            }
        }
        cost = System.currentTimeMillis() - start;
    }

    private void save(CalllogRestoreResponse response) throws UserCancelException {
        List<Calllog> calllogs = response.getAllCalllog();
        // With total 0 the loop body never runs, so the division below is never reached.
        int total = calllogs.size();
        int progress = 0;
        countOfAdd = 0;
        countOfUpdate = 0;

        for (Calllog calllog : calllogs) {
            // Cancellation is thrown outside the per-entry try, so it ends the restore instead of
            // being swallowed.
            if (isCancelled()) {
                throw new UserCancelException();
            }
            try {
                //判断type大小，为非法值时设置为通话类型呼入
                if (calllog.type > 3 || calllog.type < 1) {
                    calllog.type = 1;
                }
                int next = progress + 1;
                // progress advances only for entries handled without error or skip. For example,
                // with 10 entries and a failure on the third, the fourth reports 3/10 and the last
                // reports 9/10.
                notifyProgress(next * 1f / total);

                //若通话记录不存在则插入，若存在则进行更新
                String mid = uid2id.get(calllog.uid());
                // uid2id maps uids to local id strings. New ids are added to it, so a repeated uid
                // later in the same response is updated instead of inserted twice.
                if (mid == null) {
                    String id = calllogDao.createCalllog(calllog);
                    if (TextUtils.isEmpty(id)) {
                        // An empty id leaves the entry uncounted and out of the map.
                        continue;
                    }
                    uid2id.put(calllog.uid(), id);
                    countOfAdd++;
                } else {
                    // The stored id string is parsed as an int; a non-numeric id throws and is
                    // caught below.
                    calllog.id = Integer.valueOf(uid2id.get(calllog.uid()));
                    calllogDao.updateCalllog(calllog);
                    countOfUpdate++;
                }
                progress = next;
            } catch (Exception e) {
                // Any per-entry failure is printed and the loop moves on to the next entry.
                e.printStackTrace();
            }
        }
    }

    public Bundle getParams() {
        Bundle bundle = super.getParams();
        bundle.putInt("countOfAdd", countOfAdd);
        bundle.putInt("countOfUpdate", countOfUpdate);
        return bundle;
    }
    private CalllogRestoreRequest buildRestoreRequest(final CalllogChecksumResponse checksumResponse)
            throws UserCancelException {
        String deviceId = LSFUtil.getDeviceId();
        final CalllogRestoreRequest request = new CalllogRestoreRequest(deviceId);
        // Progress goes to 0.5 before the bodies are added and to 1 after.
        notifyProgress(0.5f);
        buildCalllogRestoreRequest(request, checksumResponse);
        notifyProgress(1);
        return request;
    }

    private CalllogRestoreResponse doRestoreRequest(final CalllogChecksumResponse checksumResponse)
            throws UserCancelException, IOException {
        CalllogRestoreResponse response;
        // Only entries held on the server alone or differing ones are restored; otherwise result
        // is 0 and no request is sent.
        if (checksumResponse.hasSAdd()
                || checksumResponse.hasDiff()) {
            mockEncrpyt();
            notifyProgress(1);
            LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
            BizURIRoller calllogRestoreURI = new BizURIRoller(LDSUtil.getCalllogServer(), "callhistory/api/v2/revert?ys=true", lenovoId, "sms.cloud.lps.lenovo.com");
            mockGzip();
            notifyProgress(1);
            // If the built request holds no restore data, nothing is posted and result is set to
            // 0.
            CalllogRestoreRequest request = buildRestoreRequest(checksumResponse);
            if (request.hasRestoreData()) {
                setProgressStep(55);
                // This local result hides the field, so the field is written through this.result.
                String result = postForText(calllogRestoreURI, request.toBytes(), true);
                response = new CalllogRestoreResponse(result);
            } else {
                response = null;
                this.result = 0;
            }
        } else {
            response = null;
            this.result = 0;
        }
        return response;
    }

    private void mockEncrpyt() {
        // Only sets progress step 53 and waits 800 ms; an interrupt prints its stack trace and
        // ends the wait.
        setProgressStep(53);
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void mockGzip() {
        // Same as mockEncrpyt but for step 54.
        setProgressStep(54);
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void buildCalllogRestoreRequest(final CalllogRestoreRequest request,
                                        final CalllogChecksumResponse checksumResponse)
            throws UserCancelException {

        if (isCancelled()) {
            throw new UserCancelException();
        }

        try {
            // Server-only entries are added first, then the differing ones; a JSONException
            // becomes an unchecked IllegalStateException.
            request.addRestoreBody(checksumResponse.getSAdd());
            request.addRestoreBody(checksumResponse.getDiff());
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }

    @Override
    protected String getDefaultTrackType() {
        return "V1_CALLLOG_RESTORE_DEFAULT_FINISH";
    }
}
