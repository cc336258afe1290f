/*
 * Callbacks for a task's progress and transfer updates, each carrying status, factors and a
 * Bundle, plus completion.
 */
package com.lenovo.leos.cloud.sync.common.task;

import android.os.Bundle;

public interface ProgressListener {
	void onProgress(int bundleStatus,int[] progressFactor,Bundle bundle);
	
	void onFinish(Bundle bundle);
	
	void onTransferProgress(int bundleStatus,int[] progressFactor,Bundle bundle);
	
}
