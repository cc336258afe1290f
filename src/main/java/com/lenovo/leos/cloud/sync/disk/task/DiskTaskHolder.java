/*
 * Starts, tracks and stops disk upload (backup) and download (restore) tasks through one shared
 * instance, keeping at most one task per item key in each of two concurrent maps. The start and
 * restart methods show a toast and register items with DiskSyncDataChooser on the caller's thread.
 * They then persist the items to the database on a new thread and call the matching
 * startXTaskIfNotRuning, which stops any task already under the same key and may launch a new one.
 * Two internal listeners forward progress to an externally registered listener held weakly, and
 * drop finished tasks from their map. checkUnfinishTask reloads saved lists after a delay, and
 * restarts pending items at most once per 10-second window.
 */
package com.lenovo.leos.cloud.sync.disk.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.disk.mode.FileItem;
import com.lenovo.leos.cloud.sync.disk.mode.SyncItem;
import com.lenovo.leos.cloud.sync.disk.persist.DiskDownloadItemDBUtil;
import com.lenovo.leos.cloud.sync.disk.persist.DiskUploadItemDBUtil;
import com.lenovo.leos.cloud.sync.disk.task.v2.DiskBackupSyncTask;
import com.lenovo.leos.cloud.sync.disk.task.v2.DiskDownloadSyncTask;
import com.lenovo.leos.cloud.sync.disk.task.v2.DiskSyncTask;
import com.lenovo.leos.cloud.sync.disk.util.DiskAccountUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 任务持有者，提供启动任务
 * 
 */
public class DiskTaskHolder {
	/**
	 * Settings key whose stored time checkTime reads as one of its two reference points.
	 */
	private static final String LAST_CHECK_DISKTASK_TIME = "last_check_disktask_time";
	/**
	 * Minimum gap in milliseconds between passing checkTime calls.
	 */
	private static final long CHECK_TIME = 10000L;
	
	/**
	 * INSTANCE is built the first time getInstance touches this nested class, and JVM class
	 * initialisation guarantees it is built only once, even across threads.
	 */
	private static class SingletonHolder {
		private static final DiskTaskHolder INSTANCE = new DiskTaskHolder();
	}
	
	public static final DiskTaskHolder getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	// 备份和恢复进度的外部监听器
	protected WeakReference<DiskSyncTask.ProgressListener> mBackupListenerRef = new WeakReference<DiskSyncTask.ProgressListener>(null);
	/**
	 * Weak references keep this long-lived holder from pinning a UI listener in memory; both start
	 * empty, so get() returns null until registerListener is called.
	 */
	protected WeakReference<DiskSyncTask.ProgressListener> mRestoreListenerRef = new WeakReference<DiskSyncTask.ProgressListener>(null);

	/*************************************************
	 * 备份
	 *************************************************/

	private DiskSyncTask.ProgressListener mBackupProgressListener = new DiskSyncTask.ProgressListener() {

		// Forwards to the registered backup listener; it does nothing if none is registered or it
		// has been garbage-collected.
		@Override
		public void onProgress(DiskSyncTask task, SyncItem syncItem, boolean isDone) {
			// 分发进度更新给注册的监听器
			DiskSyncTask.ProgressListener mListenerRefToRunOn = mBackupListenerRef.get();
			if (mListenerRefToRunOn != null) {
				mListenerRefToRunOn.onProgress(task, syncItem, isDone);
			}
		}

		// Removal is by key, so skipping it for cancelled tasks keeps this callback from removing
		// a replacement task that startBackupTaskIfNotRuning may have put under the same key; the
		// stop paths remove their own entry.
		@Override
		public void onFinish(DiskSyncTask task, SyncItem syncItem) {
			// 备份未被取消时结束后释放内存
			if(!task.isCancel()) {
				mBackupTaskMap.remove(syncItem.getSelectKey());
			}
			LogUtil.e("finish backup syncitem: " + syncItem.name + ",backup left: " + mBackupTaskMap.size());
		}

		@Override
		public void onMobileConnected() {
			DiskSyncTask.ProgressListener mListenerRefToRunOn = mBackupListenerRef.get();
			if(mListenerRefToRunOn != null)
				mListenerRefToRunOn.onMobileConnected();
		}
	};

