/*
 * Android bound service. Its onCreate runs the shared LeSyncAppInitWork setup, and its binder
 * answers remote requests for the difference between local contacts and the last backup.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.BackupResult;
import com.lenovo.leos.cloud.sync.contact.manager.impl.ContactMetadataManagerImpl;

public class AutoSyncService extends Service{

	private static final String TAG = "AutoSyncService";
	
	private LeSyncAppInitWork initWork;
	public static final String AUTO_SYNC_WORKER_THREAD="AutoSyncWorkerThread";
	/**
	 * Each call to getContactDiff runs a fresh checkBackup on the binder thread. neverBackup is
	 * the inverse of backuped, and the add, update and delete counts are copied across unchanged.
	 */
	private final ILesyncService.Stub binder = new ILesyncService.Stub() {
		@Override
		public BackupDiffInfo getContactDiff() throws RemoteException {
			ContactMetadataManagerImpl managerImpl = new ContactMetadataManagerImpl();
			BackupResult backupResult = managerImpl.checkBackup(getApplicationContext());
			BackupDiffInfo info = new BackupDiffInfo();
			info.setNeverBackup(!backupResult.backuped);
			info.opUpdate = backupResult.opUpdate;
			info.opDelete = backupResult.opDelete;
			info.opAdd = backupResult.opAdd;
			return info;
		}
	};
	
	@Override
	public void onCreate(){
		super.onCreate();
		LogUtil.d(TAG, TAG+" onCreate start");
		
		initWork = LeSyncAppInitWork.getInstance(this);
		initWork.init();
		
		LogUtil.d(TAG, TAG+" onCreate end");
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

}
