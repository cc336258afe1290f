/*
 * Cached holder that restores chosen contacts from the recycle bin as its restore operation. It
 * reports 0 of 100 progress, creates a ContactRecycleBinTask, and then runs work through
 * WeakRunUtil that checks server reachability. If the server is reachable, the work passes
 * params[1] and params[0] to recycleContacts. If it is unreachable, a finish with result 699 is
 * posted on the UI thread. An exception inside the work is only printed, and this holder then
 * reports no finish. cancelTask forwards the cancel to the bin task.
 */
package com.lenovo.leos.cloud.sync.contact.task.taskholder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.sync.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.WeakRunUtil;
import com.lenovo.leos.cloud.sync.contact.task.ContactRecycleBinTask;
import com.lenovo.leos.cloud.sync.contact.task.vo.RecyclableContact;

import java.util.List;

public class ContactRecycleTaskHolder extends SimpleTaskHolder {

	private ContactRecycleTaskHolder(Context context) {
		super(context);
	}
	private static ContactRecycleTaskHolder mHolder = null;

	public static ContactRecycleTaskHolder getInstance(Context context) {
		// A new holder replaces the cached one when none exists or when the current one is out of
		// date.
		if (mHolder == null || mHolder.isOutOfDate()) {
			mHolder = new ContactRecycleTaskHolder(context);
		}
		return mHolder;
	}

	/**
	 * Package-visible. It is set on each restore start and read by cancelTask, and it is null
	 * before the first start.
	 */
	ContactRecycleBinTask recycleBinTask;

	@Override
	public void cancelTask() {
		super.cancelTask();
		if (recycleBinTask != null) {
			recycleBinTask.cancel();
		}
	}

	@Override
	protected LCPSyncAPI onStartRestoreTask(final Context context, final Object... params) {
		Bundle b = new Bundle();
		// An initial 0 of 100 progress is sent on the calling thread before the work is queued.
		progressListener.onProgress(0, 100, b);
		// Created before the work is queued, so a cancel that arrives at once still reaches it.
		recycleBinTask = new ContactRecycleBinTask(context);
		WeakRunUtil.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (NetWorkUtil.isServerReachable()) {
						// params[0] must be the List<RecyclableContact> chosen, and params[1] a
						// Boolean clear-state flag.
						List<RecyclableContact> ids = (List<RecyclableContact>) params[0];
						Boolean isClearState = (Boolean) params[1];
						// The flag is passed first and the list second, which is the reverse of
						// their order in params.
						recycleBinTask.recycleContacts(isClearState, ids, progressListener);
					} else {
						ThreadUtil.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Bundle b = new Bundle();
								// 699 is the code that ContactSyncMessageBuilder maps to the
								// no-connection text.
								b.putInt("result", 699);
								progressListener.onFinish(b);
							}
						});
					}
				} catch (Exception e) {
					// Nothing is sent to progressListener on this path.
					e.printStackTrace();
				}
			}
		});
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
