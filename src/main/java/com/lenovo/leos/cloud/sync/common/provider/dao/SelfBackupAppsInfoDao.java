/*
 * Reads and writes per-package auto-backup toggle rows in the SQLite table opened by
 * SelfBackupAppsOpenHelper, through one process-wide instance. Query methods go through getCursor,
 * which stores the opened database in sqliteDatabase, and each of them closes its cursor and that
 * database in finally through closeSQLiteDatabase. Write methods open a local writable database
 * and close it themselves. The public methods are synchronized on the instance, so queries never
 * interleave on the shared field. initAutoBackupToggle and setAutoBackupToggle call queryByPkgName
 * first, which works because Java monitors are reentrant.
 */
package com.lenovo.leos.cloud.sync.common.provider.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public final class SelfBackupAppsInfoDao {
	private static final String TAG = SelfBackupAppsInfoDao.class
			.getSimpleName();
	/**
	 * getInstance builds this lazily under the class lock, and the Context from the first call is
	 * kept for the life of the process.
	 */
	private static SelfBackupAppsInfoDao appsInfoDao = null;

	private Context context;
	/**
	 * Built on first use by getDbHelper and reused, so every open goes to the same database file.
	 */
	private SelfBackupAppsOpenHelper dbHelper;
	/**
	 * Holds the database that getCursor opened for the query in progress; the query method closes
	 * it and sets it to null in its finally block.
	 */
	private SQLiteDatabase sqliteDatabase;

	/**
	 * Every query in this class passes this list, in the order _id, pkgName, status.
	 */
	private static String[] all_projection = {
			SelfBackupAppsDbInfo.TableColumns.ID,
			SelfBackupAppsDbInfo.TableColumns.PACKAGE_NAME,
			SelfBackupAppsDbInfo.TableColumns.IS_AUTO_BACKUP };

	/**
	 * Later calls return the existing instance and ignore their context argument.
	 */
	public static SelfBackupAppsInfoDao getInstance(Context context) {
		synchronized (SelfBackupAppsInfoDao.class) {
			if (appsInfoDao == null) {
				appsInfoDao = new SelfBackupAppsInfoDao(context);
			}
		}
		return appsInfoDao;
	}

	private SelfBackupAppsInfoDao(Context context) {
		super();
		this.context = context;
	}

	private SelfBackupAppsOpenHelper getDbHelper() {
		if (dbHelper == null)
			dbHelper = new SelfBackupAppsOpenHelper(context);
		return dbHelper;
	}

	// 关闭数据库
	private void closeSQLiteDatabase() {
		DBUtil.close(sqliteDatabase);
		sqliteDatabase = null;
	}

	// 查询某条记录信息
	public synchronized SelfBackupAppsDbInfo queryByPkgName(String pkgName) {
		SelfBackupAppsDbInfo dbInfo = null;
		Cursor cursor = null;
		String where = SelfBackupAppsDbInfo.TableColumns.PACKAGE_NAME + " = ?";
		String[] selectionArgs = { pkgName };
		try {
			cursor = getCursor(null, all_projection, where, selectionArgs);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int id = cursor.getInt(cursor
							.getColumnIndex(SelfBackupAppsDbInfo.TableColumns.ID));
					String packageName = cursor
							.getString(cursor
									.getColumnIndex(SelfBackupAppsDbInfo.TableColumns.PACKAGE_NAME));
					int status = cursor
							.getInt(cursor
									.getColumnIndex(SelfBackupAppsDbInfo.TableColumns.IS_AUTO_BACKUP));
					dbInfo = new SelfBackupAppsDbInfo();
					dbInfo.setId(id);
					dbInfo.setPkgName(packageName);
					dbInfo.setAutoBackupToggleStatus(status);
					LogUtil.d(TAG, "queryByPkgName, dbInfo : "
							+ dbInfo.toString());
					return dbInfo;
				}
			}
		} catch (Exception | Error e) {
			LogUtil.e(e);
		} finally {
			DBUtil.close(cursor);
			closeSQLiteDatabase();
		}
		return null;
	}

	// 查询AutoBackupToggle状态 by PkgName
	public synchronized boolean queryAutoBackupToggleStatusByPkgName(String pkgName) {
		Cursor cursor = null;
		String where = SelfBackupAppsDbInfo.TableColumns.PACKAGE_NAME + " = ?";
		String[] selectionArgs = { pkgName };
		try {
			cursor = getCursor(null, all_projection, where, selectionArgs);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int status = cursor
							.getInt(cursor
									.getColumnIndex(SelfBackupAppsDbInfo.TableColumns.IS_AUTO_BACKUP));
					return status == 1;
				}
			}
		} catch (Exception | Error e) {
			LogUtil.e(e);
		} finally {
			DBUtil.close(cursor);
			closeSQLiteDatabase();
		}
		return false;
	}

	// 查询AutoBackupToggle状态 by PkgName
	public synchronized String getAutoBackupToggleStatusByPkgName(String pkgName) {
		String result = null;
		Cursor cursor = null;
		String where = SelfBackupAppsDbInfo.TableColumns.PACKAGE_NAME + " = ?";
		String[] selectionArgs = { pkgName };
		try {
			cursor = getCursor(null, all_projection, where, selectionArgs);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int status = cursor
							.getInt(cursor
									.getColumnIndex(SelfBackupAppsDbInfo.TableColumns.IS_AUTO_BACKUP));
					result = "false";
					if (status == 1) {
						result = "true";
					}
					return result;
				}
			}
		} catch (Exception | Error e) {
			LogUtil.e(e);
		} finally {
			DBUtil.close(cursor);
			closeSQLiteDatabase();
		}
		return result;
	}

	// 第一次初始化AutoBackupToggle状态 by PkgName, toggleStatus
	public synchronized void initAutoBackupToggle(String pkgName,
			boolean toggleStatus) {
		// Inserts only when no row exists for the package, so this method leaves a stored choice
		// untouched; true is stored as 1 and false as 0.
		SelfBackupAppsDbInfo old = queryByPkgName(pkgName);
		if (old != null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(SelfBackupAppsDbInfo.TableColumns.PACKAGE_NAME, pkgName);
		values.put(SelfBackupAppsDbInfo.TableColumns.IS_AUTO_BACKUP,
				toggleStatus ? 1 : 0);
		SQLiteDatabase db = null;
		long rowId = 0;
		try {
			// There is no catch here, so an exception from opening the database leaves the method
			// once finally has closed what it could.
			db = getDbHelper().getWritableDatabase();
			rowId = db.insert(SelfBackupAppsOpenHelper.TABLE_NAME, null, values);
		} finally {
			DBUtil.close(db);
		}
		// Logs the new row id, or -1 when insert reported a failure.
		LogHelper.d(TAG, " rowId : " + rowId);
	}

	// 设置AutoBackupToggle状态 by PkgName, toggleStatus
	public synchronized void setAutoBackupToggle(String pkgName, int toggleStatus) {
		// Works as an upsert by package name: with no row found it inserts, otherwise it updates
		// every row with that pkgName. The integer is stored as given, without checking that it is
		// 0 or 1.
		SelfBackupAppsDbInfo old = queryByPkgName(pkgName);
		ContentValues values = new ContentValues();
		values.put(SelfBackupAppsDbInfo.TableColumns.PACKAGE_NAME, pkgName);
		values.put(SelfBackupAppsDbInfo.TableColumns.IS_AUTO_BACKUP,
				toggleStatus);
		SQLiteDatabase db = null;
		long rowId = 0;
		try {
			db = getDbHelper().getWritableDatabase();
			if (old == null) {
				rowId = db.insert(SelfBackupAppsOpenHelper.TABLE_NAME, null,
						values);
			} else {
				// On this branch rowId holds the number of rows updated, not a row id.
				rowId = db.update(SelfBackupAppsOpenHelper.TABLE_NAME, values,
						SelfBackupAppsDbInfo.TableColumns.PACKAGE_NAME + " = ?",
						new String[] { pkgName });
			}
		} finally {
			DBUtil.close(db);
		}
		LogHelper.d(TAG, " rowId : " + rowId);
	}

	// 获取全部表数据
	public synchronized List<SelfBackupAppsDbInfo> getAll(String sortOrder) {
		// Returns all rows in sortOrder, or by _id ascending when sortOrder is null or empty. If
		// an exception occurs, the rows read before it stay in the list. The result is never null.
		Cursor cursor = null;
		List<SelfBackupAppsDbInfo> resultDataList = new ArrayList<SelfBackupAppsDbInfo>();
		try {
			cursor = getQueryCursor(sortOrder);
			if (cursor == null) {
				return resultDataList;
			}
			while (cursor.moveToNext()) {
				int ID = cursor.getInt(cursor
						.getColumnIndex(SelfBackupAppsDbInfo.TableColumns.ID));
				String packageName = cursor
						.getString(cursor
								.getColumnIndex(SelfBackupAppsDbInfo.TableColumns.PACKAGE_NAME));
				int status = cursor
						.getInt(cursor
								.getColumnIndex(SelfBackupAppsDbInfo.TableColumns.IS_AUTO_BACKUP));
				SelfBackupAppsDbInfo appDbInfo = new SelfBackupAppsDbInfo();
				appDbInfo.setId(ID);
				appDbInfo.setPkgName(packageName);
				appDbInfo.setAutoBackupToggleStatus(status);
				resultDataList.add(appDbInfo);
			}
		} catch (Exception | Error e) {
			LogUtil.e(e);
		} finally {
			DBUtil.close(cursor);
			closeSQLiteDatabase();
		}
		LogUtil.d(TAG, " getAll end, resultDataList.size = "
				+ resultDataList.size());
		return resultDataList;
	}

	// 删除旧數據
	public synchronized int deleteAll() {
		int count = 0;
		SQLiteDatabase db = null;
		try {
			db = getDbHelper().getWritableDatabase();
			count = db.delete(SelfBackupAppsOpenHelper.TABLE_NAME, null, null);
		} catch (Exception | Error e) {
			LogUtil.e(e);
		} finally {
			DBUtil.close(db);
		}
		return count;
	}

	// 删除部分
	private void deleteSomeData(List<SelfBackupAppsDbInfo> retList) {
		if (retList == null || retList.isEmpty()) {
			return;
		}
		String sIds = buildSelection(retList);
		SQLiteDatabase db = null;
		try {
			db = getDbHelper().getWritableDatabase();
			db.delete(SelfBackupAppsOpenHelper.TABLE_NAME, SelfBackupAppsDbInfo.TableColumns.ID
					+ " in (" + sIds + ")", null);
		} catch (Exception | Error e) {
			LogUtil.e(e);
		} finally {
			DBUtil.close(db);
		}
	}

	// 构造Ids
	private String buildSelection(List<SelfBackupAppsDbInfo> delDataList) {
		StringBuilder result = new StringBuilder();
		int size = delDataList.size();
		for (int i = 0; i < size; i++) {
			SelfBackupAppsDbInfo remove = delDataList.remove(size - i - 1);
			long id = remove.getId();
			if (i != 0) {
				result.append(",");
			}
			result.append(id);
		}
		return result.toString();
	}

	private Cursor getQueryCursor(String sortOrder) {
		return getCursor(sortOrder, all_projection, null, null);
	}

	/**
	 * Opens a writable database into sqliteDatabase and queries it. The caller must close the
	 * cursor and then call closeSQLiteDatabase. A null or empty sortOrder falls back to _id
	 * ascending.
	 */
	private Cursor getCursor(String sortOrder, String[] projection,
			String selection, String[] selectionArgs) {
		sqliteDatabase = getDbHelper().getWritableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(SelfBackupAppsOpenHelper.TABLE_NAME);
		String orderBy = TextUtils.isEmpty(sortOrder) ? SelfBackupAppsOpenHelper.DEFAULT_SORT_ORDER
				: sortOrder;
		Cursor cursor = qb.query(sqliteDatabase, projection, selection,
				selectionArgs, null, null, orderBy);
		return cursor;
	}

}
