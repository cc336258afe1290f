/*
 * Shared implementation of the sync API that forwards backup and restore requests to a
 * TaskDispatcher, which each subclass's constructor supplies. For every requested ID it picks a
 * progress listener and a problem resolver from the state held here, then hands all three to the
 * dispatcher, which builds, registers and starts the task. Listeners and resolvers are looked up
 * only at dispatch time, so they must be set before the request. Sync is refused here and works
 * only in subclasses that override it.
 */
package com.lenovo.leos.cloud.lcp.sync.impl;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.dispatcher.TaskDispatcher;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class LCPSyncAPIBase implements LCPSyncAPI {

	/**
	 * Assigned by subclass constructors; every dispatch, cancel and count call goes through it.
	 */
	protected TaskDispatcher dispatcher;
	protected Map<TaskID, ProgressListener> listeners = new HashMap<TaskID, ProgressListener>();
	/**
	 * Global listener; when set, it takes precedence over every per-task entry in listeners.
	 */
	protected ProgressListener mListener;
	protected Map<TaskID, ProblemResolver> problemResolvers = new HashMap<TaskID, ProblemResolver>();

	public Set<TaskID> getRunningTaskID() {
		return dispatcher.getRunningTaskID();
	}

	@Override
	public void backup(TaskID.BackupTaskID... tasks) throws UnSupportedTaskTypeException, DuplicateTaskException {
		dispatchTask(tasks);
	}

	@Override
	public void restore(TaskID.RestoreTaskID... tasks) throws UnSupportedTaskTypeException, DuplicateTaskException {
		dispatchTask(tasks);
	}

	@Override
	public void sync(TaskID.SyncTaskID... tasks) throws UnSupportedTaskTypeException, DuplicateTaskException {
		// Always refused at this level; a subclass that supports sync must override this method.
		throw new UnSupportedTaskTypeException();
	}

	protected void dispatchTask(TaskID... tasks) throws UnSupportedTaskTypeException, DuplicateTaskException {
		// IDs are dispatched one at a time, so if the second of three throws, the first is already
		// running and the third is never started.
		for (TaskID taskId : tasks) {
			ProgressListener listener = findListener(taskId);
			ProblemResolver problemResolver = findProblemResolver(taskId);
			dispatcher.dispatch(taskId, listener, problemResolver);
		}
	}

	@Override
	public void cancel() {
		if (dispatcher == null) {
			return;
		}
		dispatcher.cancelTask();
	}

	@Override
	public void forceContinue() {
		if (dispatcher == null)
			return;
		dispatcher.forceContinue();
	}

	@Override
	public void cancel(TaskID... tasks) {
		if (dispatcher == null) {
			return;
		}
		for (TaskID task : tasks) {
			dispatcher.cancelTask(task);
		}
	}

	protected ProgressListener findListener(TaskID taskId) {
		if (mListener != null) {
			return mListener;
		}
		ProgressListener listener = listeners.get(taskId);
		return listener;
	}

	public void clearProgressListener() {
		mListener = null;
		// Replaces the map rather than clearing it, and also drops the global listener, so tasks
		// dispatched later get no listener unless new ones are set.
		listeners = new HashMap<TaskID, ProgressListener>();
	}

	@Override
	public void setProgressListenter(TaskID taskId, ProgressListener listener) {
		// A null listener removes the per-task entry instead of storing null.
		if (listener == null) {
			listeners.remove(taskId);
		} else {
			listeners.put(taskId, listener);
		}
	}

	@Override
	public void setProgressListener(ProgressListener listener) {
		mListener = listener;
	}

	@Override
	public void setProblemResolver(TaskID taskId, ProblemResolver problemResolver) {
		if (problemResolver != null) {
			problemResolvers.put(taskId, problemResolver);
		} else {
			problemResolvers.remove(taskId);
		}
	}

	protected ProblemResolver findProblemResolver(TaskID taskId) {
		return problemResolvers.get(taskId);
	}

	@Override
	public int[] getCount(TaskID... tasks) throws UnSupportedTaskTypeException {
		// Counts come back in the same order as the IDs given; a single unsupported ID aborts the
		// whole call with no partial result.
		int[] result = new int[tasks.length];
		int i = 0;
		for (TaskID taskId : tasks) {
			int count = dispatcher.getCount(taskId);
			result[i] = count;
			i++;
		}
		return result;
	}
}
