/*
 * Backs up call log entries to the cloud. startTask reads the isAutoTask parameter and skips all
 * work when the local call log is empty; otherwise it runs the superclass flow. This class
 * supplies that flow's comparison through doCallogCompare and its upload through
 * onStartCalllogTask. The upload request is built by walking the comparison month by month and
 * picking the local entries whose number is listed for that month, then it is posted to the call
 * history server. On success the uploaded entries' uids are stored in
 * CalllogIncrementalBackupManage, and progress is reported as steps 53 to 56 plus fractions within
 * each step.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task;

import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogLocalChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol.CalllogBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

/**
 * 备份通话记录
 *
 */
public class CalllogBackupTask extends CalllogTask {

    private static final String TAG = "CalllogBackupTask";

    /**
     * Share of the request-building progress given to each of the two passes, add first and diff
     * second.
     */
    private static final float HALF_PROGRESS = 0.5F;

    /**
     * Pause in milliseconds used by mockEncrpyt and mockGzip.
     */
    private static final long MOCK_SLEEP_800 = 800;

    public CalllogBackupTask() {
        super(TaskID.BackupTaskID.CALLLOG);
    }

    protected CalllogChecksumResponse doCallogCompare() throws IOException, UserCancelException {
        // Manual backups use the superclass comparison. Automatic (incremental) backups build the
        // comparison from local data with CalllogLocalChecksumBuilder, which reports through
        // initStepProgressListener.
        if (!isAutoTask) {
            return super.doCallogCompare();
        }/*增量备份使用本地对比*/
        else {
            LogUtil.d(TAG, "CalllogLocalChecksumBuilder");
            return new CalllogLocalChecksumBuilder().builderLoaclChecksumResponse(mContext, initStepProgressListener(), this);
        }
    }

    @Override
    protected void startTask() throws UserCancelException, IOException {
        resolveParams();
        CalllogIncrementalBackupManage.getInstance().isNotFirst();
        String count = calllogDao.getCalllogCount(null, null);
        // The count comes back as a string. When it is empty or parses to 0, result is set to 110
        // and the superclass flow is never started.
        if (!TextUtils.isEmpty(count) && Integer.parseInt(count) != 0) {
            super.startTask();
        } else {
            result = 110;
        }
        // Elapsed time since the inherited start timestamp, recorded on both branches.
        cost = System.currentTimeMillis() - start;
    }

    /**
     * 解析参数
     */
    private void resolveParams() throws UserCancelException {
        checkCancelOperation();
        // The parameter can only turn a false flag true. A missing or non-Boolean parameter leaves
        // the field unchanged.
        if (!isAutoTask) {
            Object obj = getParamList("isAutoTask");
            if (obj instanceof Boolean) {
                isAutoTask = (Boolean) obj;
            }
        }
    }

    protected void onStartCalllogTask(final CalllogChecksumResponse checksumResponse) throws UserCancelException, IOException {
        CalllogBackupRequest request = null;
        // Outcomes: no differences gives a null request and result 0, a null response gives 0, a
        // non-zero server result gives -2, and success records the add count, the backup time and
        // the uploaded uids.
        request = getCalllogBackupRequest(checksumResponse);
        if (request == null) {
            result = 0;
        } else {
            try {
                CalllogBackupResponse response = doCalllogBackup(request);
                if (response == null) {
                    result = 0;
                } else {
                    if (response.getResult() != 0) {
                        result = -2;
                    } else {
                        countOfAdd = response.getAddNum();
                        long currentTime = System.currentTimeMillis();
                        // isNotFirst reads this key, so a later automatic backup sends
                        // autoback=true.
                        SettingTools.saveLong("CALLLOG_AUTO_BACKUP_LAST_TIME", currentTime);
                        // Backup state is only touched when the request actually carried entries.
                        if (request.getRequestCalllogList().size() > 0) {
                            if (!isAutoTask) {
                                LogUtil.i(TAG, "手动备份  清除通话记录备份标记");
                                // A manual backup first drops every stored mark, so the state
                                // table then lists only this request's entries.
                                CalllogIncrementalBackupManage.getInstance().clearAll();
                            }
                            CalllogIncrementalBackupManage.getInstance().batchSaveCalllogState(request.getRequestCalllogList());
                        }
                    }
                }
            } finally {
                // removeDate is called whether the upload returned or threw.
                request.removeDate();
            }
        }
    }

