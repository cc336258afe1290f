/*
 * A Callable returning a URL, plus access to the worker thread id, completion, result,
 * cancellation and final URL.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.mthread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public interface ThreadTask extends Callable<String> {
	
	Long getThreadId();
	
	boolean isDone();
	
	String get() throws InterruptedException, ExecutionException;
	
	void cancel(boolean mayInterruptIfRunning);

	String getTaskUrl();
}
