/*
 * Lazily creates one shared helper bound to the local disk manager; the holder class defers
 * creation until getInstance is first called.
 */
package com.lenovo.leos.cloud.sync.disk.manager.helper;

import com.lenovo.leos.cloud.sync.disk.manager.impl.LocalDiskMgrImpl;

public class DiskLocalHelper extends DiskHelper {

	private DiskLocalHelper() {
		
		mManager = LocalDiskMgrImpl.getInstance();
		
	}
	
	public static final DiskLocalHelper getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	private static class SingletonHolder {
        private static final DiskLocalHelper INSTANCE = new DiskLocalHelper();
    }
	
}
