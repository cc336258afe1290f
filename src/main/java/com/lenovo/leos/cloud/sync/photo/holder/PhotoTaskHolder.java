/*
 * Runs photo backup and restore by starting them through NetImageTaskManagerImpl and passing the
 * engine's events through holderProgressListener. That listener tracks progress per photo and
 * refreshes cached data after a run. getInstance hands out a shared holder, while the no-argument
 * constructor makes a separate older-form holder whose listeners are adapted by toOlderListener.
 * The LCPSyncAPI returned by a start call is kept in syncAPI so that cancelTask and forceContinue
 * can reach the running task. Both of those act only while taskStatus.taskStatus is 1.
 */
package com.lenovo.leos.cloud.sync.photo.holder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.task.ParentTaskHolderAbs;
import com.lenovo.leos.cloud.sync.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.photo.manager.impl.NetImageTaskManagerImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoTaskHolder extends SimpleTaskHolder {
	
	/**
	 * Shared instance, replaced by getInstance when it is null or reports isOutOfDate, so a
	 * reference kept from an earlier call may differ from the current one.
	 */
	private static PhotoTaskHolder mHolder;
	
	private PhotoTaskHolder(Context context) {
		super(context); 
	}

	/**
	 * The older form: a screen keeps its own holder and talks to it through the older progress
	 * listener, whose bundles carry the older key names (see putOlderKeys).
	 */
	private boolean olderForm;

	public PhotoTaskHolder() {
		this(ContextUtil.getContext());
		// Set after this(...) returns, because the constructor call must come first. Holders from
		// getInstance keep olderForm false, so putOlderKeys leaves their bundles unchanged.
		olderForm = true;
	}

	/**
	 * Older form of the restore start: the chosen cloud photos go to the engine through
	 * ChooserUtils, as PhotoSyncStateActivity hands them, and the listener is the older one.
	 */
	public void startRestoreTask(Context context, List<ImageChooser> choosers,
			com.lenovo.leos.cloud.sync.common.task.ProgressListener listener) {
		// The choosers are stored before the task starts, so ChooserUtils.getTotalChoiceCount
		// already counts them when the restore resolver is asked for the last count.
		ChooserUtils.setChoosers(choosers);
		startRestoreTask(context, toOlderListener(listener));
	}

	public void registerListener(com.lenovo.leos.cloud.sync.common.task.ProgressListener listener) {
		registerListener(toOlderListener(listener));
	}

	/**
	 * Passes the engine's events on in the older listener's form: overall progress as {current,
	 * total} with the status, the current photo's progress as a one-element transfer progress.
	 */
	private ProgressListener toOlderListener(final com.lenovo.leos.cloud.sync.common.task.ProgressListener older) {
		return new ProgressListener() {
			@Override
			public void onStart(Bundle bundle) {
			}

			@Override
			public void onProgress(long current, long total, Bundle bundle) {
				// Both counts are narrowed to int to fit the older array form.
				older.onProgress(taskStatus.bundleStatus, new int[] { (int) current, (int) total }, bundle);
			}

			@Override
			public void onSubProgress(long current, long total, Bundle bundle) {
				// Only the current value is passed on; the total is dropped for the older transfer
				// callback.
				older.onTransferProgress(taskStatus.bundleStatus, new int[] { (int) current }, bundle);
			}

			@Override
			public void onFinish(Bundle bundle) {
				older.onFinish(bundle);
			}
		};
	}

	/**
	 * The older listener reads the failed count, the flow and the time spent under their older
	 * names; they are added to the bundle that is also kept in the task status, so a screen coming
	 * back reads them too.
	 */
	private void putOlderKeys(Bundle bundle) {
		// Copies only for older-form holders. Bundle getters return 0 or 0L for a missing key, so
		// the older keys are present whenever olderForm is set.
		if (olderForm && bundle != null) {
			bundle.putInt("failedCount", bundle.getInt("countOfFailed"));
			bundle.putLong("flow", bundle.getLong("real_flow"));
			bundle.putLong("timeCost", bundle.getLong("costTime"));
		}
	}

	@Override
	protected void onProgressAction(int bundleStatus, int[] progress, Bundle bundle) {
		// Keys are added before the superclass handles the bundle, so whatever it stores or
		// forwards already carries them.
		putOlderKeys(bundle);
		super.onProgressAction(bundleStatus, progress, bundle);
	}

	@Override
	protected void otherFinishAction(Bundle bundle) {
		putOlderKeys(bundle);
		super.otherFinishAction(bundle);
	}
	
	public static PhotoTaskHolder getInstance(Context context) {
		// A new holder is built only when none exists or the current one is out of date. Otherwise
		// the same instance is returned and the context argument is ignored.
		if(mHolder == null || mHolder.isOutOfDate()) {
			mHolder = new PhotoTaskHolder(context);
		}
		return mHolder;
	}

	/**
	 * The listener handed to the engine for both backup and restore. Each override does its
	 * photo-specific work and then defers to ParentProgressListener.
	 */
	ProgressListener holderProgressListener = new ParentTaskHolderAbs.ParentProgressListener() {
		
		// Latest PhotoProgress for each image _id, covering photos still in transfer.
		private Map<Long,PhotoProgress> progressMap = new HashMap<Long,PhotoProgress>();

		public void onStart(Bundle bundle) {
			// A fresh map for each task start, so entries left from an earlier run do not show up.
			progressMap = new HashMap<Long,PhotoProgress>();
			super.onStart(bundle);
		};
		
		@Override
		public void onProgress(long current, long total, Bundle bundle) {
			// A paused progress event sets the shared DialogUtil flag before the event is passed
			// on.
			if(bundle != null && bundle.getBoolean("paused")){
				DialogUtil.BOOLEAN_FLAG_PHOTO = true;
			}
			super.onProgress(current, total, bundle);
		}

		@Override
		public void onSubProgress(long current, long total, Bundle subbundle) {
			ImageInfo image = subbundle.getParcelable("currentImage");  
			// Sub-progress without a currentImage is forwarded unchanged and not tracked.
			if(image == null) {
				super.onSubProgress(current, total, subbundle);
				return;
			}
			
			PhotoProgress progress = progressMap.get(image._id);
			// Forwards only when the photo is new, its percent has risen, or current is -1. A
			// repeated or lower value is dropped: with 40 stored, a second 40 is skipped and 55 is
			// forwarded.
			if(progress == null || progress.progress < current || current == -1) {
				progressMap.put(image._id, new PhotoProgress(current, image.size));
				// SerializableMap copies the map, so the bundle keeps a snapshot that the removal
				// below does not change.
				subbundle.putSerializable("imageProgressMap", new SerializableMap(progressMap));
				taskStatus.subBundle = subbundle;
				super.onSubProgress(current, total, subbundle);
			}
			
			// A photo that is finished (current equals total) or at -1 is removed after its last
			// event has gone out, so the map holds only photos still under way.
			if(current == total || current == -1) {
				progressMap.remove(image._id);
			}
		}
		
		@Override
		public void onFinish(Bundle bundle) {
			super.onFinish(bundle);
			// When the run added photos, both the cloud and local photo preloads are marked dirty.
			if(bundle.getInt("countOfAdd") > 0) {
				PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
				PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_PHOTO");
			}
			
			// Only a backup (taskType 1) with result 0 records the backup time and sends the
			// finish notification. Restores and failed backups do neither.
			if (taskStatus.taskType == 1
					&& bundle.getInt("result") == 0) {
				SettingTools.saveLong("photo_last_backup_time",
						System.currentTimeMillis());
				notifyBackupFinish(context.getPackageName()
						+ ".photo.backupFinish");
			}
		}
	};
	
	@Override
	protected LCPSyncAPI onStartBackupTask(Context appcontext, Object... params) {
		try {
			// If either exception is thrown, syncAPI keeps its previous value, and that value is
			// what this method returns.
			syncAPI = NetImageTaskManagerImpl.getInstance().startBackup(appcontext, holderProgressListener, params);
		} catch (UnSupportedTaskTypeException e) {
			LogUtil.e(e);
			trackException(params);
		} catch (DuplicateTaskException e) {
			LogUtil.e(e);
			trackException(params);
		}
		return syncAPI;
	}

	@Override
	protected LCPSyncAPI onStartRestoreTask(Context appcontext, Object... params) {
		try {
			syncAPI = NetImageTaskManagerImpl.getInstance().startRestore(appcontext, holderProgressListener, params);
		} catch (UnSupportedTaskTypeException e) {
			LogUtil.e(e);
			trackException(params);
		} catch (DuplicateTaskException e) {
			LogUtil.e(e);
			trackException(params);
		}
		return syncAPI;
	}

	@Override
	protected LCPSyncAPI onStartSyncTask(Context context, Object[] params) {
		return null;
	}

	@Override
	public void cancelTask() {
		// Acts only while the status is 1. The superclass cancel runs first, then the engine
		// cancels the photo task matching taskType: 1 maps to the backup id and 2 to the restore
		// id.
		if(taskStatus.taskStatus != 1) {
			return;
		}
		super.cancelTask();
		if(syncAPI != null) {
			if(taskStatus.taskType == 1) {
				syncAPI.cancel(TaskID.BackupTaskID.PHOTO);
			} else if(taskStatus.taskType == 2) {
				syncAPI.cancel(TaskID.RestoreTaskID.PHOTO);
			}
		}
	}
	
	@Override
	public void forceContinue() {
		// Same status check as cancelTask; the engine call is skipped when no task was started
		// through this holder.
		if(taskStatus.taskStatus != 1) {
			return;
		}
		super.forceContinue();
		if(syncAPI != null){
			syncAPI.forceContinue();
		}
	}

	@Override
	protected void reloadModuleData() {
		StatisticsInfoDataSource.getInstance(context).reloadPhotoData();
	}

	@Override
	public int getTaskModuleId() {
		// Module id 4 is also the key that NetImageTaskManagerImpl passes to taskDao.queryByModule
		// to find the last photo task.
		return 4;
	}

	@Override
	protected String getTaskModule() {
		return "photo";
	}
}
