/*
 * Starts contact backup to SD card files and restore from them through the shared
 * LCPSyncAPILocalImpl instance. getInstance stores the backup time and the file name in static
 * fields. The resolvers read those fields when a problem is asked, not when the task starts, so a
 * later getInstance call changes what a running task sees. Backup answers the file-time key itself
 * and passes other keys to the caller's resolver. Restore passes only the track-type key on and
 * answers every other key with the file name.
 */
package com.lenovo.leos.cloud.sync.contact.manager.impl;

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

public final class SdcardContactManagerImpl implements LcpSyncManager {
	
	private static SdcardContactManagerImpl instance;
	private static long curTime;
	private static String fileName;
	private SdcardContactManagerImpl() {}
	
	public static SdcardContactManagerImpl getInstance(long curTimeFilePath, String fileNameData) {
		// Both fields are written on every call, before and outside the lock, even when the
		// singleton already exists.
		curTime = curTimeFilePath;
		fileName = fileNameData;
		synchronized (SdcardContactManagerImpl.class) {
			if (instance == null) {
				instance = new SdcardContactManagerImpl();
			}
			return instance;
		}
	}
	
	@Override
	public LCPSyncAPI startBackup(Context context, ProgressListener progressListener, Object... args) throws UnSupportedTaskTypeException, DuplicateTaskException {
		LCPSyncAPI api  =LCPSyncAPILocalImpl.getInstance();
		api.setProgressListenter(TaskID.BackupTaskID.CONTACT, progressListener);  // 从本地备份到SD
		
		final ProblemResolver tempSolver = getUIProblemResolver(args);
		api.setProblemResolver(TaskID.BackupTaskID.CONTACT, new ProblemResolver() {
			@Override
			public Object resolve(String problemKey, Map<String, Object> paramsMap) {
				if("CONTACT_BACKUP_FILE_TIME".equals(problemKey)){
					// curTime is returned as a boxed Long.
					return curTime;
				}
				if(tempSolver != null) return tempSolver.resolve(problemKey, paramsMap);
				return null;
			}
		});
		// 备份到Lesync
		LCPOptions.I().backupLeSyncSdcard(LCPOptions.MobilePhoneTypeName.LeSync);
		api.backup(TaskID.BackupTaskID.CONTACT);
		return api;
	}

	
	@Override
	public LCPSyncAPI startRestore(Context context, ProgressListener progressListener, Object... args) throws UnSupportedTaskTypeException, DuplicateTaskException {
		LCPSyncAPI api  =LCPSyncAPILocalImpl.getInstance();
		api.setProgressListenter(TaskID.RestoreTaskID.CONTACT, progressListener);
		
		final ProblemResolver tempSolver = getUIProblemResolver(args);
		api.setProblemResolver(TaskID.RestoreTaskID.CONTACT, new ProblemResolver() {
			
			@Override
			public Object resolve(String problemKey, Map<String, Object> paramsMap) {
				if("PROBLEM_RESOVLER_TRACK_TYPE".equals(problemKey)) {
					if(tempSolver == null) return null;
					else return tempSolver.resolve(problemKey, paramsMap);
				}
				return fileName;
			}
		});
		api.restore(TaskID.RestoreTaskID.CONTACT);
		return api;
	}

	private ProblemResolver getUIProblemResolver(Object[] args) {
		// Returns the first ProblemResolver in args, or null when there is none.
		for(Object obj : args) {
			if(obj instanceof ProblemResolver) {
				return (ProblemResolver) obj;
			}
		}
		return null;
	}


	@Override
	public LCPSyncAPI startSync(Context context, ProgressListener progressListener, Object... args) throws UnSupportedTaskTypeException, DuplicateTaskException {
		// Starts nothing and returns null, so a caller must check the result before using it.
		return null;
	}
}
