/*
 * Backs up SMS for a chosen set of conversations, or for all conversations when none are supplied.
 * resolveSmsData takes the conversation list, exclusion ids and auto flag from the constructor or
 * task params and builds phone2ThreadIds. Then startTaskWithSmoothProgress gets a checksum
 * response, built locally for auto tasks and by startChecksumTask otherwise, and merges its
 * excluded ids. startActionTask walks the CAdd and then the Diff entries with one
 * SmsBackupContactVisitor. That visitor queries messages per month and address group, queues them
 * into a shared request that is flushed every MAX_UPLOAD_SMS_SIZE messages, and singleBackup sends
 * the remainder.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup;

import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.SmsLocalChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按照conversation备份
 */
public class SelectedConversationBackupTask extends SmsBackupTaskAdapter {

    /**
     * Conversations to back up; when still null after resolveSmsData reads the params, every
     * conversation is loaded and isCheckAll is set.
     */
    private List<SmsConversation> conversationList;

    /**
     * phone2ThreadIds解析ChecksumResponse时使用,表示SMS里面的address所对应的threadIds
     */
    private Map<String, List<Integer>> phone2ThreadIds = new HashMap<String, List<Integer>>();

    /**
     * excludeIds已经备份成功
     */
    private List<Integer> excludeIds;

    /**
     * Built during construction, after the superclass constructor has run, using whatever dao
     * holds at that point.
     */
    private SmsLocalChecksumBuilder localChecksumBuilder = new SmsLocalChecksumBuilder(dao);

    public SelectedConversationBackupTask() {
        this(TaskID.BackupTaskID.SMS);
    }

    public SelectedConversationBackupTask(TaskID id) {
        super(id);
    }

    /**
     * Either argument may be null; resolveSmsData then tries the matching task param.
     */
    public SelectedConversationBackupTask(List<SmsConversation> conversationList, List<Integer> excludeIds) {
        this(TaskID.BackupTaskID.SMS);
        this.conversationList = conversationList;
        this.excludeIds = excludeIds;
    }

    @Override
    protected void startTaskWithSmoothProgress() throws BusinessException, IOException {
        start = System.currentTimeMillis();
        // Must run before the checksum step, because it settles isAutoTask, conversationList and
        // phone2ThreadIds, which everything after depends on.
        resolveSmsData();
        ChecksumResponse ret;
        StepProgressListener listener = initStepProgressListener();
        if (isAutoTask) {
            LogUtil.devDebug(TAG, "startLocalAutoBackChecksumTask");
            ret = startLocalAutoBackChecksumTask(conversationList, listener);
        } else {
            ret = startChecksumTask(conversationList, listener, false);
        }

        // Ids the checksum reports as excluded are added to excludeIds, which is created if
        // absent, so the visitor skips those messages too.
        if (ret.getExcludeIds() != null && ret.getExcludeIds().size() > 0) {
            if (excludeIds == null)
                excludeIds = new ArrayList<Integer>();
            excludeIds.addAll(ret.getExcludeIds());
        }

        LogUtil.devDebug(TAG, "Get Checksum time:" + (System.currentTimeMillis() - start));
        startActionTask(ret);
        SmsIncrementalBackupManage.clear();
        cost = System.currentTimeMillis() - start;
        LogUtil.devDebug("IncrementalBackupManage", "Start backup Total time:" + cost);
    }

    /**
     * 本地模拟生成服务器checksum信息
     */
    protected ChecksumResponse startLocalAutoBackChecksumTask(List<SmsConversation> conversationList, StepProgressListener listener) throws UserCancelException, IOException {
        // Gives the builder the conversations and the shared lock cache before the build; a
        // non-zero result only sets this.result to -2, and the response is still returned and
        // used.
        localChecksumBuilder.setSmsConversation(conversationList);
        localChecksumBuilder.setCacheSmsKey2Locks(cacheSmsKey2Locks);
        checkCancelOperation();

        ChecksumResponse ret = localChecksumBuilder.buildLocalCheckSumResponse(listener, this);
        int result = ret.getResult();
        if (result != 0)
            this.result = -2;
        checkCancelOperation();
        return ret;
    }

    private StepProgressListener initStepProgressListener() {
        return new StepProgressListener() {
            @Override
            public boolean onStepProgress(int step, int totalStep, Bundle progress) {
                // Maps step over totalStep to a fraction, e.g. step 3 of 4 gives 0.75, and returns
                // false once the task is cancelled so the caller can stop.
                SelectedConversationBackupTask.this.notifyStepProgress(step * 1f / totalStep);
                return !SelectedConversationBackupTask.this.isCancelled();
            }
        };
    }

