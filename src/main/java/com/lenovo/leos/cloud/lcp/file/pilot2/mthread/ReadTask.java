/*
 * Downloads claimed byte ranges over HTTP and writes them through the output pipe at their
 * absolute offsets, with several instances sharing one ReadOdometer. call loops until the odometer
 * reports everything finished. On each pass it claims a range, requests exactly that range through
 * the assistant's interceptor, streams the body into the pipe, and always releases the claim. A
 * failing range ends this task with the exception, and the released range stays pending for other
 * threads.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.mthread;

import android.net.http.AndroidHttpClient;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRollerUtil;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.OutputPipe;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;

public class ReadTask implements ThreadTask {
	private Future<String> future;
	/**
	 * Volatile so that a cancel from another thread is seen by the worker's loop and its chunk
	 * writes.
	 */
	private volatile boolean cancelled = false;
	private Long threadId;
	private ReadOdometer readOdometer;
	private OutputPipe<Serializable> outputPipe;
	private TaskAssistant taskAssitant;
	private String taskUrl;
	
	public Future<String> getFuture() {
		return future;
	}

	public void setFuture(Future<String> future) {
		this.future = future;
	}

	public ReadTask(TaskAssistant taskAssitant,ReadOdometer readOdometer,OutputPipe<Serializable> outputPipe) {
		super();
		this.taskAssitant = taskAssitant;
		this.readOdometer = readOdometer;
		this.outputPipe = outputPipe;
	}

	public String call() throws Exception {
		String currentRollUrl = "";
        try {
            Thread currentThread = Thread.currentThread();
            this.threadId = currentThread.getId();
            // Registers this worker thread's id, which cancel later uses to turn requests off.
            HttpRequestMachine.turnOnRequest(threadId);
            long[] readSegment = null;
            while (!readOdometer.isAllFinish()) {
                if (currentThread.isInterrupted() || cancelled) {
                    throw new InterruptedException("User cancelled");
                }
                readSegment = readOdometer.acquire();
                if (readSegment != null) {
                    startDownloadSegment(readSegment);
                } else {
                    // Every remaining range is held by another thread; waiting lets this thread
                    // take a range released after a failure, or exit once all finish.
                    Thread.sleep(1000);
                }
            }
        } finally{
            // Runs on failure too, so getTaskUrl reports the last rolled URI even after an
            // exception.
            currentRollUrl = URIRollerUtil.currentRolledUri() != null ? URIRollerUtil.currentRolledUri().toString() : currentRollUrl;
            taskUrl = currentRollUrl;
        }
		return currentRollUrl;
	}

	private void startDownloadSegment(long[] readSegment) throws Exception{
		InputStream httpIs = null;
        String headerInfo = null;
		try {
			HttpRequestMachine requestMachine = new HttpRequestMachine();
			URIRoller uriRoller = this.taskAssitant.requestURIRoller();
			long dataIndex = readSegment[0];
			// Segments are {start, end} with end exclusive, e.g. {0, 4096} is 4096 bytes from
			// offset 0.
			long readLength = readSegment[1]-readSegment[0];
			requestMachine.setRequestIntercepter(this.taskAssitant.requestIntercepter(dataIndex, readLength));
			HttpResponse response = requestMachine.get(uriRoller);
            {
                StringBuilder sb = new StringBuilder();
                sb.append("request ").append(uriRoller.roll(null)).append(" : ").append(readSegment[0]).append("-").append(readSegment[1]).append("/").append(readLength)
                  .append("  ResponseLength:").append(response.getFirstHeader("Content-Length"))
                  .append(" xossrid:").append(response.getFirstHeader("x-oss-request-id"));
                LogUtil.i("ReadTask", sb.toString());
            }
            headerInfo = new StringBuilder(" ResponseLength:").append(response.getFirstHeader("Content-Length")).toString();
			httpIs = AndroidHttpClient.getUngzippedContent(response.getEntity());
			saveData(readSegment, httpIs, readLength);
		} catch (Exception e) {
		    // Code 26 is the size-mismatch code from saveData; in that case the persisted odometer
		    // is deleted through the pipe before rethrowing.
		    if(needRemoveOdometer(e)){
		        V5TraceEx.INSTANCE.traceException(readSegment[0]+"-"+readSegment[1] + headerInfo, e);
		        outputPipe.removeOdometer();
		    }
		    LogUtil.w(e);
			throw e;
		} finally {
			readOdometer.release(readSegment[1]); //其他线程可以继续执行该片段,但可能还是之前失败的片段
			IOUtil.close(httpIs);
		}
	}

    private static boolean needRemoveOdometer(Exception e) { // 与saveData中大小不一致时使用的结果码相同
        int code = ResultCodeUtil.parseResultCode(e);
        return code == 26;
    }


    private void saveData(long[] readSegment, InputStream httpIs,	long readLength) throws IOException, InterruptedException, BusinessException {
		try {
			byte[] buff = new byte[8192];
			long dataIndex = readSegment[0];
			// Each chunk goes to the running offset dataIndex, so bytes land at their absolute
			// file position.
			int onceReadSize = httpIs.read(buff);
			long totalSize = 0;
			
			while (onceReadSize >= 0) {
				outputPipe.write(buff, dataIndex, onceReadSize);
				// Checked after each write, so at most one chunk is written after cancel; the pipe
				// is flushed before giving up.
				if(cancelled){
					outputPipe.flush();
					throw new InterruptedException("User cancelled");	
				}
				totalSize += onceReadSize;
				dataIndex += onceReadSize;
				onceReadSize = httpIs.read(buff);
			}
            // A body of the wrong size fails the range even when the stream ended normally, e.g.
            // 4000 bytes returned for a 4096-byte range.
            if (totalSize != readLength) 
                throw new BusinessException("file size mismatch:" + readLength + "->" + totalSize,26);

		} finally {
			outputPipe.close();
		}
	}

	public Long getThreadId() {
		return threadId;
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
	public void cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		// threadId stays null until call starts; once set, requests for that thread are switched
		// off before the future is cancelled.
		if(getThreadId() != null)
			HttpRequestMachine.turnOffRequest(this.getThreadId());
		future.cancel(mayInterruptIfRunning);
	}

	@Override
	public String getTaskUrl() {
		return this.taskUrl;
	}

}
