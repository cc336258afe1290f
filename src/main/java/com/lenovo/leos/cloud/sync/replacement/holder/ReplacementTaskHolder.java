/*
 * Holds the replacement module's backup and restore tasks and hands them to NetReplacementManager.
 * Each start method passes in a shared listener, which stamps finish bundles with the module id 14
 * before the parent listener sees them. If the manager rejects a task, the holder sends a finish
 * bundle with result 15 itself and records the failure. The static getInstance keeps one holder
 * and rebuilds it when there is none or the current one reports isOutOfDate.
 */
package com.lenovo.leos.cloud.sync.replacement.holder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.sync.common.task.ParentTaskHolderAbs;
import com.lenovo.leos.cloud.sync.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.replacement.manager.NetReplacementManager;

public class ReplacementTaskHolder extends SimpleTaskHolder {

	private static ReplacementTaskHolder mHolder;
	
	public ReplacementTaskHolder(Context context) {
		super(context);
	}

	public static ReplacementTaskHolder getInstance(Context context) {
		// A new holder replaces the cached one only in these two cases, so callers may get a
		// different object across calls.
		if (mHolder == null || mHolder.isOutOfDate()) {
			mHolder = new ReplacementTaskHolder(context);
		}
		return mHolder;
	}
	
	
	private ProgressListener holderProgressListener = new ParentTaskHolderAbs.ParentProgressListener(){
	    
        @Override
        public void onFinish(Bundle data) {
        	// Adds the module id to every finish bundle, including the one built in
        	// showTaskException, before the parent listener handles it.
        	data.putInt("moduleKey", getTaskModuleId());
        	super.onFinish(data);
        }
	    
	};
	
	@Override
	protected LCPSyncAPI onStartBackupTask(Context context, Object... extras) {
		try {
			// Any exception other than the two caught below goes up to the caller.
			syncAPI = NetReplacementManager.getInstance().startBackup(context, holderProgressListener, extras);
			
		} catch (UnSupportedTaskTypeException | DuplicateTaskException e) {
			// If the start is rejected, syncAPI is not assigned here, so it is returned with
			// whatever value it held before.
			showTaskException(extras);
		}
		return syncAPI;
	}

	@Override
	protected LCPSyncAPI onStartRestoreTask(Context context, Object... extras) {
		try {
			syncAPI = NetReplacementManager.getInstance().startRestore(context, holderProgressListener, extras);
			
		} catch (UnSupportedTaskTypeException | DuplicateTaskException e) {
			showTaskException(extras);
		}
		return syncAPI;
	}

	private void showTaskException(Object[] extras) {		
		if (holderProgressListener != null) {
			Bundle finishBundle = new Bundle();
			// Reported through the same listener as a real finish, so moduleKey 14 is added before
			// the parent sees it.
			finishBundle.putInt("result", 15);
			holderProgressListener.onFinish(finishBundle);
		}
		
		trackException(extras);
	}

	@Override
	protected LCPSyncAPI onStartSyncTask(Context context, Object[] extras) {
		// This module has no sync task, so null is returned.
		return null;
	}

	@Override
	protected String getTaskModule() {
		return "replacement";
	}
	
	@Override
	public int getTaskModuleId() {
		return 14;
	}

	@Override
	protected void reloadModuleData() {
		// no module
	}

}