    private void resolveSmsData() throws UserCancelException {
        checkCancelOperation();
        // A true isAutoTask is never overridden; the param is read only while the flag is false.
        if (!isAutoTask) {
            Object value = getParamList("isAutoTask");
            if (value instanceof Boolean) {
                isAutoTask = (Boolean) value;
            }
        }

        if (conversationList == null) {
            Object value = getParamList("PROBLEM_GET_SMS_CONVERSATION");
            if (value instanceof List<?>) {
                conversationList = (List<SmsConversation>) value;
            }
        }
        checkCancelOperation();
        // Reached only when neither the constructor nor the params supplied a list, so the whole
        // mailbox is checked; singleBackup later uses isCheckAll to clear the incremental records
        // once.
        if (conversationList == null) {
            isCheckAll = true;
            conversationList = getAllConversation();
        }

        checkCancelOperation();
        if (excludeIds == null) {
            Object value = getParamList("PROBLEM_GET_SMS_EXCLUDE_IDS");
            if (value instanceof List<?>) {
                excludeIds = (List<Integer>) value;
            }
        }

        resolveSmsPhone2ThreadIdsMap();

    }

    /**
     * 将addressList转换成Map
     */
    private void resolveSmsPhone2ThreadIdsMap() {
        // Groups thread ids under the formatted address, so one phone with two conversations maps
        // to a list of two ids; conversations whose address formats to null are skipped.
        for (SmsConversation sc : conversationList) {
            String phone = SmsUtil.formatPhone(sc.getAddress());
            if (phone == null)
                continue;
            List<Integer> threadIds = phone2ThreadIds.get(phone);
            if (threadIds == null) {
                threadIds = new ArrayList<Integer>();
                phone2ThreadIds.put(phone, threadIds);
            }
            threadIds.add(sc.getThreadId());
        }
    }

    private List<SmsConversation> getAllConversation() {
        return dao.queryConversation(-1, 0);
    }

    private void startActionTask(ChecksumResponse csResponse) throws BusinessException, IOException {
        // Identical data sets result to 0, but the mock progress and both traversals still run.
        if (!csResponse.hasCAdd() && !csResponse.hasDiff()) {
            this.result = 0; // 两边完全相同,不需要做任何操作
        }
        mockProgress();
        batchUploadSms(csResponse);
    }

    private void batchUploadSms(ChecksumResponse csResponse) throws UserCancelException, IOException {
        // CAdd类型的数据,直接全部备份上传
        checkCancelOperation();

        // A single request and visitor serve both traversals, so batching and the lastQueryTotal
        // progress offset carry over from CAdd into Diff.
        SmsBackupRequest request = getDefSmsBackupRequest();
        SmsBackupContactVisitor backupVisitor = initBackupVisitor(request);
        csResponse.traverseContactCAdd(backupVisitor);

        checkCancelOperation();
        // diff类型的数据比对后,把diff中本地多余的数据备份上传
        csResponse.traverseContactDiff(backupVisitor);
        checkCancelOperation();
        // Sends whatever is left below the batch threshold after both traversals.
        singleBackup(request);
        notifyProgress(1f);
    }

    private SmsBackupContactVisitor initBackupVisitor(SmsBackupRequest request) {
        SmsBackupContactVisitor backupVisitor = new SmsBackupContactVisitor();
        // allTotal counts every message in the selected conversations and is the denominator for
        // per-message progress.
        String where = SmsUtil.buildSmsConversWhere(conversationList);
        int allTotal = dao.getSmsSize(where, null);
        backupVisitor.setAllTotal(allTotal);
        backupVisitor.setRequestBody(request);
        return backupVisitor;
    }

    /**
     * Turns each checksum entry, a month plus its addresses, into a database query and feeds the
     * matching messages into requestBody.
     */
    public class SmsBackupContactVisitor implements ChecksumResponse.Visitor {
        private SmsBackupRequest requestBody;
        private int allTotal = 0;
        /**
         * Running sum of query sizes from earlier visits, so progress keeps rising across months
         * instead of restarting.
         */
        private int lastQueryTotal = 0;

        private SimpleDateFormat df = new SimpleDateFormat("yyyyMM");

        @Override
        public void onVisit(float progress, String month, String... android) {
            if (isCancelled()) {
                return;
            }

            long tempTime = System.currentTimeMillis();
            // Sorts the caller's address array in place, which fixes the order of ids in the
            // thread_id clause.
            Arrays.sort(android);

            String whereTime = buildMonthDateWhere(month);
            // The result has the form " thread_id in ( '12','15' )  and date>=S and date<E ",
            // where S and E are the month bounds in epoch milliseconds.
            String where = buildSmsPhoneWhereByConvers(conversationList, android) + whereTime;
            int querySize = dao.getSmsSize(where, null);
            dao.traverseSms(visitor, where, null, null, -1, 0, null);
            LogUtil.devDebug("IncrementalBackupManage", "construct Requestbody cost:" + (System.currentTimeMillis()
                    - tempTime) + " size=" + querySize);
            lastQueryTotal += querySize;
        }

