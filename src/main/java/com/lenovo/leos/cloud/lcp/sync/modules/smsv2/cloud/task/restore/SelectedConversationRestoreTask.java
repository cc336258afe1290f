/*
 * Restores cloud SMS for selected conversations into the local store. resolveSmsData takes the
 * conversation and exclude-id lists from the constructor, or else from task params; on API 19 and
 * later the task stops with result 10 if SMS cannot be written. The inherited startChecksumTask
 * compares the conversations with the cloud, and its added and diff sets are then downloaded in
 * pages of 1000 and passed to saveSms2Db, which also receives the exclude ids. In the finally
 * block, any run that added messages goes on to processAfterRestore over insertSmsAddressSet, even
 * if it failed or was cancelled. The shared result field carries the outcome, and 0 lets the diff
 * pass run.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.restore;

import android.os.Build;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsRestoreManageImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsRestoreProcessor;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectedConversationRestoreTask extends SmsRestoreTaskAdapter {
    private List<SmsConversation> conversationList;
    /**
     * Passed as-is to every saveSms2Db call here; it may stay null.
     */
    private List<Integer> excludeIds; 
    /**
     * Keys for timeRecorder; each span is measured between a matching start and end key.
     */
    static final String REC_PROCESS_START = "process_start";
    static final String REC_PROCESS_END = "process_end";
    static final String REC_ADD_START = "restore_add_start";
    static final String REC_DIFF_START = "restore_diff_start";
    static final String REC_ADD_END = "restore_add_end";
    static final String REC_DIFF_END = "restore_diff_end";
    
    public SelectedConversationRestoreTask(TaskID taskId) {
        super(taskId);
    }
    public SelectedConversationRestoreTask() {
        // With no lists given, resolveSmsData must find them in the task params.
        super(TaskID.RestoreTaskID.SMS);
    }

    public SelectedConversationRestoreTask(List<SmsConversation> conversationList, List<Integer> excludeIds) {
        // Chains to the TaskID constructor so the SMS restore id is set before the lists are
        // stored.
        this(TaskID.RestoreTaskID.SMS);
        this.conversationList = conversationList;
        this.excludeIds = excludeIds;
    }

    @Override
    protected void startTaskWithSmoothProgress() throws BusinessException, IOException {
        resolveSmsData();
        // SDK level 19 is Android 4.4. The return comes before the try, so the finally
        // post-processing does not run in this case.
        if (Build.VERSION.SDK_INT >= 19 && !SmsUtil.checkWriteSmsPermission()) {
            result = 10;
            return;
        }
        try {
            // Step 1.Do sms restore task
            StepProgressListener progressListener = new StepProgressListener() {
                @Override
                public boolean onStepProgress(int step, int totalSteps, Bundle params) {
                    SelectedConversationRestoreTask.this.notifyStepProgress(1.0f * step / totalSteps);
                    return !SelectedConversationRestoreTask.this.isCancelled();
                }
            };
            // If the checksum or the restore throws, the finally block still runs before the
            // exception leaves the method.
            ChecksumResponse checksumResponse = startChecksumTask(conversationList,
                    progressListener, true);
            bactchRestoreSmsByChecksum(checksumResponse);
        } finally {
            // Step 2.Do sms process after restore
            if (countOfAdd > 0) {
                timeRecorder.record(REC_PROCESS_START);
                SmsRestoreProcessor.processAfterRestore(insertSmsAddressSet, new SmsRestoreProcessor.Callback() {

                    @Override
                    public void progress(int step, int totalSteps) {
                        if (totalSteps > 0) {
                            // Multiplying both sides by 0.1 leaves the ratio the same up to float
                            // rounding, e.g. step 3 of 12 gives 0.25.
                            float percent = (step * 0.1f) / (totalSteps * 0.1f);
                            notifyStepProgress(percent);
                        } else {
                            // A total of zero or less is reported as complete.
                            notifyStepProgress(1);
                        }
                    }

                    @Override
                    public boolean isCancelled() {
                        return SelectedConversationRestoreTask.this.isCancelled();
                    }
                });
                timeRecorder.record(REC_PROCESS_END);
                LogUtil.d("time_span", "processAfterRestore time cost:"
                        + timeRecorder.span(REC_PROCESS_START, REC_PROCESS_END));
            }
        }
    }
    private void resolveSmsData() throws UserCancelException, IOException {
        // Resolve sms conversation
        checkCancelOperation();
        if (null == conversationList) {
            Object param = getParamList("PROBLEM_GET_SMS_CONVERSATION");
            if (param instanceof List) {
                // Unchecked cast: only the List type is tested, not its elements.
                conversationList = (List<SmsConversation>) param;
            }
        }
        checkCancelOperation();
        if(conversationList == null){
            // When neither the constructor nor the params supplied a list, the server's
            // conversation list is queried through SmsRestoreManageImpl on the task's HTTP
            // machine.
            SmsRestoreManageImpl manage = new SmsRestoreManageImpl(getHttpMachine());
            manage.queryConversation(-1, 0);
        }
        // Resolve Exclude ids
        checkCancelOperation();
        // If the param is missing or not a List, excludeIds stays null.
        if (null == excludeIds) {
            Object param = getParamList("PROBLEM_GET_SMS_EXCLUDE_IDS");
            if (param instanceof List) {
                excludeIds = (List<Integer>) param;
            }
        }
    }
    
    private void bactchRestoreSmsByChecksum(ChecksumResponse checksumResponse) throws IOException, BusinessException {
        // Nothing added and nothing changed on the server side ends the task with result 0, before
        // any download.
        if (!checksumResponse.hasSAdd() && !checksumResponse.hasDiff()) {
            result = 0;
            return;
        }
        mockProgress();

        batchRestoreSms(checksumResponse);
    }
    
    private void batchRestoreSms(ChecksumResponse checksumResponse) throws IOException, BusinessException {
        checkCancelOperation();

        // A single request object serves both passes; batchRestoreSms2Db sets a new body and
        // offset on it for each call.
        SmsRestoreRequest request = getDefSmsRestoreRequest();
        
        // Restore addition sms
        setProgressStep(107);
        checkCancelOperation();
        timeRecorder.record(REC_ADD_START);
        batchRestoreSms2Db(request, checksumResponse.getSAdd()); // 1. Add sms
        timeRecorder.record(REC_ADD_END);
        LogUtil.d("time_span", "batchRestoreSms2Db for server add timecost:"
                + timeRecorder.span(REC_ADD_START, REC_ADD_END));
        // The diff pass runs only if the add pass left result at 0.
        if (result != 0) { // Add sms failed., return directly! 
            return;
        }
        // Half the progress is reported once the added messages are stored.
        notifyProgress(0.5f);
        
        // Restore diff sms
        setProgressStep(108);
        checkCancelOperation();
        timeRecorder.record(REC_DIFF_START);
        batchRestoreSms2Db(request, checksumResponse.getDiff()); // 2. Diff sms
        timeRecorder.record(REC_DIFF_END);
        LogUtil.d("time_span", "batchRestoreSms2Db for diff timecost:"
                + timeRecorder.span(REC_DIFF_START, REC_DIFF_END));
        setProgressStep(109);
        notifyProgress(1.0f);
    }

    private void batchRestoreSms2Db(SmsRestoreRequest request, JSONArray checksums) throws IOException,
            BusinessException {
        // An empty set returns without touching result or the request.
        if (null == checksums || checksums.length() == 0) {
            return;
        }
        checkCancelOperation();

        try {
            request.addRestoreBody(checksums);
        } catch (JSONException e) {
            // A JSON error while building the body is rethrown as an unchecked
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        
        // Pages are fetched at offsets 0, 1000, 2000 and so on while the server reports more.
        final int limit = 1000;
        int offset = 0;
        request.addRequestOffset(limit, offset);
        SmsRestoreResponse response = downloadSms(request);
        checkCancelOperation();
        // A null response ends the method without saving and without removeDate.
        if (null == response) {
            return;
        }
        // Every page is gathered into one list in memory before the single save; if a later page
        // comes back null, paging stops but the pages already gathered are still saved.
        List<Sms> smsList = response.getAllSms();
        // Keep paging while the server reports more data
        while (null != response && response.isContinue()) {
            checkCancelOperation();
            offset += limit;
            try {
                request.addRestoreBody(checksums);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            request.addRequestOffset(limit, offset);
            response = downloadSms(request);
            checkCancelOperation();
            if (null == response) {
                break;
            }
            smsList.addAll(response.getAllSms());
        }

        saveSms2Db(smsList, excludeIds, 0, 0);

        // Runs only after a save; the early returns above leave the request as it is.
        request.removeDate();
    }

    /**
     * Month-by-month variant: each JSON object in checksums becomes its own request for at most
     * 1000 messages, with no paging. A month with a null response is skipped without saving or
     * progress. Progress is reported after each saved month as index i out of the month count, so
     * the first value is 0.
     */
    private void oneMonthRestoreSms2Db(SmsRestoreRequest request, JSONArray checksums)throws IOException, BusinessException {
        if (null == checksums || checksums.length() == 0) {
            return;
        }
        int totalSizeOfMonth = checksums.length();
        for(int i = 0; i < totalSizeOfMonth; i++){
            checkCancelOperation();
            JSONObject obsh = checksums.optJSONObject(i);
            request.addRestoreBodyByMonth(obsh);
            final int limit = 1000;
            int offset = 0;
            request.addRequestOffset(limit, offset);
            SmsRestoreResponse response = downloadSms(request);
            checkCancelOperation();
            if (null == response) {
                continue;
            }

            saveSms2Db(response.getAllSms(), excludeIds, 0, 0);
            request.removeDate();
            notifySubProgress(i, totalSizeOfMonth);
        }
    }

    private void showSmsCount(){
        // Removes every entry with a count of 1 or less from cacheSmsKey2Count itself, so after
        // this only keys seen more than once remain in that shared map; those are logged one by
        // one, then the size and contents.
        Iterator<Map.Entry<String, Integer>> it = cacheSmsKey2Count.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, Integer> entry = it.next();
            Integer value = entry.getValue();
            if(value<=1){
                it.remove();
                continue;
            }
            LogUtil.i("SmsTaskAdapter", "SmsTaskAdapter,key:"+entry.getKey()+",count:" + value);
        }
        LogUtil.i("SmsTaskAdapter", "SmsTaskAdapter,cacheSmsKey2Count:"+cacheSmsKey2Count.size()+"," + cacheSmsKey2Count);
    }

    private SmsRestoreResponse downloadSms(SmsRestoreRequest request) throws IOException,
            BusinessException {
        SmsRestoreResponse response = singleRestore(request);
        // A non-zero server result is thrown as a BusinessException carrying the response text; a
        // null response is passed back to the caller unchanged.
        if (null != response && response.getResult() != 0) {
            throw new BusinessException("服务器返回：" + response.toString());
        }
        return response;
    }

}
