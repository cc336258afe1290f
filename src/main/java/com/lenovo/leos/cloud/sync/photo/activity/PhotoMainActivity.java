/*
 * Drives the photo entry screen. onCreate sets up the top bar and asks dataSource to reload photo
 * data, and the base class then calls back into the overrides here for titles, button clicks and
 * refreshed counts. Backup and restore both clear held tasks of kind 4, the value getTaskMod
 * returns, before opening their screens, and backup first needs storage read permission.
 * preloadData queues a local timeline album load and a cloud album load under two keys, and
 * onClearCachedData restarts checksum comparison and flags both keys dirty.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudMediaManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.BaseMainActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil;
import com.lenovo.leos.cloud.sync.photo.util.checksum.AutoImageChecksumFactory;

import java.io.IOException;
import java.util.Map;

public class PhotoMainActivity extends BaseMainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showClipTop();
		// The right button shows the offline icon and is wired to loginClickListener; the left one
		// toggles the menu.
		topBar.setRightImageButtonDrawable(R.drawable.v4_right_icon_offline);
		topBar.showRightImageBtn(true);
		topBar.rightImageButton.setOnClickListener(loginClickListener);
		topBar.setLeftImageButtonDrawable(R.drawable.v4_menu_left_icon);
		topBar.setOnClickLeftlistener(toggleMenuListener);
		// Requests a fresh photo data load each time the activity is created.
		dataSource.reloadPhotoData();
	}

	/**
	 * Left empty, so this screen clips no padding.
	 */
	@Override
	protected void clipPadding() {
	}

	@Override
	protected void initFirstBtnAnim() {
		mIsFirstBtnAnim = true;
	}

	@Override
	protected boolean shouldShowTaskListButton() {
		return true;
	}

	@Override
	protected int getTitleId() {
		return R.string.photo_title;
	}

	@Override
	protected int getBackupTitle() {
		return R.string.photo_backup_title;
	}

	@Override
	protected int getBackupDesc() {
		return R.string.photo_backup_desc;
	}

	@Override
	protected int getRestoreTitle() {
		return R.string.photo_restore_title;
	}

	@Override
	protected int getRestoreDesc() {
		return R.string.photo_restore_desc;
	}

	@Override
	protected int getManageTitle() {
		return R.string.photo_manage_title;
	}

	@Override
	protected int getManageDesc() {
		return R.string.photo_manage_desc;
	}

	@Override
	protected void onClickManage() {
		startActivity(new Intent(this, CloudGridActivity.class));
	}

	@Override
	protected void onClickRestore() {
		// Clears task holders of kind 4, matching getTaskMod, with true as the second argument,
		// before the restore screen opens.
		TaskHoldersManager.clearTask(4, true);
		startActivity(new Intent(this, RestoreGridActivity.class));
	}

	@Override
	protected void onClickBackup() {
		// Without storage read permission only a tip naming photo backup is shown and no screen
		// opens.
		if (!PermissionUtil.checkPermissionGranted(getApplicationContext(),
				Manifest.permission.READ_EXTERNAL_STORAGE)) {
			showPermissionTip(getString(R.string.backup_photo));
		} else {
			// Stops any running checksum comparison before backup starts; onClearCachedData is
			// where comparison is started again.
			AutoImageChecksumFactory.getInstance().stopCompare();
			TaskHoldersManager.clearTask(4, true);
			startActivity(new Intent(this, PhotosBackupActivity.class));
		}
	}

	@Override
	protected void onRefreshNumber(Map<String, String> statisticsData) {
		// Keys are read by exact name; a missing key yields null, which is passed on unchanged to
		// the setters.
		String userName = statisticsData.get("USERNAME");
		updateLoginState(userName);
		setLocalNumber(statisticsData.get("PHOTO_LOCAL"));
		setCloudNumber(statisticsData.get("PHOTO_REMOTE"));
	}

	@Override
	protected void preloadData() {
		// Both loaders are registered with a null third argument; each onPreload returns its album
		// list as an Object stored under its key.
		PreloadTask preloadTask = PreloadTask.getInstance();
		preloadTask.startLoad("PRELOAD_TYPE_LOCAL_PHOTO",
				new PreloadTask.Preloader() {
					@Override
					public Object onPreload() {
						// Comparison is stopped before the local timeline albums are read.
						AutoImageChecksumFactory.getInstance().stopCompare();
						return LocalMediaManagerImpl.getInstance()
								.getTimelineAlbumList();
					}
				}, null);
		preloadTask.startLoad("PRELOAD_TYPE_CLOUD_PHOTO",
				new PreloadTask.Preloader() {
					@Override
					public Object onPreload() throws UserCancelException,
							IOException {
						return CloudMediaManagerImpl.getInstance()
								.getAlbumList();
					}
				}, null);
	}

	@Override
	protected int getTaskMod() {
		// Same task kind that the click handlers pass to clearTask.
		return 4;
	}

	@Override
	public void onClearCachedData() {
		// Restarts checksum comparison with this activity and true, then flags both keys used in
		// preloadData as dirty.
		AutoImageChecksumFactory.getInstance().startChecksumCompare(this, true);
		PreloadTask preloader = PreloadTask.getInstance();
		preloader.setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
		preloader.setDirty("PRELOAD_TYPE_LOCAL_PHOTO");
	}
}
