/*
 * Starts contact backup, restore and sync against the cloud through the shared LCPSyncAPICloudImpl
 * instance. All three start methods run the same CONTACT sync task. Each sets the progress
 * listener and attaches a problem resolver that differs only in the type it reports for
 * problemSyncType: 0 from startSync, 1 from startBackup, 2 from startRestore. The resolver answers
 * a fixed set of problem keys itself and passes any other key to the last ProblemResolver found in
 * the caller's args.
 */
package com.lenovo.leos.cloud.sync.contact.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.sync.common.EventProperty;
import com.lenovo.leos.cloud.sync.common.manager.LcpSyncManager;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

import java.util.Map;

public final class NetContactManagerImpl implements LcpSyncManager {
	private static NetContactManagerImpl instance;
	
	private NetContactManagerImpl() {}
	
	/**
	 * Locks on SdcardContactManagerImpl.class, the same monitor that class's getInstance uses, so
	 * the two lazy initialisations never run at the same time.
	 */
	public static NetContactManagerImpl getInstance() {
		synchronized (SdcardContactManagerImpl.class) {
			if (instance == null) {
				instance = new NetContactManagerImpl();
			}
			return instance;
		}
	}
	
	@Override
	public LCPSyncAPI startBackup(Context context, ProgressListener progressListener, Object... args) throws UnSupportedTaskTypeException, DuplicateTaskException {
		LCPSyncAPI api  = LCPSyncAPICloudImpl.getInstance();
		api.setProgressListenter(TaskID.SyncTaskID.CONTACT, progressListener);
		// Backup also calls api.sync. Only the type 1 it returns for problemSyncType differs from
		// restore and sync.
		api.setProblemResolver(TaskID.SyncTaskID.CONTACT, getProblemResolver(context, 1, args));
		api.sync(TaskID.SyncTaskID.CONTACT);
		return api;
	}

	@Override
	public LCPSyncAPI startRestore(Context context, ProgressListener progressListener, Object... args) throws UnSupportedTaskTypeException, DuplicateTaskException {
		LCPSyncAPI api  = LCPSyncAPICloudImpl.getInstance();
		api.setProgressListenter(TaskID.SyncTaskID.CONTACT, progressListener);
		api.setProblemResolver(TaskID.SyncTaskID.CONTACT, getProblemResolver(context, 2, args));
		api.sync(TaskID.SyncTaskID.CONTACT);		
		return api;
	}

	private ProblemResolver getProblemResolver(final Context context, final int type, final Object... args) {
		final ProblemResolver resolver = buildResolver(args);
		return new ProblemResolver() {

			@Override
			public Object resolve(String problemKey, Map<String, Object> paramsMap) {
				// problemSyncContactPhoto returns the AUTO_CONTACT_PHOTO setting, which defaults
				// to true. The save-status begin and end keys raise and lower the app's background
				// task count, and both return null.
				if(problemKey.equals("problemSyncContactPhoto")) {
					return SettingTools.readBoolean("AUTO_CONTACT_PHOTO", true);
				} else if(problemKey.equals("problemSyncContactSaveStatusBegin")) {
					ApplicationUtil.increaseBackgroundTask();
				} else if(problemKey.equals("problemSyncRuleContinue")) {
					return true;
				} else if(problemKey.equals("problemSyncType")) {
					return type;
				} else if(problemKey.equals("problemSyncContactSaveStatusEnd")) {
					ApplicationUtil.decreaseBackgroundTask(ApplicationUtil.getAppContext());
				} else if(problemKey.equals("PROBLEM_RESOVLER_AUTO_TASK")) {
					if(null == args || args.length <= 0) return null;
					for(Object object : args) {
						if(object instanceof EventProperty) {
							return ((EventProperty) object).isAuto;
						}
					}
				}
				else if(resolver != null) {
					return resolver.resolve(problemKey, paramsMap);
				}
				return null;
			}
			
		};
	}
	
	/**
	 * When args hold several resolvers, the last one is kept. Null args give null.
	 */
	private ProblemResolver buildResolver(Object... args) {
		ProblemResolver resolver = null;
		if(args != null) {
			for(Object object : args) {
				if(object instanceof ProblemResolver) {
					resolver = (ProblemResolver) object;
				}
			}
		}
		return resolver;
	}
	@Override
	public LCPSyncAPI startSync(Context context, ProgressListener progressListener, Object... args) throws UnSupportedTaskTypeException,
			DuplicateTaskException {
		LCPSyncAPI api  = LCPSyncAPICloudImpl.getInstance();
		api.setProgressListenter(TaskID.SyncTaskID.CONTACT, progressListener);
		api.setProblemResolver(TaskID.SyncTaskID.CONTACT, getProblemResolver(context, 0, args));
		api.sync(TaskID.SyncTaskID.CONTACT);
		return api;
	}
}
