package com.lenovo.leos.cloud.lcp.sync;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

/**
 * Entry point for starting, cancelling and counting backup, restore and sync tasks. Only one task
 * per id value can run at a time.
 */
public interface LCPSyncAPI {
	
	
	/**
	 * Backup datas according to the given task types.
	 * 
	 * @param tasks
	 *            the task type
	 * @throws UnSupportedTaskTypeException
	 *             throws if any of the taskTypes is not supported by one API
	 *             instance.
	 * @throws DuplicateTaskException
	 */
	void backup(TaskID.BackupTaskID... tasks) throws UnSupportedTaskTypeException, DuplicateTaskException;
	
	/**
	 * Same rules as backup: ids are dispatched in order, and each one starts on its own background
	 * thread.
	 */
	void restore(TaskID.RestoreTaskID... tasks) throws UnSupportedTaskTypeException, DuplicateTaskException;
	
	void sync(TaskID.SyncTaskID... tasks) throws UnSupportedTaskTypeException, DuplicateTaskException;

	void cancel();
	
	void forceContinue();

	void cancel(TaskID... tasks);

	/**
	 * Passing null removes the listener registered for that id.
	 */
	void setProgressListenter(TaskID taskId, ProgressListener listener);

	/**
	 * A listener set here takes precedence over every per-task listener until it is cleared.
	 */
	void setProgressListener(ProgressListener listener);

	void setProblemResolver(TaskID taskId, ProblemResolver resolver);
	
	public void clearProgressListener();
	/**
	 * get the item count by the given task id
	 * @param tasks
	 *            the task type
	 * @return item count
	 * @throws UnSupportedTaskTypeException
	 */
	public int[] getCount(TaskID... tasks) throws UnSupportedTaskTypeException;
}
