/*
 * Base task for the birthday and reminder support sync. startTask calls taskInitAction and runs
 * the subclass's startCalendarSupportTask only when init allows it. A finally block then persists
 * the private database, clears the task cache and sets STATUS_END whether or not an exception
 * occurred. Progress is tracked by phase: setProgressStatus records a step code and calls
 * onStepProgress, which maps the phase and fraction to a 0–100 band and forwards it under a lock
 * to the listener. The HttpProvider methods delegate to CloudTask's HTTP helpers so protocol
 * builders can send requests through the task.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.task;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackExceptionUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportTaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.privatedata.CalendarSupportDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.HttpProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 日历同步任务的抽象类
 */
public abstract class AbsCalendarSupportSyncTask extends CloudTask implements HttpProvider{

    public AbsCalendarSupportSyncTask() {
    }

    public static final String TAG = "LcpCalendarTask";

    //进度状态
    public static final int STATUS_BEFORE_START = 0;
    /**
     * These are step codes, not percentages; onStepProgress maps each one to a percent.
     */
    public static final int STATUS_START = 1;
    public static final int STATUS_ONGOING = 1000; //同步中的进度，具体见下面
    public static final int STATUS_END = 10000;
    /**
     * ONGOING codes lie between STATUS_ONGOING and STATUS_END so that every switch case stays
     * distinct.
     */
    public static final int ONGOING_CHECKSUM = 1001;//发送获取客户端和服务器checksum的请求
    public static final int ONGOING_DOACTION = 1002;//发送服务器端同步backup和restore的请求，并进行数据的本地更新
    public static final int ONGOING_HANDLERESULT = 1003;//处理restore数据，并保存

    //注意，修改STATUS_END的时候，需要注意确保唯一性

    public StepProgressListener stepProgressListener;

    /**
     * Set to false when taskInitAction refuses; the subclass returns it from isTrackEvent.
     */
    protected boolean bNeedToSync = true; //用于后面打点的时候，判断判断本次同步是否应该有统计

    @Override
    protected void startTask() throws BusinessException, IOException{
        long begin = System.currentTimeMillis();
        try {
            // Exceptions from init or from the subclass task propagate to the caller, but the
            // finally block still runs first.
            bNeedToSync = taskInitAction();
            if (bNeedToSync) {
                startCalendarSupportTask();
            }
        } finally { 
            // Data is persisted before STATUS_END is set, and the elapsed time is logged last.
            saveData();
            taskFinishAction();
            LogUtil.d(TAG, "===>同步生日提醒结束，耗时:" + (System.currentTimeMillis() - begin) + "毫秒");
        }
    }

    //进行持久化
    private void saveData() {
        try {
            // Failures are only logged so that a persist error cannot replace an exception already
            // in flight; the cache is cleared in either case.
            CalendarSupportDBHelper.persist(currentUser);
        } catch (Exception e) {
            LogUtil.w(e);
        }
        CalendarSupportTaskCache.clear();
    }

    protected abstract void startCalendarSupportTask() throws  AuthenticationException, UserCancelException, IOException, BusinessException;


    @Override
    public boolean onStepProgress(int step, int maxStep, Bundle extra) {
        // When step does not exceed maxStep, stepF lies in [0,1]; maxStep 0 leaves it at 0 instead
        // of dividing.
        float stepF = 0;
        if (maxStep > 0) {
            stepF = ((float) step) / maxStep;
        }
        // Bands: checksum 1–31, doaction 31–81, handleresult 81–91. Example: in ONGOING_DOACTION
        // with step 3 of 6, stepF is 0.5 and progress is (int)25 + 31 = 56.
        switch (curProgressStep) {
            case STATUS_BEFORE_START:
                break;
            case STATUS_START:// 0 -> 1 
                notifyProgress(0);
                break;
            case ONGOING_CHECKSUM:// 1 -> 31 
                notifyProgress((int)(30 * stepF) + 1);
                break;
            case ONGOING_DOACTION:// 31 -> 81
                notifyProgress((int)(50 * stepF) + 31);
                break;
			case ONGOING_HANDLERESULT:// 81 -> 91
                notifyProgress((int)(10 * stepF) + 81);
                break;
            case STATUS_ONGOING:
                notifyProgress(1);
                break;
            case STATUS_END:
                notifyProgress(100);
                break;
            default:
                break;
        }
        // Always returns false, whatever the step.
        return false;
    }

    @Override
    protected void notifyProgress(float progress) {
        if (stepProgressListener != null) {
            // The lock serialises listener calls; progress is truncated to int and reported out of
            // 100 with no extras.
            lockForStep.lock();
            try {
                stepProgressListener.onStepProgress((int) progress, 100, null);
            } finally {
                lockForStep.unlock();
            }
        }
    }
    
    private Lock lockForStep = new ReentrantLock();

    @Override
    public void setProgressStatus(int progressStep) {
        super.setProgressStep(progressStep);
        // Reports the start of the new phase, e.g. ONGOING_CHECKSUM gives 1 and
        // ONGOING_HANDLERESULT gives 81.
        onStepProgress(0, 1, null);
    }

    protected boolean taskInitAction() {
        //判断此时是否可以进行同步
        if (!CalendarSupportUtils.isSyncAvailable()) {
            // Sets result to 1 and returns false, so startTask skips the sync while its finally
            // block still persists and ends the task.
            result = 1;
            return false;
        }
        try {
            // A database init failure is handled the same way as sync being unavailable.
            CalendarSupportDBHelper.init(currentUser);
        } catch (Exception e) {
            result = 1;
            return false;
        }
        // The return value is not used here.
        getUserName();
        // STATUS_START is set only after both checks pass.
        setProgressStep(STATUS_START);
        return true;
    }

    protected void taskFinishAction() {
        // Uses setProgressStep rather than setProgressStatus, so this class makes no
        // onStepProgress call here.
        setProgressStep(STATUS_END);
    }

    @Override
    public String post(URIRoller uriRoller, MultipartEntity entity) throws IOException{
        // Each HttpProvider method forwards directly to the matching CloudTask request helper.
        return postForText(uriRoller, entity);
    }

    @Override
    public String post(URIRoller uriRoller, byte[] requestData, boolean gzip) throws IOException{
        return postForText(uriRoller, requestData, gzip);
    }

    @Override
    public String get(URIRoller uriRoller, boolean gzip) throws IOException{
        return getForText(uriRoller, gzip);
    }

    @Override
    public HttpResponse getForHttpResponse(URIRoller uriRoller) throws IOException {
        return get(uriRoller);
    }

    @Override
    public byte[] getB(URIRoller uriRoller, boolean gzip) throws IOException {
        return getForBytes(uriRoller, gzip);
    }

    @Override
    public void trackEvent() {
        // Reads the root-cause text first, then sends the track type, result, time cost and the
        // subclass's change count.
        final String trackExceptionInfo = TrackExceptionUtil.getRootCauseException();
        LcpConfigHub.init().getTrackService().tractExternalEvent(trackType, getResult(), (int) getTimeCost(),
                getChangeNumber(), "", trackExceptionInfo);
    }
}
