/*
 * Wraps a ProgressListener with a TimeoutGuard, so every progress report counts as a heartbeat.
 * Only reports that raise the whole-number percentage are passed on to the delegate. The guard is
 * named after the thread that builds the wrapper; it starts on the first onStart and stops in
 * onFinish.
 */
package com.lenovo.leos.cloud.lcp.common.util;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;

public class TimeoutSupportListener implements ProgressListener  {
	private ProgressListener delegatedListener;
	private TimeoutGuard timeoutGuard;
	private int lastProgress = 0;
	private int lastSubProgress = 0;
	private boolean isStart = false;
	private long guardedThreadId;
	
	

	public TimeoutSupportListener(ProgressListener delegatedListener,
			long timeoutThreshold,
			TimeoutGuard.TimeoutCallBackListener guardListener) {
		super();
		this.delegatedListener = delegatedListener;
		guardedThreadId = Thread.currentThread().getId();
		this.timeoutGuard = new TimeoutGuard("Thread-" + guardedThreadId + "-TimeoutGuard");
		this.timeoutGuard.setTimeoutThreshold(timeoutThreshold);
		this.timeoutGuard.setTimeoutListener(guardListener);
	}

	@Override
	public void onStart(Bundle params) {
		// isStart is never reset, so an onStart after onFinish is ignored.
		if (isStart) {
			return;
		}
		timeoutGuard.start();
		delegatedListener.onStart(params);
		isStart = true;
	}

	@Override
	public void onProgress(long progress, long total, Bundle params) {
		timeoutGuard.checkin();
		// E.g. 3 of 200 gives 1. Because lastProgress starts at 0, a report that stays at 0% is
		// never forwarded, and a falling percentage is dropped; the guard is checked in either
		// way.
		int cur = (int) (progress * 1.0f / total * 100);
		if (lastProgress < cur) {
			lastProgress = cur;
			delegatedListener.onProgress(progress, total, params);
		}
	}

	@Override
	public void onSubProgress(long progress, long total, Bundle params) {
		timeoutGuard.checkin();
		int cur = (int) (progress * 1.0f / total * 100);
		if (lastSubProgress < cur) {
			lastSubProgress = cur;
			delegatedListener.onSubProgress(progress, total, params);
		}
	}

	@Override
	public void onFinish(Bundle params) {
		timeoutGuard.stop();
		delegatedListener.onFinish(params);
	}

	
	
	public ProgressListener getDelegatedListener() {
		return delegatedListener;
	}
	
	
}