	// 当前正在直接备份的任务。
	private Map<Object, DiskBackupSyncTask> mBackupTaskMap = new ConcurrentHashMap<Object, DiskBackupSyncTask>();

	/**
	 * The toast and in-memory list update happen on the caller's thread, while the database insert
	 * and task start run on a new thread. Items are persisted before their tasks start.
	 */
	public void startBackupTask(Context context, List<FileItem> addBackList) {
		ToastUtil.showMessage(context, R.string.disk_sync_upload_toast);
		final List<SyncItem> items = DiskSyncDataChooser.fileItem2SyncItem(addBackList, true);
		DiskSyncDataChooser.addBackupFileList(items);
		ThreadUtil.runOnNewThread(new Runnable() {
			@Override
			public void run() {
				DiskUploadItemDBUtil.getInstance().insertUploadList(items);
				startBackupTaskIfNotRuning(items);
			}
		});
	}
	
	/**
	 * Returns right after the toast if the item is already in the running backup list. The count
	 * test short-circuits the list lookup when nothing is running.
	 */
	public void restartBackupTask(Context context, final SyncItem syncItem) {
		ToastUtil.showMessage(context, R.string.disk_sync_upload_toast);
		if(DiskSyncDataChooser.getRunningCount(true) > 0
				&& DiskSyncDataChooser.getRunningList(true).contains(syncItem))
			return ;
		
		final List<SyncItem> items = new ArrayList<>();
		items.add(syncItem);
		DiskSyncDataChooser.addBackupFileList(items);
		ThreadUtil.runOnNewThread(new Runnable() {
			@Override
			public void run() {
				DiskUploadItemDBUtil.getInstance().insertUploadList(items);
				startBackupTaskIfNotRuning(items);
			}
		});
	}

	/**
	 * Any existing task for an item's key is always stopped and removed first. A new task is
	 * created only when the item's state equals -98. For example, an item with a live task and any
	 * other state ends up with no task at all.
	 */
	public void startBackupTaskIfNotRuning(List<SyncItem> items) {
		for (SyncItem item : items) {
			DiskBackupSyncTask task = mBackupTaskMap.get(item.getSelectKey());
			if (task != null) {
				task.stop();
				mBackupTaskMap.remove(item.getSelectKey());
			}
			if(-98 == item.state) {
				task = new DiskBackupSyncTask(item, mBackupProgressListener);
				mBackupTaskMap.put(item.getSelectKey(), task);
				task.start();
			}
		}
	}

	/*************************************************
	 * 恢复
	 *************************************************/

	private DiskSyncTask.ProgressListener mRestoreProgressListener = new DiskSyncTask.ProgressListener() {

		@Override
		public void onProgress(DiskSyncTask task, SyncItem syncItem, boolean isDone) {
			// 分发进度更新给注册的监听器
			DiskSyncTask.ProgressListener mListenerRefToRunOn = mRestoreListenerRef.get();
			if (mListenerRefToRunOn != null) {
				mListenerRefToRunOn.onProgress(task, syncItem, isDone);
			}
		}

		@Override
		public void onFinish(DiskSyncTask task, SyncItem syncItem) {
			// 恢复未被取消时结束后释放内存
			if(!task.isCancel()) {
				mRestoreTaskMap.remove(syncItem.getSelectKey());
			}
			LogUtil.e("finish restore syncitem: " + syncItem.name + ",restore left: " + mRestoreTaskMap.size());
		}

		@Override
		public void onMobileConnected() {
			DiskSyncTask.ProgressListener mListenerRefToRunOn = mRestoreListenerRef.get();
			if(mListenerRefToRunOn != null)
				mListenerRefToRunOn.onMobileConnected();
		}
	};

	// 当前正在直接恢复的任务。
	private Map<Object, DiskDownloadSyncTask> mRestoreTaskMap = new ConcurrentHashMap<Object, DiskDownloadSyncTask>();

