/*
 * Base class for tasks that talk to the cloud over HTTP. start() records the start time, reads
 * through resolveData whether the run is automatic, notifies listeners, then runs the subclass's
 * startTask. Any exception is turned into a result code before finish is reported. The HTTP
 * helpers share one HttpRequestMachine and add byte counts to realFlow and gzipFlow, which
 * getParams puts into every progress bundle. Cancelling sets a volatile flag, turns off requests
 * for the thread recorded in notifyStart, and cancels the registered PilotFutures and the network
 * executor; notifyFinish turns requests back on for that thread.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.base.lib.net.NetworkEx;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRollerUtil;
import com.lenovo.leos.cloud.lcp.common.track.TrackExceptionUtil;
import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.SmoothProgress;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TrackableTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.PilotResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TaskResultCodeUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;

public abstract class CloudTask extends TrackableTask implements NetworkTaskExecutor.ExecuteListener,
        HttpRequestMachine.RequestIntercepter {
    
    protected Context mContext;
    protected int result = 0;
    protected String currentUser;
    protected TaskID taskId;
    /**
     * Volatile so that a cancel() from another thread is seen by the task thread when it polls
     * isCancelled.
     */
    private volatile boolean cancelled = false;
    protected NetworkTaskExecutor networkExecutor;
    private HttpRequestMachine httpMachine;
    
    /**
     * Set in notifyStart. If cancel runs before that, it is still 0 when passed to turnOffRequest.
     */
    protected long currentThreadId;
    
    protected SmoothProgress smoothProgress;
    protected int curProgressStep;
    protected long startTime;
    
    protected static final int DEFAULT_PROGRESS_TOTAL = 100;
    
    public CloudTask(){
        this(null);
    }
    
    public CloudTask(TaskID taskId){
        networkExecutor = new NetworkTaskExecutor(this);
        // Must be assigned before the SmoothProgress below is built, because it is passed to that
        // constructor; each callback forwards with a fresh getParams bundle.
        smoothProgressListener = new SmoothProgress.ProxyListener() {
            
            @Override
            public void onProgress(int progress, int max) {
                if(progressListener != null) {
                    Bundle bundle = getParams();
                    progressListener.onProgress(progress, max, bundle);
                }
            }
        };
        
        smoothProgress = new SmoothProgress(smoothProgressListener);
        this.taskId = taskId;
        this.mContext = ContextUtil.getContext();
        httpMachine = new HttpRequestMachine();
        // Registers this task as the interceptor, so beforeRequest and afterRequest at the end of
        // the class are called around requests.
        httpMachine.setRequestIntercepter(this);
    }
    
    
    /**
     * A manual task ignores the switch, so only an automatic task needs it on; either way Wi‑Fi is
     * required. isAutoTask is only set in resolveData, so before start it reads as manual.
     */
    protected boolean isDoSyncPhoto() {
        boolean isDo = SyncSwitcherManager.readBoolean("CONTACT_SYNC_PORTRAIT_ON_WIFI", false) || !isAutoTask;
        
        return isDo && NetworkEx.isWifi();
    }
    
    protected String postForText(URIRoller roller, MultipartEntity enity) throws IOException {
        byte[] response = httpMachine.postForBytes(roller, enity);
        return new String(response, "UTF-8");
    }
    
    /**
     * With byteEncode, a 1000-byte body gzipped to 300 adds 1000 to realFlow and 300 to gzipFlow;
     * then the response adds its received size to realFlow and its size after ungzip to gzipFlow.
     * An IllegalStateException from ungzip is printed, and the raw response is decoded instead.
     */
    protected String postForText(URIRoller roller, byte[] enity, boolean byteEncode) throws IOException {
        byte[] sendData = enity;
        byte[] response;
        
        if(byteEncode) {
            sendData = GzipUtil.gzip(sendData);
        }
        
        // Counted before sending, so a post that throws has still added the request sizes.
        realFlow = realFlow + enity.length;
        gzipFlow = gzipFlow + sendData.length;
        
        response = httpMachine.postForBytes(roller, sendData);
        realFlow = realFlow + response.length;
        
        if(byteEncode) try {
            response = GzipUtil.ungzip(response);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        
        gzipFlow = gzipFlow + response.length;
        
        return new String(response, "UTF-8");
    }
    
    protected HttpResponse get(URIRoller roller) throws IOException{
        
        return httpMachine.get(roller);
    }
    
    protected String getForText(URIRoller roller, boolean byteEncode ) throws IOException{
        byte[] response = getForBytes(roller, byteEncode);
        return new String(response, "UTF-8");
    } 
    
    /**
     * realFlow gets the received size and gzipFlow the size after optional ungzip; unlike
     * postForText, an ungzip failure propagates to the caller.
     */
    protected byte[] getForBytes(URIRoller roller, boolean byteEncode ) throws IOException{
        byte[] response = httpMachine.getForBytes(roller);
        
        realFlow = realFlow + response.length;
        
        if(byteEncode) {
            response = GzipUtil.ungzip(response);
        }
        
        gzipFlow = gzipFlow + response.length;
        
        return response;
    }
    
    /**
     * An exception from resolveData, notifyStart or startTask gives result 1 if cancelled, else
     * the parsed code. In finally, a positive countOfTotal equal to countOfAdd+countOfUpdate
     * forces result 0 even after an exception (total 10, add 4, update 6 gives 0). Otherwise the
     * result is kept, or set to 1 if cancelled.
     */
    @Override
    public void start() {
        super.start();
        // startTime is set here, so getTimeCost measures from this point.
        SettingTools.saveLong("lastOperationTime", startTime = System.currentTimeMillis());
        try {
            resolveData();
            notifyStart();
            startTask();
        } catch (Exception e) {
            result = isCancelled() ? 1 :ResultCodeUtil.parseResultCode(e);
            TrackExceptionUtil.currentTaskException(e);
            LogUtil.e(e);
        }finally {
            if(countOfTotal == 0 || countOfTotal != countOfAdd + countOfUpdate) {
                setResult(isCancelled() ? 1:result);
            }
            if(countOfTotal > 0 && (countOfTotal == countOfAdd+countOfUpdate)) {
                setResult(0);
            }
            notifyFinish();
            if(TaskResultCodeUtil.isBuzzError(result)) {
                LogUtil.e(toString()+ ", ERROR RESULT:" + result);
            }else {
                LogUtil.i(toString() + ", result:" + result + ", cost:" + this.getTimeCost());
            }
            // Only in debug mode does an auth error trigger a log upload.
            if(LogUtil.isDebugModel() && TaskResultCodeUtil.isAuthError(result)){
                LogUtil.upload("认证失败的自动反馈", true);
            }
            LogUtil.d("roller", "last uri:" + URIRollerUtil.currentRolledUri());
        }
    }
    
    
    public static final String   IS_AUTO_TASK = "isAutoTask";
    protected boolean isAutoTask = false;
    public static final String PROBLEM_RESOVLER_AUTO_TASK = "PROBLEM_RESOVLER_AUTO_TASK";
    public static final String PROBLEM_RESOVLER_LAST_COUNT = "PROBLEM_RESOVLER_LAST_COUNT";
    protected int countOfAdd = 0;
    protected int countOfUpdate = 0;
    protected int countOfTotal = 0;
    
    /**
     * A null or non-Boolean answer from the resolver, or no resolver, leaves isAutoTask false.
     */
    protected void resolveData() throws UserCancelException, IOException, JSONException {
        if(problemResolver != null) {
            Object ret = problemResolver.resolve(PROBLEM_RESOVLER_AUTO_TASK, null);
            if(ret instanceof Boolean)
                isAutoTask = (Boolean) ret;
        }
    }
    /**
     * Both counters only grow in this class and are sent with every getParams bundle.
     */
    protected long realFlow;
    protected long gzipFlow;
    
    protected abstract void startTask() throws BusinessException, ClientException, IOException, JSONException;
    
    protected void setProgressStep(int step) {
        curProgressStep= step;
    }
    
    protected int getProgressStep() {
        return curProgressStep;
    }
    
    protected boolean isProgressStepPassed(int step) {
        return getProgressStep() >= step;
    }
    
    /**
     * Builds a new Bundle on each call, so callers such as onWait can add keys without affecting
     * other reports.
     */
    @Override
    public Bundle getParams() {
        Bundle bundle = new Bundle();
        bundle.putInt("progressstate", getProgressStep());
        bundle.putInt("result", getResult());
        bundle.putString("username", getUserName());
        bundle.putLong("real_flow", realFlow);
        bundle.putLong("gzip_flow", gzipFlow);
        return bundle;
    }
    protected SmoothProgress.ProxyListener smoothProgressListener;

    /**
     * Progress is truncated to int on a total of 100. After cancel nothing is sent, so the 100
     * from notifyFinish is also dropped.
     */
    protected void notifyProgress(final float progress) {
        if(isCancelled()) return;
        if(progressListener != null) {
            Bundle bundle = getParams();
            progressListener.onProgress((int)progress, (long)100, bundle);
        }
    }
    
    protected void notifyProgress(final float progress, Bundle bundle) {
        if(isCancelled()) return;
        if(progressListener != null) {
            progressListener.onProgress((int)progress, (long)100, bundle);
        }
    }
    
    protected void notifySubProgress(int progress, int max) {
        if(isCancelled()) return;
        Bundle bundle = getSubParams();
        if(progressListener != null) {
            progressListener.onSubProgress(progress, max, bundle);
        }
        
    }
    
    protected Bundle getSubParams() {
        Bundle bundle = new Bundle();
        return bundle;
    }
    
    /**
     * Records the task thread before the listener is told, so a later cancel targets the right
     * thread.
     */
    protected void notifyStart() {
        currentThreadId = Thread.currentThread().getId();
        Bundle bundle = getParams();
        if(progressListener != null) {
            progressListener.onStart(bundle);
        }
    }
    
    /**
     * turnOnRequest undoes the turnOffRequest from cancel for this thread before the listener is
     * told the task finished.
     */
    @Override
    protected void notifyFinish() {
        notifyProgress(100);
        HttpRequestMachine.turnOnRequest(currentThreadId);
        Bundle bundle = getParams();
        if(progressListener != null) {
            progressListener.onFinish(bundle);
        }
        super.notifyFinish();
    }
    
    /**
     * Looked up once and cached; a null lookup result is retried on the next call.
     */
    public String getUserName() {
        if(currentUser == null) {
            currentUser = LSFUtil.getUserName();
        }
        return currentUser;
    }
    
    @Override
    public int getResult() {
        return result;
    }

    @Override
    public void setResult(int result) {
        this.result = result;
    }

    /**
     * The flag is set first, so futures added later are cancelled at once by addPilotFuture.
     */
    @Override
    public void cancel() {
        cancelled = true;
        HttpRequestMachine.turnOffRequest(currentThreadId);
        cancelAllPilotFuture();
        networkExecutor.cancel();
    }
    
    /**
     * Ignored after cancel, so a cancelled executor is not resumed.
     */
    @Override
    public void forceContinue() {
        if (!cancelled) {
            networkExecutor.forceContinue();
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
    
    @Override
    public TaskID getTaskId() {
        return taskId;
    }
    
    public HttpRequestMachine getHttpMachine() {
        return httpMachine;
    }

    /**
     * Sets result 1 before throwing, matching what start assigns for a cancelled run.
     */
    protected void checkCancelOperation() throws UserCancelException{
        if (isCancelled()){
            result = 1;
            throw new UserCancelException();
        }
    }
    
    /**
     * Guarded by this; every access in this class is inside a synchronized block or method.
     */
    private List<PilotFuture> pilotFutureList = new ArrayList<PilotFuture>();
    /**
     * Copies the list under the lock, then cancels each future on its own new thread so the caller
     * does not wait on future.cancel. Failures are only printed.
     */
    protected void cancelAllPilotFuture(){
        try {
        List<PilotFuture> planToCancel;
        synchronized (this) {
        LogUtil.d("download", "size:" + pilotFutureList.size());
        planToCancel = new ArrayList<PilotFuture>(pilotFutureList);
        }
            for (final PilotFuture future : planToCancel) {
                new Thread(){
                    @Override
                    public void run() {
                        try {
                        future.cancel(true);
                        LogUtil.d("download", "future:" + future + ",");
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    };
                }.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Blocks on get while the future is registered, so cancel can reach it. If get throws, the
     * future is left in the list.
     */
    protected PilotFuture.PilotResult startFuture(PilotFuture future) {
        PilotFuture.PilotResult pilotResult;
        addPilotFuture(future);
        pilotResult = future.get();
        removePilotFuture(future);
        
        return pilotResult;
    }
    
    /**
     * Cancels at once when the task is already cancelled, which covers a cancel that ran before
     * this future was registered. The lock is reentrant, so the nested synchronized block is fine.
     */
    protected synchronized void addPilotFuture(PilotFuture future){
        pilotFutureList.add(future);
        LogUtil.d("download", "addFuture:" + future + "," + isCancelled());
        if (isCancelled()){
            cancelAllPilotFuture();
        }
    }
    
    protected synchronized void removePilotFuture(PilotFuture future){
        pilotFutureList.remove(future);
        LogUtil.d("download", "remove:" + future + "," + isCancelled());
    }
    
    /**
     * Reported as progress -1 with paused true and reason 0; onMobileConnected uses reason 1, and
     * onNotify sends paused false with notify true.
     */
    @Override
    public void onWait() {
        Bundle bundle = getParams();
        bundle.putBoolean("paused", true);
        bundle.putInt("pausedReason", 0);
        notifyProgress(-1, bundle);
    }
    
    @Override
    public void onNotify() {
        Bundle bundle = getParams();
        bundle.putBoolean("paused", false);
        bundle.putBoolean("notify", true);
        notifyProgress(-1, bundle);
    }
    
    /**
     * Cancels the futures without setting the cancelled flag, so resolveFailedResult reports the
     * resulting 1 as 699.
     */
    @Override
    public void onDisconnected() {
        cancelAllPilotFuture();
    }
    
    @Override
    public long getTimeCost(){
        return System.currentTimeMillis() - startTime;
    }
    
    /**
     * A parsed 1 while isCancelled is false becomes 699; with the flag set it stays 1.
     */
    protected int resolveFailedResult(PilotFuture.PilotResult pilotResult){
        int failedResult = PilotResultCodeUtil.parsePilotResult(pilotResult);
        
        // a cancel not requested by the user is a timeout, reported as a network error
        if(failedResult == 1 && !isCancelled()) {
            LogUtil.devDebug("TrackableTask", "TimeOut cancel Task. set result RESULT_ERROR_NETWORK");
            failedResult = 699;
        }
        
        return failedResult;
    }

    @Override
    public void onMobileConnected() {
        Bundle bundle = getParams();
        bundle.putBoolean("paused", true);
        bundle.putInt("pausedReason", 1);
        notifyProgress(-1, bundle);
    }

    /**
     * Always returns false; afterRequest does nothing.
     */
    @Override
    public boolean beforeRequest(HttpRequestBase requestBase,
            Exception lastException) {
        return false;
    }

    @Override
    public void afterRequest(HttpRequestBase requestBase,
            HttpResponse httpResponse) {
    }
}
