/*
 * Static helpers that read auto-backup toggles directly through SelfBackupAppsInfoDao but write
 * them as a ContentResolver update on a content URI. The last path segment of that URI is the
 * package name. Reads therefore hit the local database, while writes go through whatever provider
 * serves that authority. The boolean entry points map true to 1 and false to 0 before the update.
 */
package com.lenovo.leos.cloud.sync.common.provider.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.util.List;

public class SelfBackupAppsInfoManager {
	private static final String TAG = "SelfBackupAppsManager";

	/**
	 * Writes the given status only when the database has no row for the package yet; an existing
	 * row is logged and left as it is.
	 */
	public static void initAppSelfBackupToggleStatus(Context ctx,
			String pkgName, int toggleStatus) {
		SelfBackupAppsInfoDao appsInfoDao = SelfBackupAppsInfoDao
				.getInstance(ctx);
		SelfBackupAppsDbInfo appDbInfo = appsInfoDao.queryByPkgName(pkgName);
		if (appDbInfo == null) {
			setAutoBackupToggle(ctx, pkgName, toggleStatus);
		} else {
			LogUtil.d(TAG, " AutoBackupToggle-initAppSelfBackupToggleStatus, " + appDbInfo.toString());
		}
	}

	public static void setAppSelfBackupToggleStatus(Context ctx,
			String pkgName, boolean toggleStatus) {
		setAutoBackupToggle(ctx, pkgName, toggleStatus);
	}

	public static boolean getAppSelfBackupToggleStatus(Context ctx,
			String pkgName) {
		SelfBackupAppsInfoDao appsInfoDao = SelfBackupAppsInfoDao
				.getInstance(ctx);
		boolean status = appsInfoDao.queryAutoBackupToggleStatusByPkgName(pkgName);
		return status;
	}

	public static String getAppSelfBackupToggleStatusWithString(Context ctx,
			String pkgName) {
		SelfBackupAppsInfoDao appsInfoDao = SelfBackupAppsInfoDao
				.getInstance(ctx);
		// Returns null when no row exists for the package, and otherwise "true" or "false".
		String status = appsInfoDao.getAutoBackupToggleStatusByPkgName(pkgName);
		return status;
	}

	public static List<SelfBackupAppsDbInfo> getAll(Context context) {
		return SelfBackupAppsInfoDao.getInstance(context).getAll(SelfBackupAppsOpenHelper.DEFAULT_SORT_ORDER);
	}

	private static void setAutoBackupToggle(Context ctx,
			String pkgName, boolean status) {
		setAutoBackupToggle(ctx, pkgName, status ? 1 : 0);
	}

	private static void setAutoBackupToggle(Context ctx,
			String pkgName, int status) {
		// The path ends in the table name and then the package name; for package a.b the final
		// segments are dialect_toggle/a.b.
		String path = "content://" + "com.lenovo.leos.cloud.sync.option" + "/"
				+ SelfBackupAppsOpenHelper.TABLE_NAME + "/" + pkgName;
		Uri uri = Uri.parse(path);
		ContentResolver contentResolver = ctx.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(SelfBackupAppsDbInfo.TableColumns.IS_AUTO_BACKUP,
				status);
		// Only the status column is sent. The returned count is only logged, so a result of zero
		// is not passed back to the caller.
		int rowId = contentResolver.update(uri, values, null, null);
		LogUtil.d(TAG, " AutoBackupToggle-setAutoBackupToggle-rowId === " + rowId
				+ " pkgName: " + pkgName + " toggleStatus : " + status);
	}
}