	/**
	 * Mirrors startBackupTask with the download flag (false), the download list and the download
	 * database.
	 */
	public void startRestoreTask(Context context, List<FileItem> addBackList) {
		ToastUtil.showMessage(context, R.string.disk_sync_download_toast);
		final List<SyncItem> items = DiskSyncDataChooser.fileItem2SyncItem(addBackList, false);
		DiskSyncDataChooser.addDownloadFileList(items);
		ThreadUtil.runOnNewThread(new Runnable() {
			@Override
			public void run() {
				DiskDownloadItemDBUtil.getInstance().insertDownloadList(items);
				startRestoreTaskIfNotRuning(items);
			}
		});
	}
	
	/**
	 * Mirrors restartBackupTask for downloads, skipping items already in the running download
	 * list.
	 */
	public void restartRestoreTaskTask(Context context, SyncItem syncItem) {
		ToastUtil.showMessage(context, R.string.disk_sync_download_toast);
		if(DiskSyncDataChooser.getRunningCount(false) > 0
				&& DiskSyncDataChooser.getRunningList(false).contains(syncItem))
			return ;
		final List<SyncItem> items = new ArrayList<SyncItem>();
		items.add(syncItem);
		DiskSyncDataChooser.addDownloadFileList(items);
		ThreadUtil.runOnNewThread(new Runnable() {
			@Override
			public void run() {
				DiskDownloadItemDBUtil.getInstance().insertDownloadList(items);
				startRestoreTaskIfNotRuning(items);
			}
		});
	}

	/**
	 * Follows the same rule as the backup version. A task object is built for every item, but it
	 * is stored and started only when the state equals -98.
	 */
	public void startRestoreTaskIfNotRuning(List<SyncItem> items) {
		for (SyncItem item : items) {
			DiskDownloadSyncTask task = mRestoreTaskMap.get(item.getSelectKey());
			if (task != null) {
				task.stop();
				mRestoreTaskMap.remove(item.getSelectKey());
			}
			task = new DiskDownloadSyncTask(item, mRestoreProgressListener);
			if (-98 == item.state) {
				mRestoreTaskMap.put(item.getSelectKey(), task);
				task.start();
			}
		}
	}

	/**************************************************
     * 让所有正在运行的备份和恢复任务强制继续。
     **************************************************/
    public void tryContinueTask() {
        // Only tasks reporting isRunning are pushed on. Iterating ConcurrentHashMap values
        // tolerates onFinish removing entries from another thread.
        for (DiskBackupSyncTask task : mBackupTaskMap.values()) {
            if (task.isRunning()) {
                task.forceContinue();
            }
        }
        for (DiskDownloadSyncTask task : mRestoreTaskMap.values()) {
            if (task.isRunning()) {
                task.forceContinue();
            }
        }
    }