        private SmsVisitor visitor = new SmsVisitor() {

            @Override
            public boolean onVisit(Sms model, int index, int totalCount, int querySize) throws IOException {
                // Ids in excludeIds are skipped entirely and do not advance the progress report.
                if (excludeIds != null && excludeIds.contains(model.getId()))
                    return true;
                // Position is index plus querySize plus the earlier visits' total, divided by
                // allTotal to give the fraction across the whole backup.
                int readPosition = index + querySize + lastQueryTotal;
                notifyStepProgress(readPosition * 1f / allTotal);
                String p = SmsUtil.formatPhone(model.getAddress() == null ? "" : model.getAddress());
                // Only messages whose address formats to a non-empty phone are queued, but the
                // batch check below runs for every visited message.
                if (!TextUtils.isEmpty(p)) {
                    requestBody.addSms(model);
                }
                // Argument type picks the adapter's batchUploadSms(SmsBackupRequest), which
                // uploads once 1000 messages are queued; false ends the traversal.
                if (!batchUploadSms(requestBody))
                    return false;
                return !isCancelled();
            }
        };

        private String buildSmsPhoneWhereByConvers(List<SmsConversation> smsConvList, String... address) {
            // With no conversations and no addresses the clause " 1=1 " matches every row.
            if (smsConvList == null && address == null)
                return " 1=1 ";
            StringBuilder threadIds = new StringBuilder();
            threadIds.append(" thread_id in ( ");
            //get threadId by address
            for (String a : address) {
                findThreadId(smsConvList, threadIds, a);
            }
            // Drops the trailing comma left by the last appended id and closes the list, e.g. "
            // thread_id in ( '12','15', " becomes " thread_id in ( '12','15' ) ".
            return (",".equals(threadIds.substring(threadIds.length() - 1, threadIds.length())) ? threadIds.delete(threadIds.length() - 1, threadIds.length()) : threadIds).append(" ) ").toString();
        }

        private void findThreadId(List<SmsConversation> smsConvList, StringBuilder threadIds, String a) {
            if (smsConvList == null) { //null 表示查询所有短信
                getThreadIdByPhone(threadIds, a);
            } else {
                getThreadIdByConversation(smsConvList, threadIds, a);
            }
        }

        private void getThreadIdByConversation(List<SmsConversation> smsConvList, StringBuilder threadIds, String a) {
            boolean hasData = false;
            // The lookup needs the exact string used as a key in phone2ThreadIds; when no ids are
            // found the database is asked for the thread of that phone.
            List<Integer> tids = phone2ThreadIds.get(a);
            if (tids != null) {
                for (Integer id : tids) {
                    hasData = true;
                    threadIds.append("'").append(id).append("',");
                }
            }
            if (!hasData) {
                getThreadIdByPhone(threadIds, a);
            }
        }

        private void getThreadIdByPhone(StringBuilder threadIds, String a) {
            if (TextUtils.isEmpty(a)) //防止空短信
                return;
            // The returned thread id is appended as given, with no check on its value.
            int threadId = dao.queryThreadIdByPhoneNumber(a);
            threadIds.append("'").append(threadId).append("',");
        }

        /**
         * built time condition: like " and date>=*** and date<***"
         */
        private String buildMonthDateWhere(String month) {
            Calendar calendar = Calendar.getInstance();
            try {
                // The month string has the "yyyyMM" pattern and gives the first instant of that
                // month in the default time zone; if parsing fails, a warning is logged and the
                // calendar keeps the current time.
                calendar.setTime(df.parse(month));
            } catch (ParseException e) {
                LogUtil.w(e);
            }
            String start = String.valueOf(calendar.getTimeInMillis());
            // The end bound is exactly one calendar month later, and the range is half-open, so a
            // message at the end instant falls into the next month.
            calendar.add(Calendar.MONTH, 1);
            String end = String.valueOf(calendar.getTimeInMillis());

            StringBuilder where = new StringBuilder();
            where.append(" and ").append("date").append(">=").append(start).append(" and ");
            where.append("date").append("<").append(end);
            return where.toString();
        }

        public void setRequestBody(SmsBackupRequest requestBody) {
            this.requestBody = requestBody;
        }

        public void setAllTotal(int allTotal) {
            this.allTotal = allTotal;
        }

        public void setLastQueryTotal(int lastQueryTotal) {
            this.lastQueryTotal = lastQueryTotal;
        }
    }

}
