/*
 * Deletes chosen contacts from the recycle bin as the holder's restore operation. It first reports
 * 0 of 100 progress, creates a ContactOperaterBinTask, and then checks server reachability on a
 * new thread before deleting the list in params[0]. If the server is unreachable or any exception
 * is thrown, a finish with result 699 is reported on the UI thread. cancelTask forwards the cancel
 * to the bin task. Unlike the other holders here, it is created directly instead of being cached.
 */
package com.lenovo.leos.cloud.sync.contact.task.taskholder;

import com.lenovo.leos.cloud.sync.contact.task.vo.RecyclableContact;
import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.sync.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.contact.task.ContactOperaterBinTask;

import java.util.List;

public class ContactOperaterTaskHolder extends SimpleTaskHolder {

	public ContactOperaterTaskHolder(Context context) {
		super(context);
	}
	/**
	 * Package-visible. It is set by onStartRestoreTask and read by cancelTask, and it stays null
	 * until the first start.
	 */
	ContactOperaterBinTask operaterBinTask;
	
	@Override
	public void cancelTask(){
		super.cancelTask();
		if (operaterBinTask != null) {
			operaterBinTask.cancel();
		}
	}
	@Override
	protected LCPSyncAPI onStartRestoreTask(final Context context, final Object... params) {
		Bundle b = new Bundle();
		// Gives the listener an initial 0 of 100 progress before any background work begins.
		progressListener.onProgress(0, 100, b);
		
		// The task is created before the thread starts, so cancelTask can reach it immediately.
		operaterBinTask = new ContactOperaterBinTask(context);
		ThreadUtil.runOnNewThread(new Runnable() {
			
			@Override
			public void run() {
				// Shared by both failure paths; 699 is the code that ContactSyncMessageBuilder
				// turns into the no-connection text.
				Runnable reportFailure = new Runnable() {
					@Override
					public void run() {
						Bundle b = new Bundle();
						b.putInt("result", 699);
						progressListener.onFinish(b);
					}
				};
				try {
					if (NetWorkUtil.isServerReachable()) {
						// params[0] must be the List<RecyclableContact> to delete.
						List<RecyclableContact> ids = (List<RecyclableContact>) params[0];
						operaterBinTask.deleteContacts(ids, progressListener);
					} else {
						ThreadUtil.runOnUiThread(reportFailure);
					}
				} catch (Exception e) {
					// Exceptions are printed, then reported to the listener with the 699 result.
					e.printStackTrace();
					ThreadUtil.runOnUiThread(reportFailure);
				}
				
			}

		});
		// No LCPSyncAPI handle is returned; progress and completion arrive only through
		// progressListener.
		return null;
	}
	@Override
	protected LCPSyncAPI onStartBackupTask(Context context, Object... objects) {
		return null;
	}

	@Override
	protected LCPSyncAPI onStartSyncTask(Context context, Object[] params) {
		return null;
	}

	@Override
	protected void reloadModuleData() {
		
	}

	@Override
	protected String getTaskModule() {
		// No module name and a module id of 0 are reported for this holder.
		return null;
	}

	@Override
	public int getTaskModuleId() {
		return 0;
	}

}
