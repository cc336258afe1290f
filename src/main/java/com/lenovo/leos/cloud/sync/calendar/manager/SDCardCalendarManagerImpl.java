/*
 * Backs up the calendar to, and restores it from, a file on the SD card through the local sync
 * API. getInstance stores a timestamp and a file name in static fields and must be called before
 * each backup or restore, because the problem resolvers read those fields when the sync engine
 * asks for a file. Each operation wraps any ProblemResolver found in its extra arguments,
 * answering file-name questions itself and passing every other question on.
 */
package com.lenovo.leos.cloud.sync.calendar.manager;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPILocalImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.wrap.LCPOptions;
import com.lenovo.leos.cloud.sync.common.manager.LcpSyncManager;

import java.io.FileNotFoundException;
import java.util.Map;

/**
 * SD备份
 */
public final class SDCardCalendarManagerImpl implements LcpSyncManager {

	private static final LcpSyncManager mmsManager = new SDCardCalendarManagerImpl();

	private SDCardCalendarManagerImpl() {
	}

	private static long curTime;
	private static String fileName = null;

	/**
	 * Overwrites the time and file name for every user of the singleton; the resolvers read them
	 * only at resolve time, so another call made before the engine asks changes which file is
	 * used.
	 */
	public static LcpSyncManager getInstance(long time, String file) {
		curTime = time;
		fileName = file;
		return mmsManager;
	}

	public LCPSyncAPI startSync(Context context, ProgressListener listener, Object... params) throws UnSupportedTaskTypeException, DuplicateTaskException {
		return null;
	}

	public LCPSyncAPI startBackup(Context context, ProgressListener listener, Object... params) throws UnSupportedTaskTypeException, DuplicateTaskException {
		LCPSyncAPI xtSDCardMmsTask = LCPSyncAPILocalImpl.getInstance();
		xtSDCardMmsTask.setProgressListenter(TaskID.BackupTaskID.CALENDAR, listener);

		final ProblemResolver tempSolver = getUIProblemResolver(params);

		ProblemResolver problemResolver = new ProblemResolver() {

			@Override
			public Object resolve(String problemFlag, Map<String, Object> params) {
				if ("SDCARD_RESOLVE_FILE_NAME".equals(problemFlag)) {
					try {
						// Builds the export path from the "Calendar-" prefix and the stored time;
						// if no path can be made, null goes back to the engine.
						return SDCardBackupUtil.getExportFilePath("Calendar-", curTime, 0,"");
					} catch (FileNotFoundException e) {
						return null;
					}
				}
				// Questions other than the file name go to the caller's resolver, or get null when
				// none was passed.
				return tempSolver != null ? tempSolver.resolve(problemFlag, params) : null;
			}
		};

		xtSDCardMmsTask.setProblemResolver(TaskID.BackupTaskID.CALENDAR, problemResolver);
		LCPOptions.I().backupLeSyncSdcard(LCPOptions.MobilePhoneTypeName.LeSync);
		xtSDCardMmsTask.backup(TaskID.BackupTaskID.CALENDAR);

		return xtSDCardMmsTask;

	}

	public LCPSyncAPI startRestore(Context context, ProgressListener listener, Object... params) throws UnSupportedTaskTypeException, DuplicateTaskException {
		LCPSyncAPI xtSDCardMmsTask = LCPSyncAPILocalImpl.getInstance();
		xtSDCardMmsTask.setProgressListenter(TaskID.RestoreTaskID.CALENDAR, listener);
		final ProblemResolver tempSolver = getUIProblemResolver(params);

		ProblemResolver problemResolver = new ProblemResolver() {
			@Override
			public Object resolve(String problemFlag, Map<String, Object> params) {
				if ("SDCARD_RESOLVE_FILE_NAME".equals(problemFlag)) {
					// Restore reads from exactly the file given to getInstance.
					return fileName;
				} else if ("SDCARD_RESOLVE_RESTORE_VCARD_INTERPRETER".equals(problemFlag)) {
					// The vCard interpreter question gets the same stored file name.
					return fileName;
				}
				return tempSolver != null ? tempSolver.resolve(problemFlag, params) : null;
			}
		};

		xtSDCardMmsTask.setProblemResolver(TaskID.RestoreTaskID.CALENDAR, problemResolver);
		xtSDCardMmsTask.restore(TaskID.RestoreTaskID.CALENDAR);
		return xtSDCardMmsTask;
	}

	/**
	 * Returns the first ProblemResolver among the extra arguments, or null if there is none; for
	 * example, arguments (a String, a resolver) yield that resolver.
	 */
	private ProblemResolver getUIProblemResolver(Object[] orders) {
		for (Object object : orders) {
			if (object instanceof ProblemResolver) {
				return (ProblemResolver) object;
			}
		}
		return null;
	}

}
