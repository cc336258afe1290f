/*
 * Starts replacement backup and restore tasks and delegates them to a ReplacementServiceImpl it
 * creates itself. Both start paths first check SdcardTaskHolderManager and do nothing if a task is
 * already running. Restore builds its ReplacementBO from restore file paths derived from the
 * stored context.
 */
package com.lenovo.leos.cloud.sync.replacement.service.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.domain.ReplacementBO;
import com.lenovo.leos.cloud.sync.replacement.provider.ResourceProvider;
import com.lenovo.leos.cloud.sync.replacement.provider.ResourceReceiver;
import com.lenovo.leos.cloud.sync.replacement.service.ReplacementService;
import com.lenovo.leos.cloud.sync.replacement.service.SDCardService;
import com.lenovo.leos.cloud.sync.replacement.util.ReplacementUtil;
import com.lenovo.leos.cloud.sync.sdcard.manager.SdcardTaskHolderManager;

import java.io.FileNotFoundException;

public class SDCardServiceImpl implements SDCardService {

	public static final String TAG = "SDCardService";

	private Context mContext;

	private ReplacementService replacementService;

	public SDCardServiceImpl(Context context) {
		this.mContext = context;
		this.replacementService = new ReplacementServiceImpl();
	}

	@Override
	public void startBackupTask(int[] types, ProgressListener progressListener) {
		// A null provider is passed to the full backup method.
		startBackupTask(types, progressListener, null);
	}
	
	@Override
	public void startBackupTask(int[] types, ProgressListener progressListener, ResourceProvider<String[]> resourceProvider) {
		// When a task is already running, the call only logs and returns, and the listener gets no
		// callback.
		if (SdcardTaskHolderManager.isTaskRunning()) {
			LogUtil.d(TAG, "sdcard task is running,return");
			return;
		}
		
		replacementService.backup(mContext, types, progressListener, resourceProvider);
	}

	@Override
	public void startRestoreTask(ProgressListener progressListener, ResourceReceiver<String> receiver)
			throws FileNotFoundException {
		
		// Same guard as backup: a running task makes this call a logged no-op, and no
		// ReplacementBO is built.
		if (SdcardTaskHolderManager.isTaskRunning()) {
			LogUtil.d(TAG, "sdcard task is running,return");
			return;
		}
		ReplacementBO replacementBO = new ReplacementBO();
		// The restore takes its file paths from the context given at construction, not from the
		// caller.
		replacementBO.setReplacements(ReplacementUtil.buildRestoreFilePath(mContext));
		this.replacementService.restore(mContext, replacementBO, progressListener, receiver);
	}
}
