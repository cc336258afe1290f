/*
 * Declares a single check that builds a BackupResult for a context.
 */
package com.lenovo.leos.cloud.sync.photo.manager;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.BackupResult;

public interface ImageMetadataManager {
	BackupResult checkBackup(Context context);
}