    public Bundle getParams() {
        Bundle bundle = super.getParams();
        bundle.putInt("countOfAdd", countOfAdd);
        bundle.putInt("countOfUpdate", countOfUpdate);
        return bundle;
    }

    private CalllogBackupRequest getCalllogBackupRequest(CalllogChecksumResponse checksumResponse) throws UserCancelException {
        CalllogBackupRequest request;
        // A request is built only when the comparison has entries to add or differing entries;
        // null tells the caller there is nothing to upload.
        if (checksumResponse.hasCAdd() || checksumResponse.hasDiff()) {
            notifyProgress(1);
            setProgressStep(55);
            request = buildCalllogBackupRequest(checksumResponse);
        } else {
            request = null;
        }
        return request;
    }

    private CalllogBackupResponse doCalllogBackup(CalllogBackupRequest calllogBackupRequest) throws UserCancelException, IOException {
        mockEncrpyt();
        notifyProgress(1);
        boolean autoBack = false;
        if (isAutoTask) {
            // True only for an automatic task after a backup time greater than 0 has been stored.
            autoBack = CalllogIncrementalBackupManage.getInstance().isNotFirst();
        }
        // For example, a manual backup or a first automatic one sends autoback=false.
        String path = "callhistory/api/v2/backup?ys=true&autoback=" + autoBack;
        LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
        BizURIRoller calllogBackupURI = new BizURIRoller(LDSUtil.getCalllogServer(), path, lenovoId, "sms.cloud.lps.lenovo.com");
        mockGzip();
        setProgressStep(56);

        // The posted body is the request's bytes, and the reply text is parsed into
        // CalllogBackupResponse.
        String response = postForText(calllogBackupURI, calllogBackupRequest.toBytes(), true);
        CalllogBackupResponse calllogBackupResponse = new CalllogBackupResponse(response);
        return calllogBackupResponse;
    }

    private void mockEncrpyt() {
        // Only sets progress step 53 and waits 800 ms; an interrupt is logged and the wait ends
        // early.
        setProgressStep(53);
        try {
            Thread.sleep(MOCK_SLEEP_800);
        } catch (InterruptedException e) {
            LogUtil.w(TAG, e);
        }
    }

    private void mockGzip() {
        // Same as mockEncrpyt but for step 54; no data is changed here.
        setProgressStep(54);
        try {
            Thread.sleep(MOCK_SLEEP_800);
        } catch (InterruptedException e) {
            LogUtil.w(TAG, e);
        }
    }

    /**
     * 组装备份请求数据
     *
     * @return 请求数据
     */
    private CalllogBackupRequest buildCalllogBackupRequest(final CalllogChecksumResponse checksumResponse)
            throws UserCancelException {
        // Both passes append to the same request: the add pass reports progress 0 to 0.5, then the
        // diff pass reports 0.5 to 1.
        String deviceId = LSFUtil.getDeviceId();
        final CalllogBackupRequest request = new CalllogBackupRequest(deviceId);
        buildAddCalllog(request, checksumResponse);
        notifyProgress(HALF_PROGRESS);
        buildDiffCalllog(request, checksumResponse);
        notifyProgress(1);
        return request;
    }

