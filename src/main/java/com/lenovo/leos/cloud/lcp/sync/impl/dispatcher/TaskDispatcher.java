/*
 * Base dispatcher that turns task IDs into running tasks and keeps track of them until they
 * finish. dispatch checks for a running task with the same ID value, asks the subclass to build
 * the task, attaches the caller's listener and resolver, records the task and hands it to a
 * background executor. The record is removed and the background-task counter decremented when
 * start returns or throws. Dispatch, cancel, force-continue and that removal all lock this
 * dispatcher, so a cancel never runs halfway through a registration.
 */
package com.lenovo.leos.cloud.lcp.sync.impl.dispatcher;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.BackgroundTaskUtil;
import com.lenovo.leos.cloud.lcp.common.util.ConcurrentExecutor;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TaskDispatcher {

	public static final int TASK_TYPE_BACKUP = 0;
	public static final int TASK_TYPE_RESTORE = 1;
	public static final int TASK_TYPE_SYNC = 2;

	public static final int TASK_TYPE_STANDBY = -1;

	/**
	 * Keyed by the ID passed to dispatch; the map is concurrent so that callers of
	 * getRunningTaskID can iterate while worker threads remove entries.
	 */
	private Map<TaskID, Task> taskList = new ConcurrentHashMap<TaskID, Task>();

	protected Context mContext;
	
	public TaskDispatcher(){
		mContext = ContextUtil.getContext();
	}

	public synchronized Set<TaskID> getRunningTaskID() {
		// Returns the map's live key view, which keeps changing as tasks finish.
		return taskList.keySet();
	}

	/**
	 * 根据跟随的任务信息，添加到当前的任务队列中
	 * 
	 * @param taskId
	 * @throws UnSupportedTaskTypeException
	 * @throws DuplicateTaskException
	 */
	public synchronized void dispatch(TaskID taskId, ProgressListener listener,
			ProblemResolver resolver) throws UnSupportedTaskTypeException,
			DuplicateTaskException {

		dispatchBefore(taskId);
		Task task = dispatchTask(taskId);
		dispatchAfter(task);

		task.setProgressListener(listener);
		task.setProblemResolver(resolver);
		// Registered before the start is scheduled, so a duplicate request arriving right after is
		// rejected.
		taskList.put(taskId, task);

		startTask(task);
	}

	/**
	 * 在进行任务创建之前检查是否已有相同的任务
	 * 
	 * @param taskId
	 * @throws DuplicateTaskException
	 */
	protected void dispatchBefore(TaskID taskId) throws DuplicateTaskException {
		Set<TaskID> taskIds = taskList.keySet();
		for (TaskID t : taskIds) {
			// Values are compared rather than identities or kinds, so a running ID of any kind
			// with the same value blocks this one.
			if (t.getValue() == taskId.getValue()) {
				throw new DuplicateTaskException();
			}
		}
	}

	/**
	 * 任务创建之后检查任务是否创建成功
	 * 
	 * @throws UnSupportedTaskTypeException
	 */
	protected void dispatchAfter(Task task) throws UnSupportedTaskTypeException {
		if (task == null) {
			throw new UnSupportedTaskTypeException();
		}
	}

	/**
	 * 同步地去取消对应的任务
	 */
	public synchronized void cancelTask() {
		if (taskList == null) {
			return;
		}
		Collection<Task> tasks = taskList.values();

		for (Task task : tasks) {
			// This only signals cancellation; the task stays listed until its start call returns.
			task.cancel();
		}
	}

	/**
	 * 同步地去取消对应的任务
	 */
	public synchronized void cancelTask(TaskID id) {
		if (taskList == null) {
			return;
		}

		Task task = taskList.get(id);
		if (task != null) {
			task.cancel();
		}
	}
	
	/**
	 * 同步地去强制继续当前正在执行的任务
	 */
	public synchronized void forceContinue() {
		if (taskList == null) {
			return;
		}
		Collection<Task> tasks = taskList.values();
		for (Task task : tasks) {
			task.forceContinue();
		}
	}


	/**
	 * 异步地去完成对应任务的工作
	 * 
	 * @param task
	 */
	private void startTask(final Task task) {
		// Incremented on the calling thread before submission, and matched by exactly one
		// decrement in the finally block.
		BackgroundTaskUtil.getInstance().increaseBackgroundTask();
		ConcurrentExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					task.start();
				} finally {
					synchronized (TaskDispatcher.this) {
						// Removed by the ID the task reports for itself; holding the lock keeps
						// this from interleaving with dispatch or cancel.
						taskList.remove(task.getTaskId());
						BackgroundTaskUtil.getInstance().decreaseBackgroundTask();
					}
				}
			}
		});
	}

	/**
	 * 根据跟随的任务信息，创建新的Task，只创建，并不执行
	 * 
	 * @param taskId
	 *            其中包含了Task所需的信息
	 * @return 创建的Task实例
	 */
	protected abstract Task dispatchTask(TaskID taskId);

	/**
	 * get the item count by the given task id
	 * 
	 * @param taskId
	 * @return count items
	 * @throws UnSupportedTaskTypeException
	 */
	public abstract int getCount(TaskID taskId)
			throws UnSupportedTaskTypeException;

}
