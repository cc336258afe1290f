/*
 * Gathers, once per process, the local contacts a backup would add, delete or modify, and reports
 * them to a listener. buildPrepareContactBackup clears the three lists and starts the contact
 * manager's check with taskListener. Each onProgress bundle appends to the matching list. onFinish
 * builds the result map on success, records the total in the statistics store and clears
 * isRunning. A call made while a check is running only swaps the listener, so the new listener
 * gets the running check's result.
 */
package com.lenovo.leos.cloud.sync.contact.service;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.contact.manager.ContactManager;
import com.lenovo.leos.cloud.sync.contact.manager.impl.ContactManagerImpl;
import com.lenovo.leos.cloud.sync.contact.manager.vo.PrepareOperationContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactPrepareBackupService {

	private Context context;
	/**
	 * Created on the first getInstance; the context passed then is kept, and contexts passed to
	 * later calls are ignored.
	 */
	private static ContactPrepareBackupService self = null;
	/**
	 * These three lists are handed to the listener as they are, not as copies, and the next run
	 * clears them, so a result map held from an earlier run empties when a new run starts.
	 */
	private List<PrepareOperationContact> addList = new ArrayList<PrepareOperationContact>();
	private List<PrepareOperationContact> delList = new ArrayList<PrepareOperationContact>();
	private List<PrepareOperationContact> modifList = new ArrayList<PrepareOperationContact>();
	private PrepareOperationListener listener;

	private ProgressListener taskListener = new ProgressListener() {

		@Override
		public void onTransferProgress(int current, int[] total, Bundle resultData) {
			
		}

		
		@Override
		public void onProgress(int current, int[] total, Bundle resultData) {
			// One progress bundle may carry any of the three keys; each one present adds a single
			// contact to its list.
			PrepareOperationContact contactAdd = (PrepareOperationContact) resultData.getSerializable("ptadd");
			if (contactAdd != null) {
				addList.add(contactAdd);
			}
			PrepareOperationContact contactDel = (PrepareOperationContact) resultData.getSerializable("ptdelete");
			if (contactDel != null) {
				delList.add(contactDel);
			}
			PrepareOperationContact contactModif = (PrepareOperationContact) resultData.getSerializable("ptmodif");
			if (contactModif != null) {
				modifList.add(contactModif);
			}
		}

		@Override
		public synchronized void onFinish(Bundle resultData) {
			String stateType="PREPARE_OPERATE_BACKUP";
			final int result = resultData.getInt("result");
			Map<String, List<PrepareOperationContact>> resultMap = null;
			StatisticsInfoDataSource state=StatisticsInfoDataSource.getInstance(context);
			if (result == 0) {
				resultMap = buildResultMap();
				// The statistic is the sum of all three lists, e.g. 2 adds, 1 delete and 0
				// modifications give "3".
				String number=String.valueOf(addList.size() + delList.size() + modifList.size());
				state.getStatisticsData().put(stateType, number==null?"":number);
			} else {
				// A failed check (non-zero result) records an empty string and passes a null map
				// to the listener.
				state.getStatisticsData().put(stateType, "");
			}
			if (listener != null) {
				listener.onFinish(result, resultMap);
			}
			// Cleared after the listener returns, so a build requested from inside the listener
			// still sees the old run as active.
			isRunning = false;
		}

		private Map<String, List<PrepareOperationContact>> buildResultMap() {
			Map<String, List<PrepareOperationContact>> resultMap = new HashMap<String, List<PrepareOperationContact>>();
			resultMap.put("ptadd", addList);
			resultMap.put("ptdelete", delList);
			resultMap.put("ptmodif", modifList);
			return resultMap;
		}
	};
	/**
	 * Guards against starting a second check while one is in flight; set after the manager call
	 * and reset by onFinish.
	 */
	boolean isRunning = false;

	private ContactPrepareBackupService(Context context) {
		this.context = context;
	}

	/**
	 * Double-checked locking keeps two threads from each creating an instance on the first call.
	 */
	public static ContactPrepareBackupService getInstance(Context context) {
		if (self == null) {
			synchronized (ContactPrepareBackupService.class) {
				if (self == null) {
					self = new ContactPrepareBackupService(context);
				}
			}
		}
		return self;
	}

	private void clear() {
		addList.clear();
		delList.clear();
		modifList.clear();
	}

	public void setPrepareOperationListener(PrepareOperationListener listener) {
		this.listener = listener;
	}

	public void buildPrepareContactBackup(PrepareOperationListener listener) {
		// The listener is replaced even when a check is already running.
		this.listener = listener;
		if (!isRunning) {
			// Clearing first makes each run's counts start from zero rather than adding to the
			// previous run.
			clear();
			ContactManager contactManager = ContactManagerImpl.getInstance();
			contactManager.checkPrepareBackupData(context, taskListener);
			isRunning = true;
		}
	}

}
