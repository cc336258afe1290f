/*
 * Starts single-file uploads and downloads for a logged-in user by wrapping SyncItem in a task
 * that TaskExecutor submits. Each call returns a PilotFuture over the scheduled tasks. Any
 * failure, including the login check, is returned as a failed future rather than thrown.
 */
package com.lenovo.leos.cloud.sync.disk.pilot;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.ThreadTask;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.disk.mode.SyncItem;
import com.lenovo.leos.cloud.sync.disk.pilot.thread.Read4FileTask;
import com.lenovo.leos.cloud.sync.disk.pilot.thread.TaskExecutor;
import com.lenovo.leos.cloud.sync.disk.pilot.thread.Write4FileTask;

import java.util.List;

public class PilotAPI {

	/**
	 * Builds a new instance on each call; the class holds no state.
	 */
	public static PilotAPI getInstance() {
		 return new PilotAPI();
	}
	public PilotFuture uploadUseFile(final SyncItem syncItem, final ProgressListener progressListener) {
		try {
			// Throwing here lets the catch below turn a missing login into a failed future like
			// any other error.
			if(!LsfWrapper.isUserLogin()){
				throw new AuthenticationException("Not login.");
			}
			Write4FileTask write4FileTask = new Write4FileTask(syncItem, progressListener);
			// The task is already running on the executor's pool when this returns.
			List<ThreadTask> tasks = TaskExecutor.getInstance().writeObject(write4FileTask);
			return new PilotFuture(null, tasks);
		}catch(Exception e){
			return PilotFuture.createFailFuture(e);
		}
	}

	/**
	 * Same flow as uploadUseFile, but with a Read4FileTask passed to readObject.
	 */
	public PilotFuture downloadUserFile(final SyncItem syncItem, final ProgressListener progressListener) {
		try {
			if(!LsfWrapper.isUserLogin()){
				throw new AuthenticationException("Not login.");
			}
			Read4FileTask fileTask = new Read4FileTask(syncItem, progressListener);
			List<ThreadTask> tasks = TaskExecutor.getInstance().readObject(fileTask);
			return new PilotFuture(null, tasks);
		}catch(Exception e){
			return PilotFuture.createFailFuture(e);
		}
	}


}
