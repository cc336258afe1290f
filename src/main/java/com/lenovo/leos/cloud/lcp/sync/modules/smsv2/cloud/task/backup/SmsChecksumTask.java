/*
 * Computes the checksum of the local SMS conversations so they can be compared with the cloud.
 * startTaskWithSmoothProgress loads every conversation through dao, unless a list is already held,
 * and groups thread ids by formatted phone. It then hands the conversations to the inherited
 * startChecksumTask and keeps the ChecksumResponse for getSmsChecksumResp. Progress goes through a
 * StepProgressListener that also stops the work once the task is cancelled.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.SmsLocalChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.AbsSmsChecksumTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地索引计算任务
 * 
 *    <h1>Algorithm steps:</h1>
 * 
 * <pre>
 * 
 *    Step 1. [Resolve Local Checksum]
 *             1.1 Load all SmsConversation: conversationList;
 *             1.2 Build local checksum: smsChecksumResp;
 * 
 * </pre>
 */
public class SmsChecksumTask extends AbsSmsChecksumTask {

    private static final String                 TAG                = "SmsChecksumTask";
    
    /**
     * Formatted phone to the thread ids of every conversation whose address formats to it, so
     * several threads can share one key; it is filled in resolveSmsPhone2ThreadIdsMap and is not
     * cleared between runs.
     */
    private Map<String, List<Integer>>          phone2ThreadIds    = new HashMap<String, List<Integer>>();

    private SmsLocalChecksumBuilder             localChecksumBuilder;

    private List<SmsConversation>               conversationList;

    /**
     * Stays null until startTaskWithSmoothProgress completes, so the getter returns null before
     * then or after a failed run.
     */
    ChecksumResponse  smsChecksumResp ;
    public ChecksumResponse getSmsChecksumResp() {
        return smsChecksumResp;
    }

    public SmsChecksumTask(TaskID taskId) {
        super(taskId);
        // dao is read only after super(taskId) returns, so the builder gets whatever the base
        // constructor left in that field.
        localChecksumBuilder = new SmsLocalChecksumBuilder(dao);
    }

    public SmsChecksumTask() {
        // Passes a null task id on to the superclass.
        this(null);
    }

    @Override
    protected void startTaskWithSmoothProgress() throws BusinessException, IOException {
        // The start time is used only for the debug log of how long the checksum took.
        long time = System.currentTimeMillis();
        resolveSmsData();
        StepProgressListener progressListener = initStepProgressListener();
        // Each run overwrites any earlier response.
        smsChecksumResp = startChecksumTask(conversationList, progressListener, false);
        LogUtil.devDebug(TAG, "Get Checksum time:" +( System.currentTimeMillis() - time));
    }

    private StepProgressListener initStepProgressListener() {
        return new StepProgressListener() {
            @Override
            public boolean onStepProgress(int step, int totalSteps, Bundle params) {
                // Converts the step count to a fraction, e.g. step 3 of 12 gives 0.25; totalSteps
                // of 0 gives a float infinity or NaN rather than an exception.
                SmsChecksumTask.this.notifyStepProgress(1.0f * step / totalSteps);
                // Returning false tells the checksum work to stop, which happens once the task is
                // cancelled.
                return !SmsChecksumTask.this.isCancelled();
            }
        };
    }

    private void resolveSmsData() throws UserCancelException {
        // Cancellation is checked before the possibly slow query and again before the map is
        // built.
        checkCancelOperation();
        // A list that is already held is reused; only a null list triggers a query.
        if (null == conversationList) {
            conversationList = getAllConversation();
        }
        checkCancelOperation();
        resolveSmsPhone2ThreadIdsMap();
    }
    private void resolveSmsPhone2ThreadIdsMap() {
        for (SmsConversation conversation : conversationList) {
            // Addresses for which formatPhone returns null are left out of the map.
            String formatPhone = SmsUtil.formatPhone(conversation.getAddress());
            if (formatPhone != null) {
                List<Integer> list = phone2ThreadIds.get(formatPhone);
                if (null == list) {
                    list = new ArrayList<Integer>();
                    phone2ThreadIds.put(formatPhone, list);
                }
                list.add(conversation.getThreadId());
            }
        }
    }
    private List<SmsConversation> getAllConversation() {
        return dao.queryConversation(-1, 0);
    }

    /**
     * Left empty, so the fractions the listener reports reach no one through this class.
     */
    @Override
    protected void notifyStepProgress(float progress) {
    };
}
