/*
 * Restores SMS messages from the cloud into the device's SMS store and reports progress as a
 * percentage. singleRestore posts one page of the request to the paging revert endpoint, and
 * saveSms2Db writes the messages it is given. saveSms2Db inserts messages whose key is new,
 * updates those whose locked flag changed, and queues the operations in ops, which commit applies
 * in batches. Progress moves through numbered steps: setProgressStep switches the step, and
 * notifyStepProgress turns the step and a fraction into an overall percentage. A commit failure
 * sets result to 2, which makes later saveSms2Db calls return at once.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.restore;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;

import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.AbsSmsChecksumTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SmsRestoreTaskAdapter extends AbsSmsChecksumTask {

    protected static final String TAG = "SmsTaskAdapter";

    public static final int MAX_UPLOAD_SMS_SIZE = 1000;

    /**
     * isCommit flushes ops once it holds at least this many operations, which bounds the size of
     * each applyBatch call.
     */
    public static final int MAX_OPS_IN_ONE_BATCH = 50; 

    /**
     * Steps 107 and 108 have no case in notifyStepProgress, so entering them reports no progress.
     */
    public static final int ONGOING_RESOTRE_SADD_NET = 107;

    public static final int ONGOING_RESOTRE_DIFF_NET = 108;

    public static final int ONGOING_RESOTRE_AFT = 109;

    /**
     * Offset added to every percentage computed in notifyStepProgress, except for steps 1, 100 and
     * Integer.MAX_VALUE.
     */
    protected int virtualTaskProgressNumber = 0;

    /**
     * Filled only by sumcount, which counts how many times each message key was seen.
     */
    protected Map<String, Integer> cacheSmsKey2Count = new HashMap<String, Integer>();

    public static final int SMS_TYPE_NO_OPERATE = 0;

    public static final int SMS_TYPE_NO_CHECKSUM = 1;

    public static final int SMS_TYPE_CHECKSUM = 2;

    /**
     * Steps 101 to 104 are placed just above CHECKSUM_PROGRESS, and step 109 covers
     * RESTORE_PROGRESS up to RESTORE_PROGRESS plus 35.
     */
    static final int CHECKSUM_PROGRESS = 10;

    static final int RESTORE_PROGRESS = 60;

    /**
     * Set by mockProgress so that the mock steps 103 and 104 play only once per task.
     */
    protected boolean isMockProgress = false;

    protected int backupType;

    /**
     * Operations queued by insertSms and updateSms; commit applies them and empties the list.
     */
    private List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    public SmsRestoreTaskAdapter(TaskID id) {
        super(id);
        isMockProgress = false;
    }

    @Override
    protected void setProgressStep(int progressStep) {
    	LogUtil.d("SmsTaskAdapter.java","change progress status : " + progressStep);
    	// A step that moves backwards is only logged, and the switch still happens.
    	if(progressStep < this.curProgressStep){
    		LogUtil.w("SmsTaskAdapter.java","The current progressStep( " + progressStep +") should bigger than this.progerssStep( " + this.curProgressStep + ")");
    	}
        // Reports the old step as finished (fraction 1) before switching, then reports the new
        // step at fraction 0.
        notifyStepProgress(1);
        this.curProgressStep = progressStep;
        notifyStepProgress(0);

    }

    /**
     * 模拟进度条,某个阶段
     */
    private static final int MOCK_SLEEP_TIME = 800;

    /**
     * Shows a step for 800 ms, then throws UserCancelException if the task was cancelled; an
     * interrupted sleep is logged and not rethrown.
     */
    protected void mockProgressStep(int progressStep) throws UserCancelException {
        try {
            setProgressStep(progressStep);
            Thread.sleep(MOCK_SLEEP_TIME);
            if (isCancelled()) {
                throw new UserCancelException();
            }
        } catch (InterruptedException e) {
            LogUtil.w(TAG, e);
        }
    }

    protected SmsBackupRequest getDefSmsBackupRequest() {
        String userId = LsfWrapper.getDeviceId();
        SmsBackupRequest request = new SmsBackupRequest(userId, "-1");
        return request;
    }

    protected SmsRestoreRequest getDefSmsRestoreRequest() {
        String userId = LsfWrapper.getDeviceId();
        SmsRestoreRequest request = new SmsRestoreRequest(userId, "-1");
        return request;
    }

    protected void mockProgress() throws UserCancelException {
        if (!isMockProgress) {
            // Steps 103 and 104 are each held for 800 ms, with a cancel check between them.
            mockProgressStep(103);
            isMockProgress = true;
            checkCancelOperation();
            mockProgressStep(104);
        }
    }

    @Override
    protected void notifyStepProgress(float stepProgress) {
        // For example, with virtualTaskProgressNumber 0, step 101 at fraction 0.5 reports 1 + 5 =
        // 6, and step 109 at 0.25 reports 60 + (int) 8.75 = 68.
        switch (curProgressStep) {
            case 1:
                notifyProgress(0);
                break;
            case 100:
                notifyProgress(1);
                break;
            case 101:
                notifyProgress(virtualTaskProgressNumber + 1
                        + (int) (stepProgress * CHECKSUM_PROGRESS));
                break;
            case 102:
                notifyProgress(virtualTaskProgressNumber + CHECKSUM_PROGRESS
                        + 1 + (int) (1.0f * stepProgress));
                break;
            case 103:
                notifyProgress(virtualTaskProgressNumber + CHECKSUM_PROGRESS
                        + 2 + (int) (1.0f * stepProgress));
                break;
            case 104:
                notifyProgress(virtualTaskProgressNumber + CHECKSUM_PROGRESS
                        + 3 + (int) (1.0f * stepProgress));
                break;
            case ONGOING_RESOTRE_AFT:
                notifyProgress(virtualTaskProgressNumber + RESTORE_PROGRESS
                        + (int) (stepProgress * 35));
                break;
            case Integer.MAX_VALUE:
                notifyProgress(100);
                break;
            default:
                break;
        }
    }

    @Override
    public Bundle getParams() {
        Bundle bundle = super.getParams();
        bundle.putInt("countOfAdd", countOfAdd);
        bundle.putInt("countOfUpdate", countOfUpdate);
        return bundle;
    }

    protected void tryCanceled() throws UserCancelException {
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }

    protected SmsRestoreResponse singleRestore(SmsRestoreRequest requestBody)
            throws IOException, UserCancelException {
        try {
            // An empty page sends no request and returns null, so callers must accept a null
            // response.
            if (requestBody.getDataArray().length() == 0) {
                LogUtil.d(TAG, "requestBody里面没有data数据，直接返回true");
                return null;
            }

            return doSmsRestore(requestBody);

        } finally {
            // Runs whether the request succeeds, throws or was empty, so removeDate is always
            // called on the request.
            requestBody.removeDate();
        }
    }

    /**
     * 发送网络请求还原
     */
    private SmsRestoreResponse doSmsRestore(SmsRestoreRequest request) throws IOException,
            UserCancelException {
        BizURIRoller url = SmsUtil.getSmsURIRoller("pcs/v3/paging/revert?ys=true");
        // The request body is the request's byte form, and the response text is parsed into
        // SmsRestoreResponse.
        String json = postForText(url, request.toBytes(), true);
        SmsRestoreResponse response = new SmsRestoreResponse(json);
        return response;
    }

    protected void saveSms2Db(List<Sms> smsList, List<Integer> readedIds, int arraySize,
            int arrayStart) throws UserCancelException {

        // A nonzero result, such as the 2 that commit sets on failure, skips every later page.
        if (this.result != 0) {
            return;
        }

        for (int x = 0; x < smsList.size(); ++x) {
            Sms sms = smsList.get(x);
            checkCancelOperation();
            // Drafts and messages whose id is in readedIds are never written.
            if (sms.getType() == SmsDaoV2.MESSAGE_TYPE_DRAFT
                    || (readedIds != null && readedIds.contains(sms.getId()))) {
                continue;
            }

            String smsKey = SmsUtil.getSmsUid(sms);
            // cacheSmsKey2Locks maps a message key to its stored locked value, so a key seen twice
            // in one list is inserted only once.
            Integer value = cacheSmsKey2Locks.get(smsKey);
            if (value == null) {
                insertSms(sms);
                countOfAdd++;
                // Recording the key right away lets a later duplicate in the same list take the
                // update branch.
                cacheSmsKey2Locks.put(smsKey, sms.getLocked());
            } else {
                // 短信若存在，需要处理locked的修改
                if (value.intValue() != sms.getLocked()) {
                    updateSms(sms);
                    countOfUpdate++;
                }
            }
            // Runs after the insert or update is queued, so the mock steps can fire when ops holds
            // exactly one operation.
            isMockProgress();
            // No progress is reported when arraySize is 0. For example, arrayStart
            // 200, x 50 and arraySize 1000 give 0.25.
            if (arraySize != 0) {
                float progress = ((arrayStart + x) * 1.0f) / arraySize;
                notifyStepProgress(progress);
            }
        }
        // Flushes the operations still queued after the last batch of 50.
        commit();
    }

    private void sumcount(Sms sms, String smsKey) {
        // Starts a new key at 1 and increments an existing count.
        Integer value = cacheSmsKey2Count.get(smsKey);
        if (value == null) {
            value = 1;
            cacheSmsKey2Count.put(smsKey, value);
        } else {
            value++;
            cacheSmsKey2Count.put(smsKey, value);
        }
    }

    private void isMockProgress() throws UserCancelException {
        // Fires when a new batch starts filling, but mockProgress itself plays only once.
        if (ops.size() == 1) {
            mockProgress();
        }
    }

    private void isCommit() {
        if (ops.size() < MAX_OPS_IN_ONE_BATCH) {
            return;
        }
        commit();
    }

    /**
     * Failures are logged and not rethrown; they set result to 2, so the task reports the failure.
     * ops is cleared in finally, so a failed batch is dropped and not retried.
     */
    private void commit() {
        if (null == ops || ops.size() == 0) {
            return;
        }
        try {
            mContext.getContentResolver()
                    .applyBatch(SmsDaoV2.SMS_URI.getAuthority(), (ArrayList) ops);
        } catch (RemoteException e) {
            LogUtil.e("ab", "SmsBatch->applyBatch" + e.getMessage());
            LogUtil.w(TAG, e);
            result = 2;
        } catch (OperationApplicationException e) {
            LogUtil.e("ac", "SmsBatch->applyBatch" + e.getMessage());
            LogUtil.w(TAG, e);
            result = 2;
        } catch (UnsupportedOperationException e) {
            LogUtil.w(TAG, e);
            result = 2;
        } catch (Exception e) {
            LogUtil.e("ac", "SmsBatch->applyBatch" + e.getMessage());
            LogUtil.w(TAG, e);
            result = 2;
        } finally {
            ops.clear();
        }
    }

    /** 存放插入短信的地址 */
    protected Set<String> insertSmsAddressSet = new HashSet<String>();

    private void updateSms(Sms sms) {
        dao.buildUpdateSms2Opertions(ops, sms);
        isCommit();
    }

    private void insertSms(Sms sms) {
        insertSmsAddressSet.add(sms.getAddress());
        // Inserted messages are always marked read, whatever value came from the cloud.
        sms.setRead(1);
        dao.buildInsertSms2Opertions(ops, sms);
        isCommit();
    }

    /** 查询段数 */
    protected int getQuerySize(int count, int arraySize) {
        // For example, a count of 2500 with an arraySize of 1000 gives ceil(2.5) = 3 pages, and a
        // count of 0 gives 0.
        int qurySize = (int) Math.ceil((double) count / arraySize);
        return qurySize;
    }

    @Override
    protected String getDefaultTrackType() {
        return "V1_SMS_RESTORE_DEFAULT_FINISH";
    }
}
