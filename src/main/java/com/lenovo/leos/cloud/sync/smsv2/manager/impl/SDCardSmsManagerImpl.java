/*
 * Singleton that starts SMS backup or restore through the local LCPSyncAPI, answering file time
 * and file name questions from static values set by getInstance and passing other keys to a
 * ProblemResolver found in params. Because the resolvers read the static fields when they run,
 * getInstance must be called with the right values before a start call, and a later getInstance
 * call changes what a running task sees.
 */
package com.lenovo.leos.cloud.sync.smsv2.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPILocalImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.BackupTaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.RestoreTaskID;
import com.lenovo.leos.cloud.lcp.wrap.LCPOptions;
import com.lenovo.leos.cloud.sync.common.manager.LcpSyncManager;

import java.util.Map;

public final class SDCardSmsManagerImpl implements LcpSyncManager {

	/**
	 * Backup timestamp given to the task under CONTACT_BACKUP_FILE_TIME; static, so shared by all
	 * callers, and 0 until getInstance sets it.
	 */
	private static long curTime;
	/**
	 * Returned for both restore keys, GET_PACKAGE_PATH and SDCARD_RESOLVE_FILE_NAME; null until
	 * getInstance sets it.
	 */
	private static String fileName = null;
	private static final LcpSyncManager smsManager = new SDCardSmsManagerImpl();

	private SDCardSmsManagerImpl() {
		// 私有化构造函数，单例
	}

	public static LcpSyncManager getInstance(long curTime, String fileName) {
		SDCardSmsManagerImpl.curTime = curTime;
		SDCardSmsManagerImpl.fileName = fileName;
		return smsManager;
	}

	@Override
	public LCPSyncAPI startBackup(Context context,
			ProgressListener progressListener, Object... params)
			throws UnSupportedTaskTypeException, DuplicateTaskException {
		LCPSyncAPI api = LCPSyncAPILocalImpl.getInstance();
		api.setProgressListenter(BackupTaskID.SMS, progressListener);
		final ProblemResolver tempSolver = getUIProblemResolver(params);
		api.setProblemResolver(BackupTaskID.SMS, new ProblemResolver() {
			@Override
			public Object resolve(String key, Map<String, Object> params) {
				if ("CONTACT_BACKUP_FILE_TIME".equals(key)) {
					return curTime;
				} else {
					if (tempSolver != null) {
						return tempSolver.resolve(key, params);
					}
					return null;
				}
			}
		});
		// Sets the backup location on LCPOptions before backup() so the task starts with it in
		// place.
		LCPOptions.I().backupLeSyncSdcard(LCPOptions.MobilePhoneTypeName.LeSync);// 设置备份路径
		api.backup(BackupTaskID.SMS);
		return api;
	}

	@Override
	public LCPSyncAPI startRestore(Context context,
			ProgressListener progressListener, Object... params)
			throws UnSupportedTaskTypeException, DuplicateTaskException {
		LCPSyncAPI api = LCPSyncAPILocalImpl.getInstance();
		api.setProgressListenter(RestoreTaskID.SMS, progressListener);
		final ProblemResolver tempSolver = getUIProblemResolver(params);
		api.setProblemResolver(RestoreTaskID.SMS, new ProblemResolver() {
			@Override
			public Object resolve(String key, Map<String, Object> params) {
				if ("GET_PACKAGE_PATH".equals(key)) {
					return fileName;
				} else if ("SDCARD_RESOLVE_FILE_NAME".equals(key)) {
					return fileName;
				} else {
					if (tempSolver != null) {
						return tempSolver.resolve(key, params);
					}
					return null;
				}
			}
		});
		api.restore(RestoreTaskID.SMS);
		return api;
	}

	/**
	 * Expects a non-null params array and returns the first ProblemResolver in it, or null, in
	 * which case unknown keys resolve to null.
	 */
	private ProblemResolver getUIProblemResolver(Object[] params) {
		for (Object param : params) {
			if (param instanceof ProblemResolver) {
				return (ProblemResolver) param;
			}
		}
		return null;
	}

	@Override
	public LCPSyncAPI startSync(Context context,
			ProgressListener progressListener, Object... params)
			throws UnSupportedTaskTypeException, DuplicateTaskException {
		return null;
	}

}
