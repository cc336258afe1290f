/*
 * Starts SD-card backup and restore of call logs through the shared local sync API. Each start
 * registers the caller's progress listener and a resolver that answers time and file questions
 * from static values. getInstance must be called with the backup time and file name before a task
 * starts, since the resolvers read those fields when asked. Other resolver ids go to the first
 * ProblemResolver found in the extra arguments, and startSync returns null.
 */
package com.lenovo.leos.cloud.sync.calllog.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPILocalImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.wrap.LCPOptions;
import com.lenovo.leos.cloud.sync.common.manager.LcpSyncManager;

import java.util.Map;

/**
 * LCP SDCard 存储 通话记录 备份和恢复接口实现类
 */
public final class SDCardCalllogManagerImpl implements LcpSyncManager {

	private static final LcpSyncManager calllogManager = new SDCardCalllogManagerImpl();

	/**
	 * Static, so each getInstance call overwrites the values seen by every resolver, including
	 * resolvers of tasks already running.
	 */
	private static long curTime;
	private static String fileName = null;

	private SDCardCalllogManagerImpl() {

	}

	/**
	 * Stores the time and file name for later resolver answers, then returns the one shared
	 * instance.
	 */
	public static LcpSyncManager getInstance(long pcurTime, String strFileName) {
		curTime = pcurTime;
		fileName = strFileName;
		return calllogManager;
	}

	public LCPSyncAPI startBackup(Context context,
			ProgressListener progressListener, Object... args)
			throws UnSupportedTaskTypeException, DuplicateTaskException {

		LCPSyncAPI api = LCPSyncAPILocalImpl.getInstance();

		api.setProgressListenter(TaskID.BackupTaskID.CALLLOG, progressListener);
		// Looked up once here; the anonymous resolver keeps it for any id it does not answer
		// itself.
		final ProblemResolver tempSolver = getUIProblemResolver(args);

		api.setProblemResolver(TaskID.BackupTaskID.CALLLOG, new ProblemResolver() {

			public Object resolve(String resolverID, Map<String, Object> map) {

				if ("CONTACT_BACKUP_FILE_TIME".equals(resolverID)) { // 备份的时间
					return curTime;
				}
				if (tempSolver != null) {
					return tempSolver.resolve(resolverID, map);
				}
				return null;
			}
		});

		// Backup options are set on the shared options object before backup() starts the task.
		LCPOptions.I().backupLeSyncSdcard(LCPOptions.MobilePhoneTypeName.LeSync);

		api.backup(TaskID.BackupTaskID.CALLLOG);
		return api;
	}

	public LCPSyncAPI startRestore(Context context,
			ProgressListener progressListener, Object... args)
			throws UnSupportedTaskTypeException, DuplicateTaskException {
		LCPSyncAPI api = LCPSyncAPILocalImpl.getInstance();
		api.setProgressListenter(TaskID.RestoreTaskID.CALLLOG,
				progressListener);
		final ProblemResolver tempSolver = getUIProblemResolver(args);

		api.setProblemResolver(TaskID.RestoreTaskID.CALLLOG, new ProblemResolver() {

			public Object resolve(String resolverID, Map<String, Object> map) {

				// The path id (matched ignoring case) and the file-name id (exact case) both
				// return fileName. It is null when getInstance never set it.
				if ("GET_PACKAGE_PATH".equalsIgnoreCase(resolverID)) {

					return fileName;
				}

				if ("SDCARD_RESOLVE_FILE_NAME".equals(resolverID)) {

					return fileName;
				}
				if (tempSolver != null) {
					return tempSolver.resolve(resolverID, map);
				}
				return null;
			}
		});

		api.restore(TaskID.RestoreTaskID.CALLLOG);
		return api;
	}

	/**
	 * Returns the first ProblemResolver in args, stopping at the first match, or null when none
	 * was passed.
	 */
	private ProblemResolver getUIProblemResolver(Object[] args) {
		ProblemResolver uiResolver = null;
		for (Object arg : args) {
			if (arg instanceof ProblemResolver) {
				uiResolver = (ProblemResolver) arg;
				break;
			}
		}
		return uiResolver;
	}

	public LCPSyncAPI startSync(Context context,
			ProgressListener progressListener, Object... objects)
			throws UnSupportedTaskTypeException, DuplicateTaskException {
		return null;
	}

}
