/*
 * Compares the current local image count with the count saved at the last backup, and marks the
 * result as having additions when the count has grown.
 */
package com.lenovo.leos.cloud.sync.photo.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.BackupResult;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.sync.photo.manager.ImageMetadataManager;

public class ImageMetadataManagerImpl implements ImageMetadataManager {
	@Override
	public BackupResult checkBackup(Context context) {
		BackupResult result = new BackupResult();
		long imgCount = PhotoUtils.getImageSizeCount(context);
		// A missing saved value reads as 0, so with no saved count one or more images sets opAdd.
		long imgCountLocalRecd = SettingTools.readLong("photo_last_backup_size", 0L);
		long countDiff = imgCount - imgCountLocalRecd;
		// A drop or no change leaves opAdd at its default.
		if (countDiff > 0) {
			result.opAdd = 1;
		}
		return result;
	}
}