	/**************************************************
	 * 恢复所有没有完成的任务。
	 **************************************************/
	public void checkUnfinishTask(final Context context) {
		// The work runs off the caller's thread. If the one-second sleep is interrupted, this is
		// only logged and the check still proceeds; restoring happens only when the disk account
		// check succeeds.
		ThreadUtil.runOnNewThread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000); // 开启一个新线程1秒后开始执行
				} catch (InterruptedException e) {
					LogUtil.e(e);
				}
				if (DiskAccountUtil.checkDiskAccountExistSync())
					asyncRestoreTask(context);
			}
		});
	}

	/**
	 * Failed and succeeded lists from both databases are always loaded into DiskSyncDataChooser.
	 * Pending lists are reloaded and started only when checkTime passes, downloads before uploads.
	 * Null or empty lists are skipped.
	 */
	private void asyncRestoreTask(Context context) {
		List<SyncItem> downloadFailedList = DiskDownloadItemDBUtil.getInstance().getFailedList();
		if (null != downloadFailedList && downloadFailedList.size() > 0) {
			DiskSyncDataChooser.addDownloadFailed(downloadFailedList);
		}

		List<SyncItem> downloadSuccessList = DiskDownloadItemDBUtil.getInstance().getSuccessList();
		if (null != downloadSuccessList && downloadSuccessList.size() > 0) {
			DiskSyncDataChooser.addDownloadSuccess(downloadSuccessList);
		}
		
		List<SyncItem> uploadFailedList = DiskUploadItemDBUtil.getInstance().getFailedList();
		if (null != uploadFailedList && uploadFailedList.size() > 0) {
			DiskSyncDataChooser.addBackupFailed(uploadFailedList);
		}
		List<SyncItem> uploadSuccessList = DiskUploadItemDBUtil.getInstance().getSuccessList();
		if (null != uploadSuccessList && uploadSuccessList.size() > 0) {
			DiskSyncDataChooser.addBackupSuccess(uploadSuccessList);
		}//失败及成功的条目直接加入列表，不再继续后续操作
		
		if(!checkTime())//10秒只能操作一次
			return;
		
		// Pending items are added to the chooser before their tasks start, matching the order used
		// by startRestoreTask.
		List<SyncItem> downloadList = DiskDownloadItemDBUtil.getInstance().getDownloadList();
		if (null != downloadList && downloadList.size() > 0) {
			DiskSyncDataChooser.addDownloadFileList(downloadList);
			startRestoreTaskIfNotRuning(downloadList);
		}
		List<SyncItem> uploadList = DiskUploadItemDBUtil.getInstance().getUploadList();
		if (null != uploadList && uploadList.size() > 0) {
			DiskSyncDataChooser.addBackupFileList(uploadList);
			startBackupTaskIfNotRuning(uploadList);
		}
	}

	/**
	 * In-memory time of the last passing check; 0 until checkTime first returns true.
	 */
	private long mLastCheckTime = 0L;

	/**
	 * Synchronized so two callers cannot both pass in the same window. For example, with nothing
	 * stored and a first call at time T, T − 0 > 10000 passes and records T. A call at T+5000
	 * fails (5000 is not > 10000), and one at T+10001 passes.
	 */
	private synchronized boolean checkTime() {
		long lastCheckTime = Math.max(SettingTools.readLong(LAST_CHECK_DISKTASK_TIME, 0), mLastCheckTime);
		long curCheckTime = System.currentTimeMillis();
		// More than 10000 ms must have passed since the later of the stored time (0 when nothing
		// is saved) and this process's last passing check.
		if(curCheckTime - lastCheckTime > CHECK_TIME) {
			mLastCheckTime = curCheckTime;
			return true;
		}
		return false;
	}

	/**************************************************
	 * 终止备份或恢复任务
	 **************************************************/
	public void stopTask(boolean isUpload, SyncItem item) {
		if(isUpload) {
			DiskSyncTask task = mBackupTaskMap.get(item.getSelectKey());
			if (task != null) {
				task.stop();
				mBackupTaskMap.remove(item.getSelectKey());
			}
		} else {
			DiskSyncTask task = mRestoreTaskMap.get(item.getSelectKey());
			if (task != null) {
				task.stop();
				mRestoreTaskMap.remove(item.getSelectKey());
			}
		}
	}

	/**************************************************
	 * 进度回调接口管理
	 **************************************************/
	public void registerListener(boolean isUpload, DiskSyncTask.ProgressListener l) {
		if (isUpload) {
			mBackupListenerRef = new WeakReference<DiskSyncTask.ProgressListener>(l);
		} else {
			mRestoreListenerRef = new WeakReference<DiskSyncTask.ProgressListener>(l);
		}
	}

	/**
	 * Installs an empty reference rather than null, so the listeners' get() calls never hit a null
	 * field.
	 */
	public void unRegisterListener(boolean isUpload) {
		if (isUpload) {
			mBackupListenerRef = new WeakReference<DiskSyncTask.ProgressListener>(null);
		} else {
			mRestoreListenerRef = new WeakReference<DiskSyncTask.ProgressListener>(null);
		}
	}
	
	/**
	 * Returns true whenever the chosen map holds any entry, whether or not that task reports
	 * isRunning.
	 */
	public boolean isTaskRunning(boolean isUpload) {
		if (isUpload) {
			if(mBackupTaskMap.size() <= 0)
				return false;
		} else {
			if(mRestoreTaskMap.size() <= 0)
				return false;
		}
		return true;
	}
}
