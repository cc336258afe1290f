package com.lenovo.leos.cloud.lcp.sync.modules.common;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;

/**
 * A unit of work the dispatchers run on a background thread: it reports to its listener, asks
 * its resolver when it needs an answer from the caller, and ends with a result code.
 */
public interface Task extends CancelAble {

	void setProgressListener(ProgressListener listener);

	void setProblemResolver(ProblemResolver resolver);

	/** Values the task reports with each progress and finish event. */
	Bundle getParams();

	void setResult(int result);

	int getResult();

	void cancel();

	/** Lets a task waiting for Wi-Fi go on over another network. */
	void forceContinue();

	/** Runs the task on the calling thread. */
	void start();

	TaskID getTaskId();

	long getTimeCost();
}
