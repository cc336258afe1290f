/*
 * Base for network sync tasks: it sends gzip-compressed JSON requests through HttpRequestTask,
 * turns the response code into a stream or an exception, counts bytes before and after
 * compression, and reports progress and completion to a set of listeners. The constructor
 * registers the task with the LSF user-status observer and notifyFinish removes it, so a logout
 * between the two cancels the task. Cancellation is shared state: the cancelled flag is read by
 * the network listener, cancel aborts the live request and currentTask, and result 1 from a
 * request becomes UserCancelException. Subclasses raise the op counters, write contact batches
 * through digestDBBatchOperation and may add finish data by overriding addOtherFinishParam.
 */
package com.lenovo.leos.cloud.sync.common.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskResult;
import com.lenovo.leos.cloud.sync.common.auto.LenovoUserStatusReceiver;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpRequestBase;

public abstract class TaskAdapter implements ProgressableTask, LenovoUserStatusReceiver.LsfUserStatusObservable{
	
	protected Context context;
	protected String errorMsg;
	protected int result = 0;
	protected boolean cancelled = false;
	
	/**
	 * Index 0 holds the last increment passed to notifyProgress, capped at 100, with -1 meaning
	 * none has been sent yet; the whole array goes to each listener's onProgress.
	 */
	protected int[] progressFactor = new int[]{-1, 0, 100};
	protected int progressStatus = 0;
	/**
	 * The HttpRequestTask of the latest postRequest or getRequest; getResponseInputStream reads
	 * from it and cancel stops it.
	 */
	protected HttpRequestTask currentTask;
	
