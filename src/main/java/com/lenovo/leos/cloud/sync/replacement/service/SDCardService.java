/*
 * Starts backup and restore tasks with progress reporting, using a provider for backup and a
 * receiver for restore.
 */
package com.lenovo.leos.cloud.sync.replacement.service;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.sync.replacement.provider.ResourceProvider;
import com.lenovo.leos.cloud.sync.replacement.provider.ResourceReceiver;

import java.io.FileNotFoundException;

public interface SDCardService {

	/**
	 * Same as the three-argument form, but with no resource provider.
	 */
	public void startBackupTask(int[] types, ProgressListener progressListener);
	
	public void startBackupTask(int[] types, ProgressListener progressListener, ResourceProvider<String[]> resourceProvider);
	
	/**
	 * May throw FileNotFoundException while preparing the restore.
	 */
	public void startRestoreTask(ProgressListener progressListener, ResourceReceiver<String> receiver) throws FileNotFoundException;
	
}
