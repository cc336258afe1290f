/*
 * Runs a one-key backup or restore across several data modules in parallel and reports their
 * combined result to a single listener. start clears the previous run, builds a TaskInfo holder
 * per module identifier and launches that module's manager with its own ProgressHandler. Each
 * handler stamps the module key onto progress bundles and forwards them. When onFinish marks a
 * holder done and every listed module has a finished holder, checkAllManagedTasks sums the
 * traffic, notifies the listener and saves an operation log. taskMap, isCanceled and taskType are
 * shared by all handlers and guarded in callbacks by tmLock.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.impl;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.app.manager.impl.NetAppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.sync.appv2.view.ListItem;
import com.lenovo.leos.cloud.sync.calllog.manager.impl.NetCalllogManagerImpl;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.manager.LcpSyncManager;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.Task;
import com.lenovo.leos.cloud.sync.contact.manager.impl.NetContactManagerImpl;
import com.lenovo.leos.cloud.sync.mms.manager.NetMmsManagerImpl;
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;
import com.lenovo.leos.cloud.sync.onekey.manager.broker.DirectMessageBroker;
import com.lenovo.leos.cloud.sync.onekey.manager.broker.IMessageBroker;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.IMessageBuilder;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.MessageBuilderFactory;
import com.lenovo.leos.cloud.sync.onekey.manager.log.OnekeyOperateLogger;
import com.lenovo.leos.cloud.sync.onekey.manager.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.photo.manager.impl.NetImageTaskManagerImpl;
import com.lenovo.leos.cloud.sync.sms.manager.impl.NetSmsManagerImpl;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TaskManagerImpl implements TaskManager {
	/**
	 * Keyed by module identifier; getTaskInfoMap hands out this same map, so callers see it
	 * emptied by the next start.
	 */
	private Map<String, TaskInfo> taskMap = new Hashtable<String, TaskInfo>();
	private ProgressListener activityListener;
	private Context context;
	/**
	 * A value of 1 selects backup in every start method; any other value selects restore.
	 */
	private int taskType;
	private boolean isCanceled = false;
	private String[] taskIdentifiers;
	/**
	 * Must be reentrant: onFinish holds it while checkAllManagedTasks and isAllTaskFinished lock
	 * it again on the same thread.
	 */
	private Lock tmLock;
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * Set only by cancel and read only for the log line after completion.
	 */
	long cancelTime = 0;

	public TaskManagerImpl(Context context) {
		this.context = context;
		tmLock = new ReentrantLock();
	}

	/** appLists is not read here: the app module backs up or restores the apps it finds itself. */
	@Override
	public int start(String[] taskIdentifiers, int taskType, ProgressListener activityListener, List<ListItem> appLists) {
		// Clearing taskMap first is what lets startTask launch every module again; otherwise
		// holders left from an earlier run would make it skip them.
		cleanUpManager();
		startTime = System.currentTimeMillis();
		this.activityListener = activityListener;
		this.taskIdentifiers = taskIdentifiers;
		this.taskType = taskType;
		for (String taskIdentifier : taskIdentifiers) {
			startTask(taskIdentifier);
		}
		// Always returns 0; failures surface through exceptions or the handlers' finish callbacks.
		return 0;
	}

	/**
	 * 属于该模块任务已经执行过了，不会再执行（即每个模块的一键备份恢复只能使用一次）
	 */
	private void startTask(String taskIdentifier) {
		TaskInfo task = taskMap.get(taskIdentifier);
		// An identifier that already has a holder in this run is not started twice.
		if (task == null) {
			buildAndStartTask(taskIdentifier);
		}
	}

	/**
	 * 构建任务，并开启
	 * 
	 * @param taskIdentifier
	 *            任务标识
	 */
	private TaskInfo buildAndStartTask(String taskIdentifier) {
		TaskInfo taskHolder = new TaskInfo();
		if ("contact".equals(taskIdentifier)) {
			startContactTask(taskIdentifier, taskHolder);
		} else if ("sms".equals(taskIdentifier)) {
			startSMSTask(taskIdentifier, taskHolder);
		} else if ("mms".equals(taskIdentifier)) {
			startMMSTask(taskIdentifier, taskHolder);
		} else if ("calllog".equals(taskIdentifier)) {
			startCalllogTask(taskIdentifier, taskHolder);
		} else if ("app".equals(taskIdentifier)) {
			startAppTask(taskIdentifier, taskHolder);
		} else if ("photo".equals(taskIdentifier)) {
			startPhotoTask(taskIdentifier, taskHolder);
		} else {
			// Modules earlier in the array are already running and keep their holders when this is
			// thrown.
			throw new IllegalArgumentException("task identifier:" + taskIdentifier + " not supported.");
		}
		return taskHolder;
	}

	private void startAppTask(String taskIdentifier, TaskInfo taskHolder) {
		ProgressableTask task;
		// The holder goes into taskMap before the manager starts, and the returned task is
		// attached afterwards.
		initTaskHolder(taskIdentifier, taskHolder, null);
		if (1 == taskType) {
			task = NetAppManagerImpl.getInstance().startBackup(context, new ProgressHandler(taskIdentifier));
		} else {
			task = NetAppManagerImpl.getInstance().startRestore(context, new ProgressHandler(taskIdentifier));
		}
		taskHolder.task = task;
	}

	private void startPhotoTask(String taskIdentifier, TaskInfo taskHolder) {
		startLcpTask(taskIdentifier, taskHolder, NetImageTaskManagerImpl.getInstance());
	}

	private void startContactTask(String taskIdentifier, TaskInfo taskHolder) {
		startLcpTask(taskIdentifier, taskHolder, NetContactManagerImpl.getInstance());
	}

	private void startSMSTask(String taskIdentifier, TaskInfo taskHolder) {
		ProgressableTask task;
		initTaskHolder(taskIdentifier, taskHolder, null);
		if (1 == taskType) {
			task = NetSmsManagerImpl.getInstance().startBackup(context, new ProgressHandler(taskIdentifier));
		} else {
			task = NetSmsManagerImpl.getInstance().startRestore(context, new ProgressHandler(taskIdentifier));
		}
		taskHolder.task = task;
	}

	private void startMMSTask(String taskIdentifier, TaskInfo taskHolder) {
		ProgressableTask task;
		initTaskHolder(taskIdentifier, taskHolder, null);
		if (1 == taskType) {
			task = NetMmsManagerImpl.getInstance().startBackup(context, new ProgressHandler(taskIdentifier));
		} else {
			task = NetMmsManagerImpl.getInstance().startRestore(context, new ProgressHandler(taskIdentifier));
		}
		taskHolder.task = task;
	}

	private void startCalllogTask(String taskIdentifier, TaskInfo taskHolder) {
		startLcpTask(taskIdentifier, taskHolder, NetCalllogManagerImpl.getInstance());
	}

	/**
	 * Modules whose manager runs on the sync engine: the handler hears the engine's events. A
	 * start the engine refuses finishes the module at once as failed.
	 */
	private void startLcpTask(String taskIdentifier, TaskInfo taskHolder, LcpSyncManager manager) {
		ProgressHandler handler = new ProgressHandler(taskIdentifier);
		initTaskHolder(taskIdentifier, taskHolder, null);
		try {
			// Engine tasks are stored in lcptask, not task; cancel tries task first and falls back
			// to lcptask.
			taskHolder.lcptask = 1 == taskType ? manager.startBackup(context, handler)
					: manager.startRestore(context, handler);
		} catch (UnSupportedTaskTypeException | DuplicateTaskException e) {
			Log.w("TaskManagerImpl", "module " + taskIdentifier + " not started", e);
			Bundle result = new Bundle();
			result.putInt("result", Task.RESULT_EXCEPTION);
			// Routing the refusal through onFinish moves the holder out of status 1, so the run
			// can still reach completion without this module.
			handler.onFinish(result);
		}
	}

	/**
	 * 初始化TaskHolder
	 * 
	 * @param taskIdentifier
	 *            具体的模块标识
	 */
	private void initTaskHolder(String taskIdentifier, TaskInfo taskHolder, ProgressableTask task) {
		taskHolder._id = taskIdentifier;
		taskHolder.status = 1;
		taskHolder.progress = 0;
		// Every caller here passes null; the app, SMS and MMS starts fill task in after their
		// manager returns.
		taskHolder.task = task;
		// The holder is stored before startBackup or startRestore is called, so callbacks fired
		// during the start find their entry.
		taskMap.put(taskIdentifier, taskHolder);
	}

	@Override
	public Map<String, TaskInfo> getTaskInfoMap() {
		return taskMap;
	}

	@Override
	public int getTaskStatus() {
		// -1 means nothing was started, 0 means every module has finished, and 1 means at least
		// one is still running.
		return taskMap.size() == 0 ? -1 : isAllTaskFinished() ? 0 : 1;
	}

	@Override
	public boolean isCanceled() {
		return isCanceled;
	}

	@Override
	public void cancel() {
		cancelTime = System.currentTimeMillis();
		// Set before the background thread runs, so progress forwarding stops at once even while
		// tasks are still being cancelled.
		isCanceled = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Waiting for the lock lets any handler callback already in progress complete
				// before tasks are cancelled.
				tmLock.lock();
				try {
					Log.d("TaskManagerImpl", "taskMap:" + taskMap);
					for (TaskInfo taskHolder : taskMap.values()) {
						Log.d("TaskManagerImpl", "taskHolder:" + taskHolder);
						// Only holders still in status 1 are cancelled; finished modules are left
						// alone.
						if (1 == taskHolder.status) {
							long start = System.currentTimeMillis();
							if (taskHolder.task != null) {
								taskHolder.task.cancel();
							} else if (taskHolder.lcptask != null) {
								taskHolder.lcptask.cancel();
							}
							Log.i("TaskManagerImpl", "task " + taskHolder._id + " cancelled used:"
									+ (System.currentTimeMillis() - start));
						}
					}
				} finally {
					tmLock.unlock();
				}
			}
		}).start();
	}

	private void cleanUpManager() {
		startTime = 0;
		endTime = 0;
		isCanceled = false;
		taskMap.clear();
		taskIdentifiers = null;
	}

	/**
	 * 判断是否所有的任务都已经执行结束(包括取消状态为完成状态)
	 */
	private boolean isAllTaskFinished() {
		// Holder count must equal the identifier count, e.g. three identifiers need three holders,
		// before statuses are examined.
		if (taskIdentifiers == null || !(taskMap.size() == taskIdentifiers.length)) {
			// 任务还没有初始化好
			return false;
		} else {
			tmLock.lock();
			try {
				for (TaskInfo taskInfo : taskMap.values()) {
					if (1 == taskInfo.status) {// 没有完成
						return false;
					}
				}
			} finally {
				tmLock.unlock();
			}
		}
		return true;
	}

	public class ProgressHandler implements ProgressListener, com.lenovo.leos.cloud.lcp.common.ProgressListener {

		private String identifier;
		private IMessageBuilder msgBuilder;
		private IMessageBroker msgBroker;

		public ProgressHandler(String identifier) {
			this.identifier = identifier;
			// taskType is read here, so handlers must be built after start has stored it, which
			// every start method does.
			msgBuilder = MessageBuilderFactory.getMessageBuilder(context, identifier, taskType);
			msgBroker = new DirectMessageBroker(context);
		}

		@Override
		public void onProgress(int resultCode, int[] progress, Bundle result) {
			tmLock.lock();
			try {
				Log.d("ProgressHandler", "module:" + identifier + ", status:" + resultCode + ", progress:"
						+ progress[0]);
				TaskInfo taskHolder = taskMap.get(identifier);

				if (taskHolder != null) {
					// Only the first element of progress is read, both here and for the forwarded
					// bundle.
					taskHolder.progress = progress[0];
				}
				// The caller's bundle is modified in place; the int-based form needs a non-null
				// bundle, which the engine forms guarantee.
				result.putString("moduleKey", identifier);
				result.putInt("taskProgress", progress[0]);
				result.putInt("operateType", taskType);
				result.putBoolean("task_iscanceled", isCanceled);

				// While cancelled, the holder's progress is still updated but nothing is forwarded
				// to the activity listener.
				if (!isCanceled) {
					activityListener.onProgress(resultCode, progress, result);
				}
			} finally {
				tmLock.unlock();
			}
		}

		@Override
		public void onTransferProgress(int resultCode, int[] progress, Bundle result) {
		}

		/** The sync engine's form: the start is progress 0. */
		@Override
		public void onStart(Bundle result) {
			onProgress(0, new int[] { 0 }, result == null ? new Bundle() : result);
		}

		/** The sync engine's form: current of total, passed on as a percentage. */
		@Override
		public void onProgress(long current, long total, Bundle result) {
			// Multiplication happens in long before division. For example, current 30 of total 120
			// gives a quarter of TASK_FINISH_PROGRESS_NUMBER. When total is 0 or negative, current
			// is passed through unchanged.
			int percent = (int) (total > 0 ? current * TASK_FINISH_PROGRESS_NUMBER / total : current);
			onProgress(0, new int[] { percent }, result == null ? new Bundle() : result);
		}

		@Override
		public void onSubProgress(long current, long total, Bundle result) {
		}

		@Override
		public void onFinish(Bundle result) {
			Log.d("##########ProgressHandler", "module:" + identifier + " finish");
			tmLock.lock();
			try {
				// A missing key reads as 0, which is treated like any result other than 1.
				int retValue = result.getInt("result");
				TaskInfo taskHolder = taskMap.get(identifier);
				if (taskHolder != null) {
					// A result of 1 gives status 2 and anything else gives 0; both leave status 1,
					// so the module counts as finished.
					taskHolder.status = (retValue == 1 ? 2 : 0);
					if (msgBuilder != null) {
						String msg = msgBuilder.buildResultMessage(result);
						result.putString("resultMessage", msg);
						taskHolder.message = msg;
					}
					result.putString("moduleKey", identifier);
					result.putInt("taskProgress", 100);
					result.putInt("operateType", taskType);
					taskHolder.finishBundle = result;

					if (taskHolder.status != 2) {
						// Only modules that did not end with result 1 send the 999 progress code
						// to the listener.
						activityListener.onProgress(0, new int[] { 999 }, result);
					}
				}
				// Runs even when no holder was found, so the last module to finish is what
				// triggers the summary.
				checkAllManagedTasks();
			} finally {
				tmLock.unlock();
			}
		}

		/**
		 * 所有的任务都完成时，汇总结果并通知监听者
		 */
		public void checkAllManagedTasks() {
			// Evaluated on every finish; the summary is sent only when the finishing module is the
			// one that completes the set.
			if (isAllTaskFinished()) {
				tmLock.lock();
				try {
					Bundle result = new Bundle();
					long flow = 0;
					long realFlow = 0;
					for (TaskInfo taskHolder : taskMap.values()) {
						result.putParcelable(taskHolder._id, taskHolder);
						// Every holder has finishBundle set here, because status leaves 1 only in
						// onFinish, which also stores the bundle. Absent keys add 0.
						flow += taskHolder.finishBundle.getLong("flow");
						realFlow += taskHolder.finishBundle.getLong("realFlow");

					}
					result.putBoolean("task_iscanceled", isCanceled);
					result.putLong("flow", flow);
					result.putLong("realFlow", realFlow);
					result.putStringArray("operateKeys", taskIdentifiers);
					result.putInt("operateType", taskType);
					result.putBoolean("task_isFinish", true);
					activityListener.onFinish(result);
					endTime=System.currentTimeMillis();
					// When no cancel happened, cancelTime is 0, so this logs endTime itself.
					Log.d("#####", "cancel time:"+(endTime-cancelTime));
					// Elapsed milliseconds since start, narrowed to int for the log.
					OnekeyOperateLogger.saveOperateLog(context, taskType, taskMap, Long.valueOf(endTime - startTime)
							.intValue());
				} finally {
					tmLock.unlock();
				}
			}
		}
	}
}
