/*
 * Runs each backup or restore on a new engine built for that call, so nothing carries over between
 * calls. Each method wires the engine before it starts: the progress listener, plus the receiver
 * on restore, so the engine has them while it runs.
 */
package com.lenovo.leos.cloud.sync.replacement.service.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.domain.ReplacementBO;
import com.lenovo.leos.cloud.sync.replacement.engine.ReplacementBackupEngine;
import com.lenovo.leos.cloud.sync.replacement.engine.ReplacementEngine;
import com.lenovo.leos.cloud.sync.replacement.engine.ReplacementRestoreEngine;
import com.lenovo.leos.cloud.sync.replacement.provider.ResourceProvider;
import com.lenovo.leos.cloud.sync.replacement.provider.ResourceReceiver;
import com.lenovo.leos.cloud.sync.replacement.service.ReplacementService;

public class ReplacementServiceImpl implements ReplacementService {

	private static final String TAG = "ReplacementService";
	
	public void backup(Context context, int[] types, ProgressListener progressListener, ResourceProvider<String[]> resourceProvider) {
		// The backup engine is used only through the ReplacementEngine type.
		ReplacementEngine engine = new ReplacementBackupEngine(context);
		engine.setMasterProgressListener(progressListener);
		engine.startBackup(types, resourceProvider);
	}

	public void restore(Context context, ReplacementBO replacementBO, ProgressListener progressListener, ResourceReceiver<String> receiver) {
		ReplacementRestoreEngine engine = new ReplacementRestoreEngine(context);
		engine.setMasterProgressListener(progressListener);
		// Set before startRestore so the restore engine already has the receiver when it starts.
		engine.setReceiver(receiver);
		engine.startRestore(replacementBO);
	}

}
