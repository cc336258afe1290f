/*
 * Runs replacement backup for selected types and restore from a ReplacementBO, reporting progress
 * to a listener.
 */
package com.lenovo.leos.cloud.sync.replacement.service;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.domain.ReplacementBO;
import com.lenovo.leos.cloud.sync.replacement.provider.ResourceProvider;
import com.lenovo.leos.cloud.sync.replacement.provider.ResourceReceiver;

public interface ReplacementService {

	/**
	 * The provider supplies string arrays for the backup to use.
	 */
	public void backup(Context context, int[] types, ProgressListener progressListener, ResourceProvider<String[]> resourceProvider);

	/**
	 * The receiver is given string values during restore.
	 */
	public void restore(Context context, ReplacementBO replacementBO, ProgressListener progressListener, ResourceReceiver<String> receiver);
	
}
