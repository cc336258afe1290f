/*
 * Runs one upload worker against a WriteOdometer that several tasks may share and that decides
 * which segment each task gets. The thread loops: it claims a segment with acquire, sends that
 * byte range of the InputPipe as an HTTP PUT and marks the segment finished, until the odometer
 * reports everything done. After each segment the odometer is persisted through the pipe so the
 * upload can resume. The persisted odometer is removed once all segments are done, or when a
 * client-side error makes resuming pointless. setFuture must be called before cancel, isDone or
 * get, since they delegate to the stored Future.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.mthread;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRollerUtil;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus40XException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipeEntity;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONException;

/**
 * 上传任务，是一个<b>多线程任务</b>。
 * 
 */
public class WriteTask implements ThreadTask {

    private static final String TAG = "WriteTask";

    // 多线程管理、执行器
    private TaskAssistant taskAssitant;

    // Future
    private Future<String> future;

    // 线程ID
    private Long threadId;

    // 是否被取消
    private volatile boolean cancelled = false;

    // 上传的里程表
    private WriteOdometer uploadOdometer;

    // 线程结束后，实际使用的URL
    private String taskUrl;

    // 工作的实体
    private InputPipe inputPipe;

    public Future<String> getFuture() {
        return future;
    }

    public void setFuture(Future<String> future) {
        this.future = future;
    }

    @Override
    public Long getThreadId() {
        return threadId;
    }

    public WriteTask(TaskAssistant taskAssitant, WriteOdometer uploadOdometer, InputPipe inputPipe) {
        this.taskAssitant = taskAssitant;
        this.uploadOdometer = uploadOdometer;
        this.inputPipe = inputPipe;
    }

    @Override
    public String call() throws Exception {
        try {
            Thread thread = Thread.currentThread();
            // The thread id is registered with HttpRequestMachine so that cancel can later switch
            // off this thread's requests.
            threadId = thread.getId();
            HttpRequestMachine.turnOnRequest(threadId);
            while (uploadOdometer.isAllFinish() == false) {
                // The interrupt flag and the cancel flag are checked once per pass, so
                // cancellation takes effect between segments.
                if (thread.isInterrupted() || cancelled) {
                    throw new InterruptedException("User cancelled");
                }
                // A null result only means nothing is eligible now, because other parts or the
                // last segment are busy, so the thread sleeps one second and tries again.
                long[] odometer = uploadOdometer.acquire();
                if (odometer != null) {
                    startUploadSegment(odometer);
                } else {
                    // 如果没有发现下一个任务，线程挂起
                    Thread.sleep(1000);
                }
            }
            // 如果整体结束了，那么就删除断点
            if (uploadOdometer.isAllFinish()) {
                inputPipe.removeOdometer();
            }
        } finally {
            // The URL is captured in finally so that getTaskUrl has a value even when the loop
            // ends with an exception; an empty string stands for no rolled URI.
            taskUrl = URIRollerUtil.currentRolledUri() != null ? URIRollerUtil.currentRolledUri().toString() : "";
        }
        return URIRollerUtil.currentRolledUri() != null ? URIRollerUtil.currentRolledUri().toString() : "";
    }

    private void startUploadSegment(long[] odometer) throws Exception {
        long offset = odometer[0];
        long length = odometer[1];
        try {
            int partNumber = uploadOdometer.partNumber(offset);
            long end = offset + length;
            LogUtil.d("UploadOdometer.acquire", "START-" + partNumber + "-" + offset + "-" + end);
            sendOneSegement(inputPipe, offset, length);
            // finish runs before persisting, so the saved odometer already excludes this segment.
            // A failure while sending leaves the segment pending, so it is sent again after a
            // resume.
            uploadOdometer.finish(offset);
            LogUtil.d("UploadOdometer.acquire", "FINISH-" + uploadOdometer.partNumber(offset) + "-" + offset + "-" + end);
            inputPipe.persistOdometer(uploadOdometer);
        } catch (Exception e) {
            // A 4xx response, or a parsed result code from 11000 to 11050 inclusive, deletes the
            // saved breakpoint so that the next attempt starts over instead of resuming.
            if (needRemoveOdometer(e) == true) {
                inputPipe.removeOdometer();
            }
            LogUtil.w(e);
            LogUtil.d(TAG, "sendOneSegement exception", e);
            throw e;
        } finally {
            // After a successful finish the claim is already gone and this removal does nothing.
            // After a failure it frees the part for other threads, while the segment itself stays
            // pending.
            uploadOdometer.release(offset);
        }
    }

    private static boolean needRemoveOdometer(Exception ex) {
        if (isClientParamException(ex) == true) {
            // 客户端参数错误，就不值得再续传了。所以必须删除里程表
            return true;
        }
        int resultCode = ResultCodeUtil.parseResultCode(ex);
        if (resultCode >= 11000 && resultCode <= 11050) {
            return true;
        }
        return false;
    }

    private static boolean isClientParamException(Exception ex) {
        if (ex instanceof HttpStatus40XException) {
            return true;
        }
        return false;
    }

    /**
     * 发送一段数据到服务器端，如果异常发生，那么本次重试必须结束。
     */
    private void sendOneSegement(InputPipe inputPipe, long offset, long length) throws IOException, BusinessException,
            JSONException {
        // A new HttpRequestMachine is used for each segment, and the interceptor receives this
        // segment's offset and length; it is cleared once the request returns.
        HttpRequestMachine httpRequestMachine = new HttpRequestMachine();
        URIRoller roller = taskAssitant.requestURIRoller();
        httpRequestMachine.setRequestIntercepter(taskAssitant.requestIntercepter(offset, length));
        InputPipeEntity entity = new InputPipeEntity(inputPipe, offset, length);
        String resp = httpRequestMachine.putForText(roller, entity);
        httpRequestMachine.setRequestIntercepter(null);
        LogUtil.d(TAG, "upload resp:" + resp);
        // verifyResponse is the last step, so an error it raises reaches startUploadSegment before
        // finish is called, and the segment stays pending.
        taskAssitant.verifyResponse(resp);
    }

    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        this.cancelled = true;
        if (getThreadId() != null) {
            // Requests can only be switched off once call has recorded the thread id.
            HttpRequestMachine.turnOffRequest(getThreadId());
        }
        future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public String get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    @Override
    public String getTaskUrl() {
        return taskUrl;
    }
}
