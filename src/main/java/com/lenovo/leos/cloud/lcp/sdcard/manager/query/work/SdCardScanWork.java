/*
 * Contract for a backup scanner: list candidate backups, start, report AsyncTask status, and
 * cancel.
 */
package com.lenovo.leos.cloud.lcp.sdcard.manager.query.work;

import android.os.AsyncTask;

import java.io.File;

public interface SdCardScanWork {
	
	public File[] getAllBackupDirs();
	
	public void start();
	
	public AsyncTask.Status getStatus();
	
	public void cancal();
	
}
