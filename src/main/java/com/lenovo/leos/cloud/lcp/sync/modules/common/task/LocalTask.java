/*
 * Base class for tasks that work only on local data. start() tells the listener the task started,
 * runs the subclass's startTask, and turns exceptions into result codes. It then always reports
 * full progress, reports finish and logs the outcome. Progress uses a total of 100, and
 * progressStep picks whether the start value, the end value or the given value is sent. Cancelling
 * only sets a volatile flag, which subclass code polls through checkCancelOperation.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.track.TrackExceptionUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TrackableTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TaskResultCodeUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class LocalTask extends TrackableTask{
    
    protected Context mContext;
    protected int result = 0;
    protected TaskID taskId;
    private volatile boolean cancelled = false;
    
    protected int progressStep;
    
    protected int opFailCount = 0;
    protected int countOfUpdate =0;
    protected int countOfAdd =0;
    
    protected static final int DEFAULT_PROGRESS_TOTAL = 100;
    
    public LocalTask(){
        this(null);
    }
    public LocalTask(TaskID taskId){
        this.taskId = taskId;
        this.mContext = ContextUtil.getContext();
    }
    
    /**
     * onStart is sent before startTask, and its bundle carries the current step and result.
     * FileNotFoundException gives 7 even when cancelled. Other exceptions give 1 if cancelled,
     * else the parsed code. There is no count check like CloudTask's.
     */
    @Override
    public void start() {
        super.start();
        if(progressListener != null) {
            progressListener.onStart(getParams());
        }
        try {
            startTask();
        }catch(FileNotFoundException e) {
            LogUtil.e(e);
            result = 7;
        }catch (Exception e) {
            result = isCancelled() ? 1 : ResultCodeUtil.parseResultCode(e);
            TrackExceptionUtil.currentTaskException(e);
            LogUtil.e(e);
        }finally{
            
            // Goes through progressStep, so if the step is still 1 the listener gets 0, not 100.
            notifyProgress(DEFAULT_PROGRESS_TOTAL);
            notifyFinish();
            if(TaskResultCodeUtil.isBuzzError(result)) {
                LogUtil.e(this.toString() + ", " + "ERROR RESULT" + ":" + result);
            }else {
                LogUtil.i(this.toString() + ", result:" + result + ", cost:" + this.getTimeCost());
            }
        }
    }
    
    
    protected abstract void beforeTask() throws IOException;

    protected abstract void startTask() throws BusinessException, IOException;
    protected void setProgressStep(int step) {
        progressStep = step;
    }
    
    protected int getProgressStep() {
        return progressStep;
    }
    
    protected boolean isProgressStepPassed(int step) {
        return getProgressStep() >= step;
    }
    
    protected void notifyProgress(int progress, int total, Bundle params) {
        if(progressListener != null) {
            progressListener.onProgress(progress, total, params);
        }
    }
    
    /**
     * Step 1 sends 0/100 and step Integer.MAX_VALUE sends 100/100. Any other step sends the
     * truncated value, so step 3 with 42.7 sends 42/100. Unlike CloudTask, this is not suppressed
     * after cancel.
     */
    protected void notifyProgress(float progress) {
        Bundle bundle = getParams();
        // step 1 reports the start, Integer.MAX_VALUE the end, any other step the given progress
        switch (getProgressStep()) {
        case 1:{
            notifyProgress(0, DEFAULT_PROGRESS_TOTAL, bundle);
            break;
        }
        case Integer.MAX_VALUE:{
            notifyProgress(DEFAULT_PROGRESS_TOTAL, DEFAULT_PROGRESS_TOTAL, bundle);
            break;
        }
        default:{
            notifyProgress((int)progress, DEFAULT_PROGRESS_TOTAL, bundle);
            break;
        }
        }
        
    }
    
    /**
     * Only the step and result are included; there are no user or flow fields.
     */
    @Override
    public Bundle getParams() {
        Bundle bundle = new Bundle();
        bundle.putInt("progressstate", getProgressStep());
        bundle.putInt("result", result);
        return bundle;
    }
    
    /**
     * Always sends an empty bundle and is not gated on cancel.
     */
    protected void notifySubProgress(int progress, int max) {
        Bundle bundle = new Bundle();
        if(progressListener != null) {
            progressListener.onSubProgress(progress, max, bundle);
        }
    }
    
    @Override
    protected void notifyFinish() {
        Bundle bundle = getParams();
        if(progressListener != null) {
            progressListener.onFinish(bundle);
        }
        super.notifyFinish();
    }
    
    public ProgressListener getProgressListener() {
        return progressListener;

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
     * Only the flag is set; running work stops only where the subclass calls checkCancelOperation.
     */
    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
    
    @Override
    public TaskID getTaskId() {
        return taskId;
    }
    
    /**
     * Unlike CloudTask's version, this does not set result; start's catch sets 1 because the flag
     * is set.
     */
    protected void checkCancelOperation() throws UserCancelException{
        if (isCancelled()){
            throw new UserCancelException();
        }
    }
}
