/*
 * Local variant of the sync API: a lazily created single instance with a local dispatcher; SMS
 * writes are enabled once, just before the first instance is built.
 */
package com.lenovo.leos.cloud.lcp.sync.impl;

import com.lenovo.leos.cloud.lcp.common.util.LeAppOpsManager;
import com.lenovo.leos.cloud.lcp.sync.impl.dispatcher.LocalDispatcher;

public final class LCPSyncAPILocalImpl extends LCPSyncAPIBase {

	private static LCPSyncAPILocalImpl syncApi;
	
	private LCPSyncAPILocalImpl(){
		dispatcher = new LocalDispatcher();
	}
	
	public static LCPSyncAPILocalImpl getInstance(){
		if(null == syncApi){
			LeAppOpsManager.enableSmsWriteOperation();
			syncApi = new LCPSyncAPILocalImpl();
		}
		return syncApi;
	}

}
