/*
 * Restores cloud SMS the user picked through an SmsChooseResult, taken from the constructor or
 * else from the task params. After the API 19 write-permission check, the task first caches the
 * locked state of local messages that match the chooser's time and keyword filter. When everything
 * matching is selected, it pages through the server's nearsmslist query in steps of LIMIT and
 * saves each page, excluding the ids in the chooser's own list; otherwise it saves the chooser's
 * list directly. In the finally block, any run that added messages goes on to processAfterRestore,
 * as in the other restore tasks.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.restore;

import android.os.Build;

import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreNearRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsRestoreProcessor;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SelectedSmsRestoreTask extends SmsRestoreTaskAdapter {
    /**
     * Page size for the nearsmslist requests; offsets advance by this amount.
     */
    private static final int LIMIT = 1000;
    public SelectedSmsRestoreTask(TaskID taskId) {
        super(taskId);
    }
    public SelectedSmsRestoreTask() {
        super(TaskID.RestoreTaskID.SMS);
    }

    public SelectedSmsRestoreTask(SmsChooseResult chooseResult) {
        this(TaskID.RestoreTaskID.SMS);
        // chooseResult is an inherited field; setting it here skips the param lookup.
        this.chooseResult = chooseResult;
    }

    @Override
    protected void startTaskWithSmoothProgress() throws BusinessException, IOException {
        // Throws IllegalArgumentException when no chooser is found, before the permission check
        // and outside the try, so no post-processing runs.
        resolveChooseResultData();
        if (Build.VERSION.SDK_INT >= 19 && !SmsUtil.checkWriteSmsPermission()) {
            result = 10;
            return;
        }
        try {
            // Step 1.Build cache
            doRestoreCache();

            // Step 2.Do sms restore task if exist sms.
            if (chooseResult.isSelectedAll()) {
                doRestoreSelectedAllSms();
            } else {
                doRestoreBySmsList();
            }
        } finally {
            // Step 3.Do sms process after restore
            if (countOfAdd > 0) {
                SmsRestoreProcessor.processAfterRestore(insertSmsAddressSet, new SmsRestoreProcessor.Callback() {
                    
                    @Override
                    public void progress(int step, int totalSteps) {
                        if (totalSteps > 0) {
                            // Same ratio as step over totalSteps, e.g. 5 of 20 gives 0.25.
                            float percent = (step * 0.1f) / (totalSteps * 0.1f);
                            notifyStepProgress(percent);
                        } else {
                            notifyStepProgress(1);
                        }
                    }
                    
                    @Override
                    public boolean isCancelled() {
                        return SelectedSmsRestoreTask.this.isCancelled();
                    }
                });
            }
        }
    }

    protected void resolveChooseResultData() {
        // Resolve chooseResult
        if (null == chooseResult) {
            Object param = getParamList("PROBLEM_GET_SMS_CHOOSE_RESULT");
            if (param instanceof SmsChooseResult) {
                chooseResult = (SmsChooseResult) param;
            }
        }

        // Verify
        if (null == chooseResult) {
            throw new IllegalArgumentException("Cant find chooseResult, can't do backup task!");
        }
    }
    private void doRestoreBySmsList() throws UserCancelException {
        List<Sms> smsList = chooseResult.getSmsList();
        // A null list saves nothing and leaves result unchanged.
        if (null == smsList) {
            return;
        }

        // The list size is passed as the total, with offset 0, since the whole list is saved in
        // one call.
        saveSms2Db(smsList, null, smsList.size(), 0);
    }

    private void doRestoreSelectedAllSms() throws UserCancelException {
        // The page count comes from the inherited getQuerySize for the total size and LIMIT.
        int totalSize = chooseResult.getAllSmsListSize();
        int loopCount = getQuerySize(totalSize, LIMIT);
        int offset = 0;
        SmsRestoreResponse response;
        // The loop also stops as soon as result becomes non-zero, for example after a failed page.
        for(int i=0;i<loopCount && result == 0;i++){
            checkCancelOperation();
            response = getResponseByChooser(LIMIT, offset);
            // A null response means the page request failed and set result, which ends the loop.
            if (null != response) {
                List<Sms> smsList = response.getAllSms();
                // The exclude list is rebuilt from the chooser's sms list for each page.
                saveSms2Db(smsList, buildExcludeIds(), totalSize, offset);
                offset += LIMIT;
                // Reported before counting the current page, so with 4 pages the values are 0,
                // 25, 50 and 75.
                notifyProgress(100.0f * i / loopCount);
            }
        }

    }

    private List<Integer> buildExcludeIds() {
        List<Sms> smsList = chooseResult.getSmsList();
        // Ids are collected in list order, duplicates included.
        List<Integer> excludeIds = new ArrayList<Integer>();
        for (Sms sms : smsList) {
            excludeIds.add(sms.getId());
        }
        return excludeIds;
    }

    private SmsRestoreResponse getResponseByChooser(int limit, int offset) {
        // The request body carries the chooser's time range and keyword along with this page's
        // limit and offset.
        String content = SmsUtil.buildNearSmsListReq(chooseResult.getStartTime(),
                chooseResult.getEndTime(), chooseResult.getKeyword(), limit, offset);
        return singleNearRestore(new SmsRestoreNearRequest(content));
    }

    /**
     * A non-zero result or any exception yields null and sets the task's result: -2 for the
     * server's result, the exception's code otherwise. Errors are logged, not thrown.
     */
    protected SmsRestoreResponse singleNearRestore(SmsRestoreNearRequest request) {
        SmsRestoreResponse response = null;
        try {
            response = doNearSmsRestore(request);
            // This local result hides the field; the field is set only through this.result.
            int result = response.getResult();
            if (result != 0) {
                this.result = -2;
                return null;
            } else {
                return response;
            }
        } catch (Exception e) {
            LogUtil.e("SmsTaskAdapter", "singleRestore error ", e);
            // The exception is mapped to a code by ResultCodeUtil, and the method returns null
            // instead of throwing.
            this.result = ResultCodeUtil.parseResultCode(e);
        }
        return null;
    }
    private SmsRestoreResponse doNearSmsRestore(SmsRestoreNearRequest request)throws IOException {
        // Each request is posted to the nearsmslist path of the SMS URI roller.
        final BizURIRoller actURI = SmsUtil.getSmsURIRoller("pcs/v3/nearsmslist?ys=true");
        String content = postForText(actURI, request.toBytes(), true);
        // The response text is parsed into an SmsRestoreResponse; its result code is checked by
        // singleNearRestore.
        return new SmsRestoreResponse(content);
    }

    private void doRestoreCache() {
        // Regenerate where
        String where = SmsUtil.buildTimeAndKeywordWhere(chooseResult.getStartTime(),
                chooseResult.getEndTime(), chooseResult.getKeyword());
        String[] whereArgs = getWhereArgs();

        // Cache the locked state of every local sms
        SmsVisitor visitor = new SmsVisitor() {
            @Override
            public boolean onVisit(Sms sms, int idx, int total, int serial) {
                String key = SmsUtil.getSmsUid(sms);
                // A uid seen again overwrites the earlier locked value.
                cacheSmsKey2Locks.put(key, sms.getLocked());
                // Returning false stops the traversal once the task is cancelled.
                return !SelectedSmsRestoreTask.this.isCancelled();
            }
        }; 
        dao.traverseSms(visitor, where, whereArgs, null, -1, 0, this);
    }

}
