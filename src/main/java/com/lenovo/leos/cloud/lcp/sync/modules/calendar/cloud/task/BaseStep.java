/*
 * Base for one sync step. It holds the owning task, the user name and a sub-step listener, and
 * routes progress updates and HTTP calls back through the owning task. The task must implement
 * HttpProvider because the constructor casts it. As a result, every step shares that task's
 * progress mapping and HTTP helpers.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.listener.SubTaskStepListener;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.IOException;

public abstract class BaseStep<C, S, R> implements SetpSync<C, S, R>,
		StepProgressListener {
	protected Task task;
	protected Context context;
	protected String username;
	private HttpProvider httpProvider;
	protected SubTaskStepListener subListener;

	public BaseStep(Task task, String userName,
			SubTaskStepListener subTaskStepListener) {
		this.task = task;
		this.context = ContextUtil.getContext();
		this.username = userName;
		// The cast throws ClassCastException if the task is not an HttpProvider.
		this.httpProvider = (HttpProvider)task;
		this.subListener = subTaskStepListener;
	}

	public void setProgressStatus(int status) {
		httpProvider.setProgressStatus(status);
	}

	@Override
	public boolean onStepProgress(int curStepProgress, int total,
			Bundle syncResult) {
		// The return value is whatever the provider returns; AbsCalendarTask always returns false.
		return httpProvider.onStepProgress(curStepProgress, total, syncResult);
	}

	protected String postForText(URIRoller roller, byte[] data, boolean compress)
			throws IOException {
		return httpProvider.post(roller, data, compress);
	}

	protected String getForText(URIRoller roller, boolean accerate)
			throws IOException {
		return httpProvider.get(roller, accerate);
	}
	
	protected byte[] getForBytes(URIRoller roller, boolean accerate)
			throws IOException {
		return httpProvider.getB(roller, accerate);
	}

}
