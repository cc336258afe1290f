/*
 * Static facade over the per-context FileInfoDao instance, which stores file records in the local
 * database. Each method fetches the DAO and forwards one call to it, so no state is kept here.
 */
package com.lenovo.leos.cloud.sync.file.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.file.dao.FileDbInfo;
import com.lenovo.leos.cloud.sync.file.dao.FileInfoDao;

import java.util.Set;

public final class FileDbManager {

	private FileDbManager() {

	}

	public static void save(Context context, FileDbInfo fileInfo) {
		FileInfoDao fileInfoDao = FileInfoDao.getInstance(context);
		fileInfoDao.addFileInfo(fileInfo);
	}

	public static Set<String> getAll(Context context) {
		// Passes null as the query argument and returns the DAO's full set of stored entries.
		return (FileInfoDao.getInstance(context))
				.getAll(null);
	}
	
	public static int getLogCount(Context context) {
		FileInfoDao fileInfoDao = FileInfoDao.getInstance(context);
		return fileInfoDao.getLogCount();
	}
	
	public static int deleteAll(Context context) {
		FileInfoDao fileInfoDao = FileInfoDao.getInstance(context);
		return fileInfoDao.deleteAll();
	}
}
