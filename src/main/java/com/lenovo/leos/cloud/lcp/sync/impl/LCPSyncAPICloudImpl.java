/*
 * Cloud variant of the sync API: a lazily created single instance whose dispatcher builds cloud
 * tasks, and which, unlike the base, accepts sync requests.
 */
package com.lenovo.leos.cloud.lcp.sync.impl;

import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.dispatcher.CloudDispatcher;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

public final class LCPSyncAPICloudImpl extends LCPSyncAPIBase {

	private static LCPSyncAPICloudImpl syncApi;
	
	private LCPSyncAPICloudImpl() {
		dispatcher = new CloudDispatcher();
	}
	
	public static LCPSyncAPICloudImpl getInstance(){
		if(null == syncApi){
			syncApi = new LCPSyncAPICloudImpl();
		}
		return syncApi;
	}
	@Override
	public void sync(TaskID.SyncTaskID... tasks) throws UnSupportedTaskTypeException,
			DuplicateTaskException {
		// Sends sync IDs through the same dispatch path as backup and restore.
		dispatchTask(tasks);
	}

}
