/*
 * Keeps one task holder per key in a static registry, creates or replaces it when work is started
 * or restored, and routes pause, resume, cancel, count and status queries to the holder found for
 * a TaskParams key. Each new holder gets an AgentProcessListener bound to its key, which relays
 * its progress events to the listeners registered in listenerMap. Listener keys are the type name
 * alone or the type name joined to a TaskType name with "&", so one event can reach both exact-key
 * and type-wide subscribers. Queries on an unknown key return fallback values rather than creating
 * a holder.
 */
package com.lenovo.leos.cloud.lcp;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.DefaultTaskCenter;
import com.lenovo.leos.cloud.lcp.common.ProcessListener;
import com.lenovo.leos.cloud.lcp.common.TaskGroup.Count;
import com.lenovo.leos.cloud.lcp.common.TaskParams;
import com.lenovo.leos.cloud.lcp.common.ThumbnailTaskCenter;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.dao.PersistentCenter;
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder.TaskType;
import com.lenovo.leos.cloud.lcp.task.BaseTask;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskCenterManager {
	private static final String TAG = "TaskCenterManager";
	/**
	 * Guards the look-up-then-create step in getHolderInstance, so two threads adding work for the
	 * same key cannot both install a new holder.
	 */
	private static final Object mutex = new Object();

	/**
	 * Holders keyed by TaskParams.keyInMap(); getCount and isTaskRunning also build keys here as
	 * the type name, "&" and a TaskType name.
	 */
	private static Map<String, TaskHolder> taskHolderMap = Collections.synchronizedMap(new HashMap<String, TaskHolder>());

	/**
	 * Listener lists keyed either by the type name alone or by the type name, "&" and a TaskType
	 * name; copy-on-write lists let events be relayed while listeners are added or removed.
	 */
	private static Map<String, CopyOnWriteArrayList<ProcessListener>> listenerMap =
		Collections.synchronizedMap(new HashMap<String, CopyOnWriteArrayList<ProcessListener>>());

	/**
	 * Returns null both when no holder exists for the key and when the holder is not a
	 * PersistentCenter.
	 */
	public static PersistentCenter getCenterInstance(TaskParams taskParams) {
		PersistentCenter center;
		TaskHolder holder = null;
		synchronized(mutex) {
			holder = taskHolderMap.get(taskParams.keyInMap());
		}
		if (holder instanceof PersistentCenter)
			center = (PersistentCenter)holder;
		else
			center = null;
		return center;
	}
	
	/**
	 * Reuses the stored holder only while it is running; otherwise it builds a fresh one from
	 * taskParams and overwrites the map entry, so an idle holder's state is dropped on the next
	 * start.
	 */
	private static TaskHolder getHolderInstance(TaskParams taskParams) {
		TaskHolder holder = null;
		String key = taskParams.keyInMap();
		
		LogUtil.d(TAG, "getHolderInstance pre " + key);
		synchronized(mutex) {
			holder = taskHolderMap.get(key);
			if (holder == null || !holder.isRunning()) {
				holder = taskParams.getHolderInstance();
				// Registering the agent before publishing the holder means events from it reach
				// listenerMap from the first task on.
				holder.registerListener(new AgentProcessListener(key));
				LogUtil.d(TAG, "new Holder when addTask in Thread " + Thread.currentThread());
				taskHolderMap.put(key, holder);
			}
			LogUtil.d(TAG, "getHolderInstance after " + holder.toString());
			return holder;
		}
	}

	/**
	 * Creates or reuses the holder first, so the tasks built by holder.startSync are queued on the
	 * same holder that is stored in the map.
	 */
	public static int startSync(TaskParams taskParams, Object... objects) {
		TaskHolder holder = getHolderInstance(taskParams);
		BaseTask[] tasks = holder.startSync(taskParams, objects);
		// Returns the value from addTask for the tasks startSync built.
		return holder.addTask(taskParams, tasks);
	}

	public static boolean isPausedByType(TaskParams taskParams) {
		TaskHolder holder = null;
		synchronized (mutex) {
			holder = taskHolderMap.get(taskParams.keyInMap());
		}
		// False when no holder is stored for the key.
		return (holder != null) && holder.isPaused();
	}

	public static boolean isAutoByType(TaskParams taskParams) {
		TaskHolder holder = null;
		synchronized (mutex) {
			holder = taskHolderMap.get(taskParams.keyInMap());
		}
		return (holder instanceof PersistentCenter) && ((PersistentCenter)holder).isAuto();
	}

	/**
	 * With no TaskType set, sums every holder of this type; for example holders counting (5,3,1)
	 * and (2,2,0) give Count(7,5,1), and no holders at all give Count(0,0,0).
	 */
	public static Count getCount(TaskParams taskParams) {
		Count count = null;
		if (taskParams.getTaskType() == null) {
			TaskType[] taskTypes = TaskType.values();
			int total = 0, success = 0, failed = 0;
			for (TaskType type : taskTypes) {
				String key = String.format("%s&%s", taskParams.type().name(), type.name());
				TaskHolder holder = null;
				synchronized(mutex) {
					holder = taskHolderMap.get(key);
				}
				if (holder != null) {
					// The local count is reused for each holder's figures and then replaced by the
					// summed Count after the loop.
					count = holder.getCount();
					total += count.getTotal();
					success += count.getSuccess();
					failed += count.getFailed();
				}
			}
			count = new Count(total, success, failed);
		} else {
			TaskHolder holder = null;
			synchronized(mutex) {
				holder = taskHolderMap.get(taskParams.keyInMap());
			}
			if (holder != null)
				count = holder.getCount();
		}
		return count;
	}

	public static TaskInfo[] getTasks(TaskParams taskParams) {
		TaskHolder holder = null;
		synchronized(mutex) {
			holder = taskHolderMap.get(taskParams.keyInMap());
		}
		if (holder != null) {
			return holder.getTaskInfo();
		}
		return null;
	}

	/**
	 * Returns -1 when no holder exists; a task ID of zero or more pauses that one task, a negative
	 * ID pauses the whole holder.
	 */
	public static int pause(TaskParams taskParams) {
		int ret = -1;
		TaskHolder holder = null;
		synchronized(mutex) {
			holder = taskHolderMap.get(taskParams.keyInMap());
		}
		if (holder != null) {
			if(taskParams.getTaskID() >= 0) {
				ret = holder.pause(taskParams.getTaskID());
				LogUtil.d(TAG, holder + " pause " + taskParams.getTaskID() + " ret " + ret);
			} else {
				ret = holder.pause();
			}
		}
		return ret;
	}

	/**
	 * Mirrors pause: -1 when no holder exists, a negative task ID resumes everything, otherwise
	 * only that task.
	 */
	public static int resume(TaskParams taskParams) {
		int ret = -1;
		TaskHolder holder = null;
		synchronized(mutex) {
			holder = taskHolderMap.get(taskParams.keyInMap());
		}
		if (holder != null) {
			if(taskParams.getTaskID() < 0) {
				ret = holder.resume();
			} else {
				ret = holder.resume(taskParams.getTaskID());
				LogUtil.d(TAG, holder + " resume " + taskParams.getTaskID() + " ret " + ret);
			}
		}
		return ret;
	}

	public static void forceContinue(TaskParams taskParams) {
		TaskHolder holder = null;
		synchronized(mutex) {
			holder = taskHolderMap.get(taskParams.keyInMap());
		}
		if (holder != null) {
			holder.forceContinue();
		}
	}

	/**
	 * A holder that is still running is left alone; only a fresh or idle one reloads its stored
	 * tasks for the uuid.
	 */
	public static void restoreCenter(TaskParams taskParams) {
		TaskHolder holder = getHolderInstance(taskParams);
		if (!holder.isRunning()) {
			holder.restoreTasks(taskParams.getUuid());
		}
	}

	/**
	 * Holders that are DefaultTaskCenter or ThumbnailTaskCenter instances are skipped, so only
	 * other holders count as running.
	 */
	public static boolean hasRunningTask() {
		TaskHolder holder = null;
		TaskHolder[] holders;
		// Iterating a synchronizedMap's values needs the map's own lock, so the values are copied
		// under it and checked outside.
		synchronized (taskHolderMap) {
			holders = taskHolderMap.values().toArray(new TaskHolder[0]);
		}
		for (TaskHolder entry : holders) {
			holder = entry;
			if ((holder instanceof DefaultTaskCenter ||
				 holder instanceof ThumbnailTaskCenter))
				continue;
			if (holder.isRunning()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With no TaskType set, returns true as soon as any TaskType holder of this type is running;
	 * the loop only continues while isRunning is still false.
	 */
	public static boolean isTaskRunning(TaskParams taskParams) {
		TaskHolder holder = null;
		boolean isRunning = false;
		if (taskParams.getTaskType() == null) {
			TaskType[] taskTypes = TaskType.values();
			for (TaskType type : taskTypes) {
				String key = String.format("%s&%s", taskParams.type().name(), type.name());
				synchronized(mutex) {
					holder = taskHolderMap.get(key);
				}
				if (holder != null)
					isRunning = holder.isRunning();
				if (isRunning)
					return true;
			}
			isRunning = false;
		} else {
			synchronized(mutex) {
				holder = taskHolderMap.get(taskParams.keyInMap());
			}
			if (holder != null) {
				isRunning = holder.isRunning();
			}
		}
		return isRunning;
	}

	public static int getNetworkEnv(TaskParams taskParams) {
		TaskHolder holder = null;
		synchronized(mutex) {
			holder = taskHolderMap.get(taskParams.keyInMap());
		}
		// Returned unchanged when no holder exists or it is not running; only a running holder
		// reports its own value.
		int networkEnv = 1;
		if (holder != null && holder.isRunning()) {
			networkEnv = holder.getNetworkEnv();
		}
		return networkEnv;
	}

	public static int cancelTask(TaskParams taskParams, int taskID) {
		int ret;
		TaskHolder holder = null;
		synchronized(mutex) {
			holder = taskHolderMap.get(taskParams.keyInMap());
		}
		if (holder == null) {
			// A missing holder yields 2 rather than the holder's cancelTask result.
			return 2;
		}
		else {
			ret = holder.cancelTask(taskID);
		}
		return ret;
	}

	public static void clearTasks(TaskParams taskParams) {
		TaskHolder holder = null;
		synchronized(mutex) {
			holder = taskHolderMap.get(taskParams.keyInMap());
		}
		if (holder != null)
			holder.clearTask();
	}

	/** The key's listener list, made under the map's lock when it has none yet. */
	private static CopyOnWriteArrayList<ProcessListener> listenersOf(String key) {
		synchronized (listenerMap) {
			CopyOnWriteArrayList<ProcessListener> list = listenerMap.get(key);
			if (list == null) {
				list = new CopyOnWriteArrayList<ProcessListener>();
				listenerMap.put(key, list);
			}
			return list;
		}
	}

	/**
	 * Builds the same key format AgentProcessListener looks up, so the listener hears events from
	 * that key's holder; a listener already in the list is not added twice.
	 */
	public static void registerListener(TaskParams params, ProcessListener listener) {
		if (listener != null) {
			String key = params.type().name();
			if (params.getTaskType() != null) {
				key += "&" + params.getTaskType().name();
			}
			CopyOnWriteArrayList<ProcessListener> list = listenersOf(key);
			if (!list.contains(listener)) {
				list.add(listener);
			}
		}
	}

	public static void registerListener(TaskParams params, ProcessListener listener, boolean notify_immediately) {
		if (listener != null) {
			String key = params.type().name();
			if (params.getTaskType() != null) {
				key += "&" + params.getTaskType().name();
			}
			CopyOnWriteArrayList<ProcessListener> list = listenersOf(key);
			if (!list.contains(listener)) {
				list.add(listener);
			}
			// Only holders that already exist are asked to notify; registering never creates one.
			if (notify_immediately) {
				notifyTaskEventImmediately(params);
			}
		}
	}

	/**
	 * Returns the stored holder only when it is a PersistentCenter; its running state is not
	 * checked here.
	 */
	private static TaskHolder getRunningHolderInstance(TaskParams taskParams) {
		PersistentCenter center = getCenterInstance(taskParams);
		if (center instanceof TaskHolder)
			return (TaskHolder)center;
		return null;
	}

	public static boolean isTaskSubRunning(TaskParams taskParams) {
		TaskHolder holder = getRunningHolderInstance(taskParams);
		boolean ret = false;
		if (holder != null) {
			ret = holder.isTaskRunning(taskParams.getUuid());
		}
		return ret;
	}

	/**
	 * With no TaskType set, each TaskType holder of this type is notified.
	 */
	public static void notifyTaskEventImmediately(TaskParams taskParams) {
		if (taskParams.getTaskType() == null) {
			TaskType[] taskTypes = TaskType.values();
			for (TaskType type : taskTypes) {
				// The loop writes each TaskType into the caller's taskParams, so after the call it
				// holds the last TaskType value.
				taskParams.setTaskType(type);
				TaskHolder holder = getRunningHolderInstance(taskParams);
				if (holder != null)
					holder.notifyImmediately();
			}
		} else {
			TaskHolder holder = getRunningHolderInstance(taskParams);
			if (holder != null)
				holder.notifyImmediately();
		}
	}

	/**
	 * With no TaskType set, the listener is removed from every type-and-TaskType list as well as
	 * from the type-only list.
	 */
	public static void unRegisterListener(TaskParams params, ProcessListener listener) {
		if (listener != null) {
			String key = params.type().name();
			if (params.getTaskType() != null) {
				key += "&" + params.getTaskType().name();
			}else {
				TaskType[] taskTypes = TaskType.values();
				int length = taskTypes.length;
				String keyTemp;
				for (int i = 0; i < length; i++) {
					TaskType type = taskTypes[i];
					keyTemp = key + "&" + type.name();
					List<ProcessListener> list = listenerMap.get(keyTemp);
					if (list != null) {
						list.remove(listener);
					}
				}
			}
			List<ProcessListener> list = listenerMap.get(key);
			if (list != null) {
				list.remove(listener);
			}
		}
	}

	/**
	 * Removes only the list for the exact key; with no TaskType set, lists under type-and-TaskType
	 * keys stay in place.
	 */
	public static void unRegisterAllListener(TaskParams params) {
		String key = params.type().name();
		if (params.getTaskType() != null) {
			key += "&" + params.getTaskType().name();
		}
		listenerMap.remove(key);
	}

	// Forwards holder events to listeners registered for the full key and for its type-only prefix.
	static class AgentProcessListener implements ProcessListener {
		String key;

		AgentProcessListener(String key) {
			this.key = key;
		}

		@Override
		public void onStart(Bundle bundle) {
			// Exact-key subscribers hear each event first, then subscribers of the type-only
			// prefix.
			List<ProcessListener> list = listenerMap.get(key);
			if (list != null) {
				for(ProcessListener lis : list) {
					lis.onStart(bundle);
				}
			}
			if (key.contains("&")) {
				String[] strs = key.split("&");
				// For a key "X&Y" the split gives "X", so listeners registered without a TaskType
				// also hear this holder; a key without "&" never reaches this branch.
				if (strs.length > 0 && !key.equals(strs[0])) {
					list = listenerMap.get(strs[0]);
					if (list != null) {
						for(ProcessListener lis : list) {
							lis.onStart(bundle);
						}
					}
				}
			}
		}

		@Override
		public void onProcess(int process, Bundle bundle) {
			List<ProcessListener> list = listenerMap.get(key);
			if (list != null) {
				for(ProcessListener lis : list) {
					lis.onProcess(process, bundle);
				}
			}
			if (key.contains("&")) {
				String[] strs = key.split("&");
				if (strs.length > 0 && !key.equals(strs[0])) {
					list = listenerMap.get(strs[0]);
					if (list != null) {
						for(ProcessListener lis : list) {
							lis.onProcess(process, bundle);
						}
					}
				}
			}
		}
		@Override
		public void onSubProcess(int progress, int sub_process, Bundle bundle){
			List<ProcessListener> list = listenerMap.get(key);
			if (list != null) {
				for(ProcessListener lis : list) {
					lis.onSubProcess(progress, sub_process, bundle);
				}
			}
			if (key.contains("&")) {
				String[] strs = key.split("&");
				if (strs.length > 0 && !key.equals(strs[0])) {
					list = listenerMap.get(strs[0]);
					if (list != null) {
						for(ProcessListener lis : list) {
							lis.onSubProcess(progress, sub_process, bundle);
						}
					}
				}
			}
		}
		@Override
		public void onFinish(Bundle bundle) {
			List<ProcessListener> list = listenerMap.get(key);
			if (list != null) {
				for(ProcessListener lis : list) {
					lis.onFinish(bundle);
				}
			}
			if (key.contains("&")) {
				String[] strs = key.split("&");
				if (strs.length > 0 && !key.equals(strs[0])) {
					list = listenerMap.get(strs[0]);
					if (list != null) {
						for(ProcessListener lis : list) {
							lis.onFinish(bundle);
						}
					}
				}
			}
		}
		@Override
		public void onTaskEvent(TaskInfo taskInfo) {
			List<ProcessListener> list = listenerMap.get(key);
			if (list != null) {
				for(ProcessListener lis : list) {
					lis.onTaskEvent(taskInfo);
				}
			}
			if (key.contains("&")) {
				String[] strs = key.split("&");
				if (strs.length > 0 && !key.equals(strs[0])) {
					list = listenerMap.get(strs[0]);
					if (list != null) {
						for(ProcessListener lis : list) {
							lis.onTaskEvent(taskInfo);
						}
					}
				}
			}
		}
	}
}
