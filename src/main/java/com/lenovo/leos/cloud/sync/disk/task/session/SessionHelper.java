/*
 * Stores per-item transfer offsets as long values in one private SharedPreferences file. Upload
 * and download offsets use different key prefixes, so the same file can hold both without
 * clashing. Every write and remove uses commit, which saves synchronously on the calling thread.
 */
package com.lenovo.leos.cloud.sync.disk.task.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.disk.mode.SyncItem;

import java.io.File;

public class SessionHelper {
	/*****************************************************************
	 * 本地存储
	 *****************************************************************/
	private static final String NAME = "DISK_SYNC_SEESION";
	private static final String PROGRESS_NAME = "SessionHelper_PROGRESS_NAME";
	private static final String DOWNLOAD_PROGRESS_NAME = "SessionHelper_Download_PROGRESS_NAME";
	
	/**
	 * Initialised when the class loads, so ContextUtil must already have a context before any
	 * method here is first used.
	 */
	private static SharedPreferences progressSharedPreferences = ContextUtil.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	
	public static void writeUploadSyncItemProgress(final SyncItem syncItem, final long pos)
	{
        // The key is prefix + path + separator + name; for path "/a" and name "b.txt" on Android
        // that is PROGRESS_NAME + "/a/b.txt".
        SessionHelper.progressSharedPreferences.edit()
        .putLong(PROGRESS_NAME+syncItem.path+File.separator+syncItem.name, pos).commit();
	}
	
	public static long readUploadSyncItemProgress(final SyncItem syncItem)
	{
		// Returns 0 when no offset is stored for this item.
		return SessionHelper.progressSharedPreferences.getLong(PROGRESS_NAME+syncItem.path+File.separator+syncItem.name, 0);
	}
	
	public static void removeUploadSyncItemProgress(final SyncItem syncItem)
	{
		// Deletes the key, so a later read returns 0 again.
		SessionHelper.progressSharedPreferences.edit().remove(PROGRESS_NAME+syncItem.path+File.separator+syncItem.name).commit();
	}
	
	public static void writeDownloadSyncItemProgress(final SyncItem syncItem, final long pos)
	{
        SessionHelper.progressSharedPreferences.edit()
        .putLong(DOWNLOAD_PROGRESS_NAME+syncItem.path+File.separator+syncItem.name, pos).commit();
	}
	
	public static long readDownloadSyncItemProgress(final SyncItem syncItem)
	{
		return SessionHelper.progressSharedPreferences.getLong(DOWNLOAD_PROGRESS_NAME+syncItem.path+File.separator+syncItem.name, 0);
	}
	
	public static void removeDownloadSyncItemProgress(final SyncItem syncItem)
	{
		SessionHelper.progressSharedPreferences.edit().remove(DOWNLOAD_PROGRESS_NAME+syncItem.path+File.separator+syncItem.name).commit();
	}
}
