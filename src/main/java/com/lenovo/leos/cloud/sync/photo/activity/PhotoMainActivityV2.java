/*
 * A card-style photo entry screen that sends a tracking click event under page name PhotoAlbum for
 * each user action before acting on it. Local-number and backup clicks follow one path: check
 * storage read permission, then stop checksum comparison, clear held tasks of kind 4 and open the
 * backup screen. Restore clears the same task kind and opens the restore grid, while cloud-number
 * opens the cloud grid with no permission check. preloadData queues local timeline albums and
 * cloud albums under two keys and is called from getTitleId, so it runs whenever the base class
 * asks for the title.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudMediaManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.BaseCardMainActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil;
import com.lenovo.leos.cloud.sync.photo.util.checksum.AutoImageChecksumFactory;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.IOException;
import java.util.Map;

public class PhotoMainActivityV2 extends BaseCardMainActivity<com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel> implements
		ISupportPageReport {
	
	@Override
	protected int getTitleId() {
		// Each call to getTitleId starts both preloads as a side effect, not only the first.
		preloadData();
		return R.string.photo_title_v2;
	}

	@Override
	protected int getTopImgId() {
		return R.drawable.photo;
	}

	@Override
	protected int getTaskMod() {
		return 4;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The reload follows super.onCreate, so whatever the base class sets up there comes first.
		dataSource.reloadPhotoData();
	}

	@Override
	protected void onClickLocalNumber() {
		// The event is sent before the permission check, so it is recorded even when only the tip
		// is shown.
		V5TraceEx.INSTANCE.clickEvent("__Page__",
				"PhotoAlbum", "SeeLocal",
				null, null, null);
		if (!PermissionUtil.checkPermissionGranted(getApplicationContext(),
				Manifest.permission.READ_EXTERNAL_STORAGE)) {
			showPermissionTip(getString(R.string.backup_photo));
		} else {
			// Same steps as onClickBackup: stop comparison, clear tasks of kind 4, then open the
			// backup screen.
			AutoImageChecksumFactory.getInstance().stopCompare();
			TaskHoldersManager.clearTask(4, true);
			startActivity(new Intent(this, PhotosBackupActivity.class));
		}
	}

	@Override
	protected void onClickCloudNumber() {
		V5TraceEx.INSTANCE.clickEvent("__Page__",
				"PhotoAlbum", "SeeOnline",
				null, null, null);
		startActivity(new Intent(this, CloudGridActivity.class));
	}

	@Override
	protected void onClickRestore() {
		V5TraceEx.INSTANCE.clickEvent("__Page__",
				"PhotoAlbum", "Down",
				null, null, null);
		// Clears task kind 4 before opening restore; no permission check is made on this path.
		TaskHoldersManager.clearTask(4, true);
		startActivity(new Intent(this, RestoreGridActivity.class));
	}

	@Override
    protected void onClickBackup() {
	    V5TraceEx.INSTANCE.clickEvent("__Page__",
				"PhotoAlbum", "Up",
				null, null, null);
		if (!PermissionUtil.checkPermissionGranted(getApplicationContext(),
				Manifest.permission.READ_EXTERNAL_STORAGE)) {
			showPermissionTip(getString(R.string.backup_photo));
		} else {
			AutoImageChecksumFactory.getInstance().stopCompare();
			TaskHoldersManager.clearTask(4, true);
			startActivity(new Intent(this, PhotosBackupActivity.class));
		}
    }

	@Override
	protected void gotoTaskList() {
		// Base navigation runs first, then the Detail event is sent.
		super.gotoTaskList();
		V5TraceEx.INSTANCE.clickEvent("__Page__",
				"PhotoAlbum", "Detail", null,
				null, null);
	}

	/**
	 * Nothing is done here when cached data is cleared, so the preload keys are not flagged dirty.
	 */
	@Override
	protected void onClearCachedData() {

	}

	@Override
	protected void onRefreshNumber(int type, Map<String, String> statisticsData) {
		setLocalNumber(statisticsData.get("PHOTO_LOCAL"));
		setCloudNumber(statisticsData.get("PHOTO_REMOTE"));
	}

	@Override
	protected void preloadData() {
		PreloadTask preloadTask = PreloadTask.getInstance();
		preloadTask.startLoad("PRELOAD_TYPE_LOCAL_PHOTO",
				new PreloadTask.Preloader() {
					@Override
					public Object onPreload() {
						// Stops comparison before the local albums are read.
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
						// Exceptions from the cloud call propagate out of onPreload to
						// PreloadTask.
						return CloudMediaManagerImpl.getInstance()
								.getAlbumList();
					}
				}, null);
	}

	@Override
	public String pageNameReport() {
		// Matches the page name used in every clickEvent call in this class.
		return "PhotoAlbum";
	}
	
}