    /**
     * 组装C表差异通话记录
     */
    private void buildAddCalllog(final CalllogBackupRequest requestBody,
                                 final CalllogChecksumResponse checksumResponse) throws UserCancelException {
        // Cancellation is checked once here; during the traversal the row visitor reports it
        // instead.
        if (isCancelled()) {
            throw new UserCancelException();
        }

        // The comparison calls this visitor once per month, with its progress and the numbers to
        // upload for that month.
        checksumResponse.traverseContactCAdd(new CalllogChecksumResponse.Visitor() {

            // Each visitor keeps its own formatter, used only by computeStartAndEnd.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMM");

            @Override
            public void onVisit(float progress, String month, final String... contacts) {

                // Maps the visitor's progress into the first half; for example, 0.6 becomes 0.3.
                notifyProgress(HALF_PROGRESS * progress);
                // Sorted in place because Arrays.binarySearch needs a sorted array; on an unsorted
                // one, listed numbers could be missed.
                Arrays.sort(contacts);
                try {
                    // Only the rows with date in that month's half-open range are visited, and a
                    // row is added when its number is in the month's list.
                    calllogDao.traverseCalllog(new CalllogDao.Visitor() {
                        @Override
                        public boolean onVisit(Calllog calllog, int progress,
                                               int total) {
                            // A null number becomes "", so binarySearch never compares against
                            // null.
                            String number = calllog.number == null ? "" : calllog.number;
                            if (Arrays.binarySearch(contacts, number) >= 0) {
                                requestBody.addCalllog(calllog);
                            }
                            // Reports false once the task is cancelled.
                            return !isCancelled();
                        }
                    }, "date>=? and date<?", computeStartAndEnd(month));
                } catch (Exception e) {
                    LogUtil.w(TAG, e);
                    // onVisit declares no checked exceptions, so a ParseException or any traversal
                    // error is rethrown unchecked after logging.
                    throw new RuntimeException(e);
                }
            }

            // Parses a yyyyMM month to the start of its first day in the default time zone, then
            // adds one month, so December rolls into January of the next year. Both values are
            // epoch milliseconds, used as date>=start and date<end.
            private String[] computeStartAndEnd(String month)
                    throws ParseException {
                String[] res = new String[2];
                Calendar c = Calendar.getInstance();
                c.setTime(df.parse(month));
                res[0] = String.valueOf(c.getTimeInMillis());
                c.add(Calendar.MONTH, 1);
                res[1] = String.valueOf(c.getTimeInMillis());
                return res;
            }
        });
    }

    /**
     * 组装D表差异通话记录
     */
    private void buildDiffCalllog(final CalllogBackupRequest requestBody,
                              final CalllogChecksumResponse checksumResponse) throws UserCancelException {
        if (isCancelled()) {
            throw new UserCancelException();
        }
        // Same matching as the add pass, but over the comparison's differing entries.
        checksumResponse.traverseContactDiff(new CalllogChecksumResponse.Visitor() {

            SimpleDateFormat df = new SimpleDateFormat("yyyyMM");

            @Override
            public void onVisit(float progress, String month, final String... contacts) {
                // Maps into the second half; for example, 0.4 becomes 0.7.
                notifyProgress(HALF_PROGRESS + HALF_PROGRESS * progress);
                Arrays.sort(contacts);
                try {
                    calllogDao.traverseCalllog(new CalllogDao.Visitor() {
                        @Override
                        public boolean onVisit(Calllog calllog, int progress,
                                               int total) {
                            String number = calllog.number == null ? "" : calllog.number;
                            if (Arrays.binarySearch(contacts, number) >= 0) {
                                requestBody.addCalllog(calllog);
                            }
                            return !isCancelled();
                        }
                    }, "date>=? and date<?", computeStartAndEnd(month));
                } catch (Exception e) {
                    LogUtil.w(TAG, e);
                    throw new RuntimeException(e);
                }
            }

            // Same month-to-millisecond range as in the add pass.
            private String[] computeStartAndEnd(String month)
                    throws ParseException {
                String[] res = new String[2];
                Calendar c = Calendar.getInstance();
                c.setTime(df.parse(month));
                res[0] = String.valueOf(c.getTimeInMillis());
                c.add(Calendar.MONTH, 1);
                res[1] = String.valueOf(c.getTimeInMillis());
                return res;
            }
        });
    }

    private StepProgressListener initStepProgressListener() {
        return new StepProgressListener() {
            @Override
            public boolean onStepProgress(int progress, int total, Bundle data) {
                // progress is treated as a zero-based index: with total 4, progress 0 gives 0.25
                // and progress 3 gives 1.0.
                float per = (progress + 1) * 1.0f / total;
                notifyProgress(per);
                // Reports false once the task is cancelled.
                return !isCancelled();
            }
        };
    }

    @Override
    protected String getDefaultTrackType() {
        return "V1_CALLLOG_BACKUP_DEFAULT_FINISH";
    }
}
