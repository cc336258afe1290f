/*
 * Starts cloud backup and restore of call logs through the single shared cloud sync API. Before
 * calling backup or restore, it registers the caller's progress listener and a problem resolver
 * under the call-log task id. The extra arguments are scanned by type: the first ProblemResolver
 * becomes the UI resolver, and for backup the first Boolean marks the task as automatic. startSync
 * does nothing and returns null.
 */
package com.lenovo.leos.cloud.sync.calllog.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.sync.common.manager.LcpSyncManager;

import java.util.Map;

public final class NetCalllogManagerImpl implements LcpSyncManager {

	private static final LcpSyncManager calllogManager = new NetCalllogManagerImpl();
	
	/**
	 * Written on each getProblemResolver call and read by the resolver it returns when asked.
	 * Because the instance is shared, a later backup start changes the answer an earlier resolver
	 * gives.
	 */
	private boolean isAutoTask;
	
	private NetCalllogManagerImpl () {
		
	}
	
	public static LcpSyncManager getInstance () {
		return calllogManager;
	}
	
	public LCPSyncAPI startBackup(Context context, ProgressListener progressListener, Object... args) throws UnSupportedTaskTypeException, DuplicateTaskException {
		LCPSyncAPI api = LCPSyncAPICloudImpl.getInstance();
		// Listener and resolver are registered under the backup task id before backup() starts the
		// task.
		api.setProgressListenter(TaskID.BackupTaskID.CALLLOG, progressListener);
		api.setProblemResolver(TaskID.BackupTaskID.CALLLOG, getProblemResolver(TaskID.BackupTaskID.CALLLOG, args));
		api.backup(TaskID.BackupTaskID.CALLLOG);
		return api;
	}

	/**
	 * Answers the "isAutoTask" id from the field and passes every other id to the first
	 * ProblemResolver in args. It returns null when none was passed.
	 */
	private ProblemResolver getProblemResolver(final TaskID taskID, final Object ...args) {
		final ProblemResolver tempSolver = getUIProblemResolver(args);
		isAutoTask = getIsAutoTask(args);
		return new ProblemResolver() {
			public Object resolve(String resolverID, Map<String, Object> map) {
				if ("isAutoTask".equals(resolverID)) { //是否是自动任务
					return isAutoTask;
				}
				if(tempSolver != null) {
					 return tempSolver.resolve(resolverID, map);
				}
				return null;
			}
		};
	}

	/**
	 * Returns the first Boolean in args, or false when args is null or holds none. For example,
	 * (resolver, true, false) gives true.
	 */
	private Boolean getIsAutoTask(Object[] args) {
		if(args != null) {
			for(Object o : args) {
				if(o instanceof Boolean) {
					return (Boolean)o;
				}
			}
		}
		return false;
	}

	public LCPSyncAPI startRestore(Context context, ProgressListener progressListener, Object... args) throws UnSupportedTaskTypeException, DuplicateTaskException {
		LCPSyncAPI api = LCPSyncAPICloudImpl.getInstance();
		api.setProgressListenter(TaskID.RestoreTaskID.CALLLOG, progressListener);
		// Restore registers the UI resolver directly, so no isAutoTask answer is added for restore
		// tasks.
		api.setProblemResolver(TaskID.RestoreTaskID.CALLLOG, getUIProblemResolver(args));
		api.restore(TaskID.RestoreTaskID.CALLLOG);
		return api;
	}

	/**
	 * The loop stops at the first match, and null means no resolver was passed.
	 */
	private ProblemResolver getUIProblemResolver (Object[] args) {
		ProblemResolver uiResolver = null;
		for(Object arg : args) {
			if(arg instanceof ProblemResolver) {
				uiResolver = (ProblemResolver) arg;
				break;
			}
		}
		return uiResolver;
	}

	public LCPSyncAPI startSync(Context context, ProgressListener progressListener, Object... objects) throws UnSupportedTaskTypeException, DuplicateTaskException {
		return null;
	}

}