	/**
	 * Reports the shared cancelled flag to the network layer and aborts whatever request was last
	 * handed to setHttpRequest; cancel calls it before stopping currentTask.
	 */
	protected BaseNetWorker.OnCancelListenner netCancelLister = new BaseNetWorker.OnCancelListenner(){
		
		HttpRequestBase request = null;
		
		public boolean isCanceled() {
			return cancelled;
		}

		public void cancel() {
			try{
				if(request != null){
					request.abort();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		public void setHttpRequest(HttpRequestBase request) {
			this.request = request;
		}
		
	};
	
	private Set<ProgressListener> listenerSet = new HashSet<ProgressListener>();
	
	public long flow;
	public long realFlow;
	
	/**
	 * Static headers shared by every task and passed with each GET and POST.
	 */
	protected static final Map<String, String> REQUEST_HEADERS = new HashMap<String, String>();
	static{
		REQUEST_HEADERS.put("Connection", "Keep-Alive");
		REQUEST_HEADERS.put("Charset", "UTF-8");
		REQUEST_HEADERS.put("Content-Type", "application/jsonrequest;charset=utf-8");
	}
	
	public TaskAdapter(Context context) {
		this.context=context;
		// Registering here lets onLsfLogout cancel this task; notifyFinish undoes the
		// registration.
		LenovoUserStatusReceiver.LsfUserStatusObserver.getInstance().addObservable(this);
	}
	
	protected void notifyProgress(int increment){
		
		notifyProgress(increment, getStatusDiscription(progressStatus));
	}
	
	protected void notifyTransferProgress(int increment){
		
		notifyTransferProgress(increment, getStatusDiscription(progressStatus));
	}
	
	/**
	 * Re-sends the stored increment, so only the description changes; before any increment this
	 * sends -1.
	 */
	protected void notifyProgress(String processDescription){
		
		notifyProgress(progressFactor[0], processDescription);
	}
	
	/**
	 * Caps the increment at 100, stores it in progressFactor[0] and sends progressStatus,
	 * progressFactor and a detail bundle to each listener; the bundle carries flow under real_flow
	 * and realFlow under gzip_flow, plus whatever addOtherFinishParam adds. A listener that throws
	 * is logged and the rest are still notified.
	 */
	protected void notifyProgress(int increment, String processDescription){
		
		if(increment > 100){
			increment = 100;
		}
		
		progressFactor[0] = increment;
		
		Bundle detail = new Bundle();
		detail.putLong("real_flow", flow);
		detail.putLong("gzip_flow", realFlow);
		
		addOtherFinishParam(detail);
		
		for(ProgressListener listener:listenerSet){
			try {
				listener.onProgress(progressStatus, progressFactor, detail);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected int getCurProgress(){
		// Maps the -1 start value, and any other value below 1, to 0.
		return progressFactor[0] > 0 ? progressFactor[0]:0;
	}
	
	/**
	 * Unlike notifyProgress, the increment is neither capped nor stored; it goes out in a fresh
	 * one-element array.
	 */
	protected void notifyTransferProgress(int increment, String processDescription){
		
		int[] ps = new int[]{increment};
		
		Bundle detail = new Bundle();
		detail.putLong("real_flow", flow);
		detail.putLong("gzip_flow", realFlow);
		
		addOtherFinishParam(detail);
		
		for(ProgressListener listener:listenerSet){
			try {
				listener.onTransferProgress(progressStatus, ps, detail);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void addOtherFinishParam(Bundle detail){
		
		//do nothing
	}
	
	/**
	 * Replaces every listener with this one; null leaves the set as it is.
	 */
	public void setProgressListener(ProgressListener listener) {
		if (listener != null) {
			listenerSet.clear();
			listenerSet.add(listener);
		}
	}
	
	public void addProgressListener(ProgressListener listener) {
		if (listener != null) {
			listenerSet.add(listener);
		}
	}
	
	public Set<ProgressListener> getProgressListeners(){
		
		return listenerSet;
	}
	
	public int getResult(){
		
		return result;
	}

	/**
	 * Copies result and the three op counters that subclasses raise; the counters are not reset
	 * here.
	 */
	public TaskResult getDetailResult(){
		
		TaskResult tr = new TaskResult();
		
		tr.result = result;
		tr.opAdd = opAddCount;
		tr.opUpdate = opUpdateCount;
		tr.opDelete = opDeleteCount;
		
		return tr;
	}
	
	public boolean isCancelled() {
		
		return cancelled;
	}
	
	public void forceContinue(){
		
		//do nothing
	}

	/**
	 * The flag is set first so the network listener already reports cancelled, then the current
	 * request is aborted.
	 */
	public void cancel() {
		
		cancelled = true;
		
		if (netCancelLister != null) {
			netCancelLister.cancel();
		}
		
		// If no HttpRequestTask exists yet it checks twice with a 200 ms sleep after each check,
		// so it waits at most 400 ms, then sets result to 1 whether or not a task was found.
		for (int i = 2; i > 0; --i) {
			if (currentTask != null) {
				currentTask.cancel();
				break;
			}
			try {
				Thread.sleep(200);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		result = 1;
	}
	
	protected int opAddCount = 0;
	protected int opUpdateCount =0;
	protected int opDeleteCount =0;
	
	public int getProgressStatus() {
		return this.progressStatus;
	}
	
	protected void traceResponse(String resultJson){
		LogUtil.v("HttpConnection", "RESP: "+ resultJson);
	}
	
	protected InputStream postRequest(HttpURIMaker uriBuilder, Protocol req) throws IOException, STAuthorizationException, UserCancelException{
		
		byte[] packet = req.toBytes();
		
		if(packet != null){
			
			byte[] gzipPacket = GzipUtil.gzip(packet);
			currentTask = HttpRequestTask.newPostInstance(context, uriBuilder, REQUEST_HEADERS, gzipPacket);
			result = currentTask.start();
			
			// Result 1 means the request was cancelled: the response body is still read and traced
			// before UserCancelException is thrown, and no bytes are counted.
			if(result == 1){
		
				readStreamWithoutReturn(getResponseInputStream());
				throw new UserCancelException();
				
			}else if(result == 0){
				
				// flow counts the uncompressed bytes and realFlow the bytes actually sent.
				flow += packet.length;
				realFlow += gzipPacket.length;
			}
		}
		
		return getResponseInputStream();
	}
	
	protected InputStream getRequest(HttpURIMaker uriBuilder) throws UserCancelException, STAuthorizationException, IOException{
		
		currentTask = HttpRequestTask.newGetInstance(context, uriBuilder, REQUEST_HEADERS);
		result = currentTask.start();
		
		// Unlike postRequest, a cancelled GET throws without reading the response.
		if(result == 1){
			throw new UserCancelException();
		}
		
		return getResponseInputStream();
	}
	
	/**
	 * Code 200 returns the connection stream; 401 becomes STAuthorizationException and every other
	 * code an unchecked IllegalStateException, both carrying currentTask's error message.
	 */
	private InputStream getResponseInputStream() throws IOException, STAuthorizationException{
		
		HttpURLConnection httpCon = currentTask.getHttpConnection();
		int resultCode = httpCon.getResponseCode();
		if(resultCode == HttpURLConnection.HTTP_OK){
			return httpCon.getInputStream();
		}
		String resultMsg = currentTask.getErrorMsg();
		if(resultCode == HttpURLConnection.HTTP_UNAUTHORIZED){
			throw new STAuthorizationException("Authorization Failed , ResponseCode= "+resultCode + ";ErrorMsg:" + resultMsg);
		}else{
			throw new IllegalStateException("service error, ResponseCode="+resultCode+";ErrorMsg:"+resultMsg);
		}
	}
	
	protected String readTextFromGzipStream(InputStream cin) throws IOException{
		
		String result = "";
		
		byte[] buf = null;
		try{
			buf = IOUtil.readBytes(cin);
			// The compressed size goes to realFlow. The decompressed size is added to flow below,
			// only after decoding succeeds.
			realFlow += buf.length;//记录实际流量
			buf = GzipUtil.ungzip(buf);
			result = new String(buf,"UTF-8");
			if (Devices.debug){
				traceResponse(result);
			}
			flow += buf.length;	//记录等价流量
		}finally{
			IOUtil.close(new Closeable[]{null});
			IOUtil.close(cin);
		}
		
		return result;
	}
	
	/**
	 * Reads a response that is not gzip-compressed; it closes cin but adds nothing to flow or
	 * realFlow.
	 */
	protected String readTextFromStandardStream(InputStream cin) throws IOException{
		String result = "";
		byte[] buf = null;
		try{
			buf = IOUtil.readBytes(cin);
			result = new String(buf,"UTF-8");
			if (Devices.debug){
				traceResponse(result);
			}
		}finally{
			IOUtil.close(cin);
		}
		return result;
	}
	
	/**
	 * Returns at once on a null stream; otherwise the body is read and only logged when
	 * Devices.debug is set.
	 */
	private void readStreamWithoutReturn(InputStream cin) throws IOException{
		
		if(cin == null){
			return;
		}
		
		byte[] buf = IOUtil.readFully(cin, 0L, true);
		if (Devices.debug){
			traceResponse(new String(buf,"UTF-8"));
		}
	}
	
	protected void notifyFinish(){
		
		// 10000 is the status value that goes out with completion; result, flow and realFlow go to
		// each listener's onFinish.
		progressStatus = 10000;
		Bundle otherData = new Bundle();
		otherData.putInt("result", result);
		otherData.putLong("real_flow", flow);
		otherData.putLong("gzip_flow", realFlow);
		
		addOtherFinishParam(otherData);
		
		for(ProgressListener listener:listenerSet){
			
			try {
				LogUtil.d("progressListener", "DocUploadTask start,progressListener:"+listener);
				listener.onFinish(otherData);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// After this the task gets no more login or logout callbacks, so a later logout no longer
		// cancels it.
		LenovoUserStatusReceiver.LsfUserStatusObserver.getInstance().removeObservable(this);
	}
	
	protected ContentProviderResult[] digestDBBatchOperation(ArrayList<ContentProviderOperation> opList){
		
		ContentProviderResult[] r = null;
		// A null or empty list skips the batch and returns null, as does a failed batch.
		if(opList != null && opList.size() > 0){
			
			try {
				r = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, opList);
				// The list is cleared on success and on failure, so the caller can refill it for
				// the next commit.
				opList.clear();
			} catch (Exception e) {
				e.printStackTrace();
				// From the default 150 the size goes to 76, then 39, 20, 11, 6, 4 and 3, and then
				// stays at 2 because 2 / 2 + 1 is 2.
				opList.clear();
				// halve the batch size for later commits after a failure
				SettingTools.saveInt("CONTACT_DB_COMMIT_SIZE", SettingTools.readInt("CONTACT_DB_COMMIT_SIZE", 150) / 2 + 1);
			}
		}
		
		return r;
	}

	public void onLsfLogin() {
		
	}

	/**
	 * A logout runs cancel, so any running request is aborted and result becomes 1.
	 */
	public void onLsfLogout() {
		this.cancel();
	}
}
