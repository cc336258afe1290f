/*
 * Runs the shared first phase of a call-log cloud task. It summarizes local call records by month
 * and number, posts that summary to the server's checksum endpoint, and passes the parsed reply to
 * the subclass through onStartCalllogTask only if the comparison succeeded. startTask drives this
 * sequence. Each progress step it sets selects the band of the 0–100 range into which
 * notifyProgress scales a fraction. Filling the summary also fills uid2id for subclasses, and the
 * inherited add and update counters feed both the result bundle and the change number.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.impl.CalllogDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CalllogTask extends CloudTask {

    /**
     * Progress-step codes given to setProgressStep. notifyProgress switches on them to choose a
     * percent band, so a new code needs its own case or it falls through to the raw pass-through.
     */
    public static final int STATUS_CALLLOG_NORMAL     = 50;
    public static final int STATUS_CALLLOG_DIFF_DB    = 51;
    public static final int STATUS_CALLLOG_DIFF_NET   = 52;
    public static final int STATUS_CALLLOG_TASK_ENCRPYT = 53;
    public static final int STATUS_CALLLOG_TASK_GZIP   = 54;
    public static final int STATUS_CALLLOG_TASK_DB     = 55;
    public static final int STATUS_CALLLOG_TASK_NET    = 56;

   
    /**
     * Filled while the checksum body is built: each kept record's uid maps to its local id as a
     * string.
     */
    protected Map<String,String> uid2id =  new HashMap<String,String>();
    protected long cost;
    protected long start;
    /**
     * Sent to the server as the autoback query parameter.
     */
    protected Boolean isAutoTask = false;
    protected CalllogDao calllogDao = new CalllogDaoImpl();
    /**
     * Null until startTask runs the comparison; getChecksumResponse exposes it to callers.
     */
    protected CalllogChecksumResponse checksum;
    protected List<String> blackList;
    
    public CalllogTask(TaskID id) {
        super(id);
    }

    @Override
    protected void startTask() throws UserCancelException, IOException {
        // With step 1 set, notifyProgress reports 0 until the comparison sets its own step.
        setProgressStep(1);// step 1

        start = System.currentTimeMillis();
        // The finally block sets the final step even when the comparison throws or the user
        // cancels, so any later progress report gives 100.
        try {
            checksum = startCompareCalllog();
            // startCompareCalllog sets the inherited result to -2 on a server-side failure, which
            // skips the subclass phase.
            if (result == 0) {
                onStartCalllogTask(checksum); 
            } 
        }finally{
            setProgressStep(Integer.MAX_VALUE);// 100
        }
    }
    
    public CalllogChecksumResponse getChecksumResponse(){
        return checksum;
    }
    
    /**************************************checksum start**************************************/
    
    protected CalllogChecksumResponse startCompareCalllog() throws UserCancelException, IOException {
        // A nonzero server result marks the task failed, but the response is still returned and
        // stored.
        CalllogChecksumResponse checksum = doCallogCompare();
        if(checksum.getResult() != 0){
            result = -2;
        }
        return checksum;
    }
    
    protected CalllogChecksumResponse doCallogCompare() throws IOException, UserCancelException{
        setProgressStep(CalllogTask.STATUS_CALLLOG_DIFF_DB);
        CalllogChecksumRequest request = buildGroupCheckSumRequest(mContext);
        // The revert flag is true only when this task's id is the call-log restore id.
        String path = "callhistory/api/v2/checksum?ys=true&autoback="+isAutoTask+"&revert="+(taskId == TaskID.RestoreTaskID.CALLLOG);
        LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
        BizURIRoller uriRoller = new BizURIRoller(LDSUtil.getCalllogServer(), path, lenovoId, "sms.cloud.lps.lenovo.com");
        // Switching the step before the post moves later progress reports into the 15–20 band.
        setProgressStep(CalllogTask.STATUS_CALLLOG_DIFF_NET);
        String text = postForText(uriRoller, request.toBytes(), true);
        return new CalllogChecksumResponse(text);
    }

    /**
     * Groups records as the traversal delivers them, ordered by "date", into yyyyMM months. A
     * month is flushed when the month string changes. Example: one month's sorted list A(10),
     * A(20), B(30) adds (month, A, 2, 30) and then (month, B, 1, 30).
     */
    protected CalllogChecksumRequest buildGroupCheckSumRequest(Context context) throws UserCancelException{
        final String devId = LSFUtil.getDeviceId();
        final CalllogChecksumRequest body = new CalllogChecksumRequest(devId);
        
        calllogDao.traverseAllCalllog(new CalllogDao.Visitor() {
            List<Calllog> calllogList = new ArrayList<Calllog>();
            String lastMonth = null;
            String curMonth = null;
            String lastCalllogUid = null;
            String curCalllogUid = null;
            SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
            
            @Override
            public boolean onVisit(Calllog calllog, int index, int count) {
                // In the DIFF_DB step this fraction scales to 0–15. For example, index 49 of 100
                // gives 0.5, which becomes 7 after truncation.
                notifyProgress(1 * ((index + 1)*1.0f / count));
                curCalllogUid = calllog.uid();
                // consecutive records with the same uid are duplicates and get deleted
                if(lastCalllogUid != null && lastCalllogUid.equals(curCalllogUid)){
                    calllogDao.delCalllog(calllog.id);
                }else{
                    // This branch runs only for a record whose uid differs from the previous one,
                    // so each kept record gets one entry.
                    uid2id.put(calllog.uid(), String.valueOf(calllog.id));
                    curMonth = df.format(new Date(calllog.date));
                    // lastMonth still holds the previous month here, because it is updated only
                    // after the flush, so buildRequest tags the finished month correctly.
                    if (lastMonth != null && !lastMonth.equals(curMonth)) {
                        buildRequest();
                        calllogList.clear();
                        calllogList.add(calllog);
                    } else {
                        calllogList.add(calllog);
                    }
                    lastMonth = curMonth;
                    lastCalllogUid = calllog.uid();
                }
                // This check runs on every visit, including deleted records, so the final month is
                // flushed at the last index even when the last record was removed.
                checkbuildRequest(index, count);
                
                // Returning false stops the traversal; the cancel check after it then throws.
                return !isCancelled();
            }
            
            private void checkbuildRequest(int index, int count) {
                if (index == count - 1 && calllogList.size() > 0) {
                    buildRequest();
                }
            }
            
            // When called from the final check, lastMonth already equals the current month, so the
            // last group gets the right key.
            private void buildRequest() {
                String lastNumber = null;
                Collections.sort(calllogList, new Calllog.CalllogComparator());
                int count = 0;
                long sumDate = 0;
                // Only adjacent equal numbers are merged. The first item takes the else branch
                // because lastNumber is null, so count starts at 1.
                for (int i = 0, l = calllogList.size(); i < l; i++) {
                    Calllog item = calllogList.get(i);
                    String number = item.number;
                    if (lastNumber != null && !lastNumber.equals(number)) {
                        body.addMonthData(lastMonth, lastNumber, count, sumDate,null);
                        count = 1;
                        sumDate = item.date;
                    } else {
                        count++;
                        sumDate += item.date;
                    }
                    lastNumber = number;
                }
                // count is 0 only when the list is empty, so an empty list adds nothing.
                if (count > 0) {
                    body.addMonthData(lastMonth, lastNumber, count, sumDate,null);
                }
            }
        }, "date");
        
        // On cancel, the partly built body is thrown away and the task aborts with an exception.
        if (isCancelled()) {
            throw new UserCancelException();
        }
        
        return body;
    }
    
    /**************************************checksum end**************************************/
    
    /**
     * Called once the checksum comparison has succeeded.
     */
    protected abstract void onStartCalllogTask(CalllogChecksumResponse compareResult) throws UserCancelException, IOException;
    
    @Override
    protected void notifyProgress(float value) {
        // Truncating casts drop fractions. For example, TASK_NET with 0.5 gives 37 + 24 = 61.
        int step = getProgressStep();
        switch (step) {
            case Integer.MAX_VALUE:// 100
                super.notifyProgress(100.0f);
                break;
            case 1 :// 0
                super.notifyProgress(0.0f);
                break;
            case CalllogTask.STATUS_CALLLOG_DIFF_DB :// 0-15
                super.notifyProgress((int) (15 * value));
                break;
            case CalllogTask.STATUS_CALLLOG_DIFF_NET :// 15-20
                super.notifyProgress((int) (5 * value) + 15);
                break;
            case CalllogTask.STATUS_CALLLOG_TASK_ENCRPYT :// 21
                super.notifyProgress(21.0f);
                break;
            case CalllogTask.STATUS_CALLLOG_TASK_GZIP :// 22
                super.notifyProgress(22.0f);
                break;
            case CalllogTask.STATUS_CALLLOG_TASK_DB :// 23-24
                super.notifyProgress((int) (1 * value) + 23);
                break;
            case CalllogTask.STATUS_CALLLOG_TASK_NET :// 24-99
                super.notifyProgress((int) (75 * value) + 24);
                break;
            default:
                super.notifyProgress(value);
                break;
        }
    }
    
    @Override
    public Bundle getParams() {
        Bundle bundle = super.getParams();
        // Adds the inherited add and update counters under add_num and update_num.
        bundle.putInt("add_num", countOfAdd);
        bundle.putInt("update_num", countOfUpdate);
        return bundle;
    }
    
    /**
     * Returns null when no problemResolver is set; otherwise returns whatever it resolves for the
     * key with a null second argument.
     */
    protected Object getParamList(String key) {
        Object list = null;
        if (null != problemResolver) {
            list = problemResolver.resolve(key, null);
        }
        return list;
    }
    
    @Override
    protected int getChangeNumber() {
        return this.countOfAdd + this.countOfUpdate;
    }

    @Override
    protected boolean isTrackEvent() {
        return true;
    }
}
