/*
 * Starts photo backup and restore on the shared cloud sync API. Each start registers the listener
 * and a problem resolver under the photo task id, starts the task, and returns the API. The
 * resolver answers from the start parameters: the first String as album id (backup only), and the
 * first EventProperty for tab, source, session id and, on backup, the auto flag. It also uses the
 * module 4 task record for counts to resume from. Any other id goes to a ProblemResolver passed in
 * the parameters, if there is one.
 */
package com.lenovo.leos.cloud.sync.photo.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.LastTaskCount;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.sync.common.EventProperty;
import com.lenovo.leos.cloud.sync.common.manager.LcpSyncManager;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfo;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfoDao;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

import java.util.Map;

/**
 * TaskManager 是单例的
 */
public final class NetImageTaskManagerImpl implements LcpSyncManager {
	
	/**
	 * Lazily created shared instance; its TaskInfoDao is built once with it.
	 */
	private static NetImageTaskManagerImpl netTaskMng;
	
	private TaskInfoDao taskDao;

	private NetImageTaskManagerImpl() {
		taskDao = new TaskInfoDao(ApplicationUtil.getAppContext());
	}

	public static NetImageTaskManagerImpl getInstance() {
		if (netTaskMng == null) {
			netTaskMng = new NetImageTaskManagerImpl();
		}
		return netTaskMng;
	}

	@Override
	public LCPSyncAPI startSync(Context appcontext, ProgressListener progressListener, Object... params)
			throws UnSupportedTaskTypeException, DuplicateTaskException {
		// Sync is not offered for photos, so callers get null.
		return null;
	}
	
	@Override
	public LCPSyncAPI startBackup(Context appcontext, ProgressListener progressListener, Object... params)
			throws UnSupportedTaskTypeException, DuplicateTaskException {
		// Captured by the resolver below, so later resolve calls see the values from this start
		// call.
		final String albumId = getAlbumId(params);
		final ProblemResolver resolver = getUIProblemResolver(params);
		final LCPSyncAPI api = LCPSyncAPICloudImpl.getInstance();
		// Listener and resolver are set before backup is called, so the engine has them from its
		// first event.
		api.setProgressListenter(TaskID.BackupTaskID.PHOTO, progressListener);
		api.setProblemResolver(TaskID.BackupTaskID.PHOTO, new ProblemResolver() {
			@Override
			public Object resolve(String id, Map<String, Object> info) {
				if ("PROBLEM_RESOVLER_ALBUM_ID".equals(id)) {
					return albumId;
				} else if("PROBLEM_RESOVLER_LAST_COUNT".equals(id)) {
					TaskInfo info2 = taskDao.queryByModule(4);
					// Resume counts come from the stored photo task only if it was a backup
					// (taskType 1) whose result was not 0. Otherwise the total is the current
					// choice count with nothing done. For example, a failed backup stored with 10
					// total and 6 done gives LastTaskCount(10, 6, flow).
					if(info2 != null && info2.taskType == 1 && info2.resultCode != 0) {
						return new LastTaskCount(info2.totalCount, info2.successCount, info2.flow);
					} else {
						return new LastTaskCount(ChooserUtils.getTotalChoiceCount(), 0, 0L);
					}
				} else if("tab".equals(id)) {
					// The first EventProperty in params answers. With none, the branch falls
					// through to return null without asking the UI resolver.
					if (params != null && params.length > 0){
						for (Object obj : params) {
							if(obj instanceof EventProperty) {
								return ((EventProperty) obj).tab;
							}
						}
					} 
				} else if("source".equals(id)) {
					if (params != null && params.length > 0){
						for (Object obj : params) {
							if(obj instanceof EventProperty) {
								return ((EventProperty) obj).source;
							}
						}
					} 
				} else if("sessionId".equals(id)) {
					if (params != null && params.length > 0){
						for (Object obj : params) {
							if(obj instanceof EventProperty) {
								return ((EventProperty) obj).sessionId;
							}
						}
					}
				}  else if ("PROBLEM_RESOVLER_AUTO_TASK".equals(id)) {
					if (params != null && params.length > 0){
						for (Object obj : params) {
							if(obj instanceof EventProperty) {
								return ((EventProperty) obj).isAuto;
							}
						}
					} 
				} else if (resolver != null) {
					return resolver.resolve(id, info);
				}
				return null;
			}
		});
		// Returns the shared API instance the task was started on, which the holder keeps for
		// cancel and continue.
		api.backup(TaskID.BackupTaskID.PHOTO);
		return api;
	}

	@Override
	public LCPSyncAPI startRestore(Context appcontext, ProgressListener progressListener, Object... params)
			throws UnSupportedTaskTypeException, DuplicateTaskException {
		final LCPSyncAPI api = LCPSyncAPICloudImpl.getInstance();
		final ProblemResolver resolver = getUIProblemResolver(params);
		api.setProgressListenter(TaskID.RestoreTaskID.PHOTO, progressListener);
		api.setProblemResolver(TaskID.RestoreTaskID.PHOTO,
				new ProblemResolver() {
					@Override
					public Object resolve(String id, Map<String, Object> info) {
						if("PROBLEM_RESOVLER_LAST_COUNT".equals(id)) {
							TaskInfo info2 = taskDao.queryByModule(4);
							// Same rule as in backup, but the stored task must be a restore
							// (taskType 2).
							if(info2 != null && info2.taskType == 2 && info2.resultCode != 0) {
								return new LastTaskCount(info2.totalCount, info2.successCount, info2.flow);
							} else {
								return new LastTaskCount(ChooserUtils.getTotalChoiceCount(), 0, 0L);
							}
						} else if("tab".equals(id)) {
							if (params != null && params.length > 0){
								for (Object obj : params) {
									if(obj instanceof EventProperty) {
										return ((EventProperty) obj).tab;
									}
								}
							} 
						} else if("source".equals(id)) {
							if (params != null && params.length > 0){
								for (Object obj : params) {
									if(obj instanceof EventProperty) {
										return ((EventProperty) obj).source;
									}
								}
							} 
						}  else if("sessionId".equals(id)) {
							if (params != null && params.length > 0){
								for (Object obj : params) {
									if(obj instanceof EventProperty) {
										return ((EventProperty) obj).sessionId;
									}
								}
							}
						} else if (resolver != null) {
							return resolver.resolve(id, info);
						}
						return null;
					}
				});
		api.restore(TaskID.RestoreTaskID.PHOTO);
		return api;
	}

	/**
	 * Takes the first String among the parameters, so the album id must come before any other
	 * String. Null params or no String gives null.
	 */
	private String getAlbumId(Object... params) {
		if (params != null) {
			for (Object obj : params) {
				if (obj instanceof String) {
					return (String) obj;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first ProblemResolver in params, or null when none is there.
	 */
	private ProblemResolver getUIProblemResolver(Object[] params) {
		for (Object obj : params) {
			if (obj instanceof ProblemResolver) {
				return (ProblemResolver) obj;
			}
		}
		return null;
	}

}
