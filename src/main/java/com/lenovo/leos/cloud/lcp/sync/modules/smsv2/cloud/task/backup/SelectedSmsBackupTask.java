/*
 * Backs up the messages a user picked, either an explicit list or everything matching a time range
 * and keyword minus an exclusion list. After two mocked progress steps, resolveChooseResultData
 * takes the selection from the constructor or the task params and throws when neither has one.
 * mockProgress then moves progress into the network step. backupOtherMode fills one request in the
 * chosen mode and sends the remainder with singleBackup. Both modes flush through batchUploadSms
 * every MAX_UPLOAD_SMS_SIZE messages.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.io.IOException;
import java.util.List;

/**
 * 备份用户选择的短信列表
 */
public class SelectedSmsBackupTask extends SmsBackupTaskAdapter {

    public SelectedSmsBackupTask() {
        super(TaskID.BackupTaskID.SMS);
    }

    public SelectedSmsBackupTask(TaskID id) {
        super(id);
    }

    public SelectedSmsBackupTask(SmsChooseResult chooseResult) {
        this(TaskID.BackupTaskID.SMS);
        this.chooseResult = chooseResult;
    }

    @Override
    protected void startTaskWithSmoothProgress() throws BusinessException, IOException {
        start = System.currentTimeMillis();
        // Step 100 reports 1 and step 102 reports 41 plus virtualTaskProgressNumber; each mocked
        // step also pauses MOCK_SLEEP_TIME milliseconds and checks for cancel.
        mockProgressStep(100);
        mockProgressStep(102);
        resolveChooseResultData();
        //mock progress status
        mockProgress();
        checkCancelOperation();
        backupOtherMode();
        cost = System.currentTimeMillis() - start;
    }

    protected void resolveChooseResultData() throws UserCancelException {
        checkCancelOperation();
        if (chooseResult == null) {
            Object value = getParamList("PROBLEM_GET_SMS_CHOOSE_RESULT");
            if (value instanceof SmsChooseResult) {
                chooseResult = (SmsChooseResult) value;
            }
        }
        if (chooseResult == null) {
            // Without a selection there is nothing to back up, so the task fails with an unchecked
            // exception instead of returning.
            throw new IllegalArgumentException("Cant find chooseResult, can't do backup task!");
        }
    }


    private void backupOtherMode() throws UserCancelException, IOException {
        checkCancelOperation();
        SmsBackupRequest request = getDefSmsBackupRequest();
        checkCancelOperation();
        if (chooseResult.isSelectedAll()) {
            // isCheckAll makes the first fully successful batch in singleBackup clear the
            // incremental backup records.
            isCheckAll = true;
            doBackupSelectedAllSms(request);
        } else {
            doBackupBySmsList(request);
        }
        checkCancelOperation();
        singleBackup(request);
    }

    private void doBackupSelectedAllSms(final SmsBackupRequest request) {
        String where = getSelectWhereByTimeOrKeyword();
        String[] selectionArgs = getWhereArgs();
        // The count uses the same where clause but without selectionArgs; it is only the progress
        // denominator.
        final int allTotal = dao.getSmsSize(where, null);

        // Progress is index plus querySize over allTotal; exclusion uses List.contains, so it
        // depends on Sms equality.
        SmsVisitor visitor = new SmsVisitor() {
            // In select-all mode getSmsList holds messages to leave out. A message is queued when
            // this list is null or does not contain it.
            List<Sms> excludeIds = chooseResult.getSmsList();

            @Override
            public boolean onVisit(Sms model, int index, int total, int querySize) throws IOException {
                notifyStepProgress((index + querySize) * 1f / allTotal);
                if (model != null) {
                    if (excludeIds == null || !excludeIds.contains(model)) {
                        request.addSms(model);
                    }
                }
                if (!batchUploadSms(request))
                    return false;
                return !isCancelled();
            }
        };
        // Null models are not queued, but the batch check and the cancel check still run for them.
        dao.traverseSms(visitor, where, selectionArgs, null, -1, 0, this);
    }

    private String getSelectWhereByTimeOrKeyword() {
        return SmsUtil.buildTimeAndKeywordWhere(chooseResult.getStartTime(), chooseResult.getEndTime(), chooseResult.getKeyword());
    }

    private void doBackupBySmsList(SmsBackupRequest request) throws UserCancelException, IOException {
        LogUtil.d("doBackupBySmsList:start", System.currentTimeMillis() + "'");
        List<Sms> smsList = chooseResult.getSmsList();
        // A null list adds nothing, and backupOtherMode then sends an empty request, which
        // singleBackup returns from without a network call.
        if (smsList == null)
            return;
        int size = smsList.size();
        for (int i = 0; i < size; i++) {
            checkCancelOperation();
            // Progress is the position in the list, e.g. item 250 of 1000 reports 0.25 of the
            // network step.
            notifyStepProgress(i * 1f / size);
            request.addSms(smsList.get(i));
            // A failed batch upload stops the loop; the messages not yet queued are not added.
            if (!batchUploadSms(request))
                return;
        }
        LogUtil.d("doBackupBySmsList:end", System.currentTimeMillis() + "'");
    }
}
