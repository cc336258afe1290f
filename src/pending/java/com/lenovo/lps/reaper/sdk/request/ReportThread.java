/*
 * Runs report work on its own Android looper thread: once the looper is ready it binds a Handler
 * to it, queues a server-address query and then a configuration update, and afterwards accepts
 * dispatch callbacks wrapped as worker tasks. Posting needs that handler, so the post methods
 * return false until the thread has started.
 */
package com.lenovo.lps.reaper.sdk.request;

import android.os.Handler;
import android.os.HandlerThread;

import com.lenovo.lps.reaper.sdk.api.DispatchCallback;
import com.lenovo.lps.reaper.sdk.config.Configuration;
import com.lenovo.lps.reaper.sdk.util.TLog;

public class ReportThread extends HandlerThread {

	private static final String TAG = "ReportThread";

	private final Configuration configuration;

	private Handler handler;

	public ReportThread(final Configuration configuration) {
		super("ReportThread");
		this.configuration = configuration;
		TLog.i(TAG, "new ReportThread initialized.");
	}

	@Override
	protected void onLooperPrepared() {
		// The no-argument constructor binds to the current thread's looper, which here is this
		// thread's, so posted tasks run one at a time in order.
		this.handler = new Handler();
		this.handler.post(createReaperServerAddressQueryTask());
		this.addConfigurationUpdateTask();
	}

	/**
	 * The handler must already be set, by onLooperPrepared or setHandler, or this throws
	 * NullPointerException.
	 */
	public void addConfigurationUpdateTask(){
		this.handler.post(createConfigurationUpdateTask());
	}

	public boolean postTask(final DispatchCallback dispatchCallback) {
		boolean isPost = false;
		if (handler != null) {
			handler.post(createTask(dispatchCallback));
			isPost = true;
		} else {
			TLog.w(TAG, "The report thread is not started yet. Ignore current report request.");
		}
		return isPost;
	}

	public boolean postTaskDelayed(final DispatchCallback dispatchCallback, final long delayMillis) {
		boolean isPost = false;
		if (handler != null) {
			handler.postDelayed(createTask(dispatchCallback), delayMillis);
			isPost = true;
		} else {
			TLog.w(TAG, "The report thread is not started yet. Ignore current report request.");
		}
		return isPost;
	}

	protected WorkerTask createTask(final DispatchCallback dispatchCallback) {
		return new WorkerTask(dispatchCallback);
	}

	private ReaperServerAddressQueryTask createReaperServerAddressQueryTask() {
		return new ReaperServerAddressQueryTask(configuration, handler);
	}

	protected ConfigurationUpdateTask createConfigurationUpdateTask(){
		return new ConfigurationUpdateTask(configuration);
	}

	/**
	 * Later posts go to the handler set here.
	 */
	public void setHandler(final Handler handler) {
		this.handler = handler;
	}

}
