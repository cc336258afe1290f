/*
 * Callback that receives a scan's found backups, whether the scan was cancelled, and any exception
 * raised.
 */
package com.lenovo.leos.cloud.lcp.sdcard.manager.query.work;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.BackupInfo;

import java.util.List;

public interface SdCardScanWorkListener {
	
	public void finish(List<BackupInfo> items , boolean isCancel , Exception exception);
}
