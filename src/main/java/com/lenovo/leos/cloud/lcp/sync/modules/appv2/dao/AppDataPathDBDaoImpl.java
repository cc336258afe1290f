/*
 * Stores the device paths linked to each package name in a local SQLite table, and reads them back
 * as comma-joined strings or as AppDataPathDbInfo objects. Writes and deletes open a database from
 * the helper and close it in the same method. Queries go through getCursor, which keeps the opened
 * database in a field; the caller reads the cursor, then closes the cursor and the database in its
 * finally block. Rows come back sorted by package name, which lets the multi-package readers group
 * adjacent rows into one entry per package. Failures are logged, not thrown.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.dao;

import static com.lenovo.leos.cloud.lcp.sync.modules.appv2.dao.AppDataPathDBHelper.TABLE_NAME;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.dao.AppDataPathDBHelper.TableColumns;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppDataPathDbInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppDataPathDBDaoImpl implements AppDataPathDBDao {
	private AppDataPathDBHelper dbHelper;
	/**
	 * Set by getCursor and held only while a query's cursor is read; closeSQLiteDatabase closes it
	 * and resets it to null.
	 */
	private SQLiteDatabase sqliteDatabase;

	public AppDataPathDBDaoImpl(Context context) {
		super();
		dbHelper = new AppDataPathDBHelper(context);
	}
	/**
	 * This order fixes the cursor indexes the readers use: 0 is the package name, 1 the data path
	 * and 2 the remove path from the other column.
	 */
	private static String[] all_projection = new String[] {
	TableColumns.COLUMN_PACKAGE_NAME, TableColumns.COLUMN_PACKAGE_PATH, TableColumns.COLUMN_PACKAGE_OTHER};
	
	private void closeSQLiteDatabase(){
		DBUtil.close(sqliteDatabase);
		sqliteDatabase = null;
	}

	@Override
	public void insert(AppDataPathDbInfo info) {
		// A row without a package name or data path is dropped here without any log entry.
		if (info == null || TextUtils.isEmpty(info.getPackageName())
				|| TextUtils.isEmpty(info.getDataPath())) {
			return;
		}
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(TableColumns.COLUMN_PACKAGE_LABLE,
					info.getPackageLable());
			values.put(TableColumns.COLUMN_PACKAGE_PATH, info.getDataPath());
			values.put(TableColumns.COLUMN_PACKAGE_NAME, info.getPackageName());
			values.put(TableColumns.COLUMN_PACKAGE_OTHER, info.getRemovePath());
			// Because of the unique index on path plus name, inserting the same pair again fails;
			// SQLiteDatabase.insert reports this by returning -1, so it never reaches the catch.
			db.insert(TABLE_NAME, null, values);
		} catch (SQLiteException e) {
			LogUtil.e(e);
		} finally {
			DBUtil.close(db);
		}
	}
	
	@Override
	public void insert(List<AppDataPathDbInfo> infos) {
		// A null or empty list returns before any database is opened.
		if(infos == null || infos.size() == 0){
			return;
		}
		
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			// The whole batch runs in one transaction; endTransaction in the finally block commits
			// only if setTransactionSuccessful was reached, and otherwise rolls back every row of
			// this call.
			db.beginTransaction();
			for(AppDataPathDbInfo info : infos){
				if (info == null || TextUtils.isEmpty(info.getPackageName())
						|| TextUtils.isEmpty(info.getDataPath())) {
					// An invalid entry ends the loop rather than being skipped: for [a, invalid,
					// c] only a is written, and the transaction still commits.
					break;
				}
				ContentValues values = new ContentValues();
				values.put(TableColumns.COLUMN_PACKAGE_LABLE,
						info.getPackageLable());
				values.put(TableColumns.COLUMN_PACKAGE_PATH, info.getDataPath());
				values.put(TableColumns.COLUMN_PACKAGE_NAME, info.getPackageName());
				values.put(TableColumns.COLUMN_PACKAGE_OTHER, info.getRemovePath());
				db.insert(TABLE_NAME, null, values);
			}
			db.setTransactionSuccessful();
		} catch (IllegalStateException e) {
			LogUtil.e(e);
		} catch (SQLiteException e) {
			LogUtil.e(e);
		} finally {
			if (db != null) {
				// Checked because getWritableDatabase may throw before any transaction begins,
				// which leaves db null.
				db.endTransaction();
			}
			DBUtil.close(db);
		}
	}

	@Override
	public void deleteByList(List<AppInfo> appList) {
		if (appList == null || appList.size() == 0) {
			return;
		}
		// The names are written into an IN list by getSelectionArgs, so no bind arguments are
		// passed.
		String whereSingleSelection = getSelectionArgs(appList);
		doDelete(whereSingleSelection, null);
	}

	@Override
	public void deleteByPackageName(String[] packageNames) {
		if (packageNames == null || packageNames.length == 0) {
			return;
		}
		String whereSingleSelection = getSelectionArgs(packageNames);
		doDelete(whereSingleSelection, null);

	}

	@Override
	public void deleteByPackageName(String packageName) {
		if (packageName == null) {
			return;
		}

		// The single-name delete binds the name as an argument instead of writing it into the
		// clause.
		doDelete(TableColumns.COLUMN_PACKAGE_NAME + " = ?",
				new String[] { packageName });
	}

	@Override
	public void deleteAll() {
		// With a null where clause, SQLiteDatabase.delete removes every row of the table.
		doDelete(null, null);
	}

	/**
	 * Every delete goes through here; catching both Exception and Error keeps a failed delete from
	 * reaching the caller.
	 */
	private void doDelete(String whereClause, String[] whereArgs) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.delete(TABLE_NAME, whereClause, whereArgs);
		} catch (Exception e) {
			LogUtil.e(e);
		} catch (Error e) {
			LogUtil.e(e);
		} finally {
			DBUtil.close(db);
		}
	}

	@Override
	public Map<String, String> getPackageDataPath(String[] packageName) {
		if (packageName == null || packageName.length == 0) {
			return null;
		}
		Cursor cursor = getQueryCursor(packageName);
		Map<String, String> map = new HashMap<String, String>();
		StringBuilder cacheBuilder = new StringBuilder();

		// Holds the previous row's package name; when the name changes, the paths collected so far
		// are stored under the previous name.
		String preName = "";
		try {
			while (cursor != null && cursor.moveToNext()) {
				String pName = cursor.getString(0);
				// This works only because the query sorts by package name, so one package's rows
				// are adjacent. Example: rows (b,/x), (b,/y), (a,/z) give {b="/x,/y", a="/z"}.
				if(!preName.equals(pName)){
					if(cacheBuilder.length() != 0){
						// The substring drops the comma appended after the last path.
						map.put(preName,
								cacheBuilder.substring(0, cacheBuilder.length() - 1));
					}
					cacheBuilder = new StringBuilder();
				}
				cacheBuilder.append(cursor.getString(1));
				cacheBuilder.append(",");
				preName = pName;
			}
			// Stores the last package, which no later change of name would store.
			if(cacheBuilder.length() != 0){
				map.put(preName,
						cacheBuilder.substring(0, cacheBuilder.length() - 1));
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} catch (Error e) {
			LogUtil.e(e);
		} finally {
			DBUtil.close(cursor);
			closeSQLiteDatabase();
		}
		// The result is null only for null or empty input. An empty map means no row matched;
		// after an exception, the map holds whatever was stored before it.
		return map;
	}

	@Override
	public String getPackageDataPath(String packageName) {
		if(TextUtils.isEmpty(packageName)){
			return null;
		}
		Cursor cursor = getQueryCursor(packageName);
		StringBuilder cacheBuilder = new StringBuilder();
		try {
			while (cursor != null && cursor.moveToNext()) {
				cacheBuilder.append(cursor.getString(1));
				cacheBuilder.append(",");
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} catch (Error e) {
			LogUtil.e(e);
		} finally {
			DBUtil.close(cursor);
			closeSQLiteDatabase();
		}
		// When no row matches, the result is null rather than an empty string.
		if(cacheBuilder.length() == 0){
			return null;
		}
		// Drops the final comma, so stored paths /x and /y return "/x,/y".
		return cacheBuilder.substring(0, cacheBuilder.length() - 1);
	}
	
	@Override
	public Map<String, String> getPackageDataPath(List<AppInfo> appInfos) {
		if(appInfos == null || appInfos.size() == 0){
			return null;
		}
		// Blank package names are left out; if none remain, the array overload gets an empty array
		// and returns null.
		List<String> packageNames = new ArrayList<String>();
		for(AppInfo info: appInfos){
			if (!TextUtils.isEmpty(info.getPackageName())) {
				packageNames.add(info.getPackageName());
			}
		}
		return getPackageDataPath(packageNames.toArray(new String[0]));
	}
	
	@Override
	public String getPackageDataPath(AppInfo appInfo) {
		if(appInfo == null){
			return null;
		}
		return getPackageDataPath(appInfo.getPackageName());
	}
	
	@Override
	public Map<String, AppDataPathDbInfo> getAppDataPathDbInfo(
			String[] packageName) {
		if (packageName == null || packageName.length == 0) {
			return null;
		}
		Cursor cursor = getQueryCursor(packageName);
		Map<String, AppDataPathDbInfo> map = new HashMap<String, AppDataPathDbInfo>();
		AppDataPathDbInfo dpInfo = null;
		String preName = "";
		try {
			while (cursor != null && cursor.moveToNext()) {
				String pName = cursor.getString(0);
				// Groups rows as the path-string reader does: a new AppDataPathDbInfo starts when
				// the name changes, and the finished one is stored under the previous name.
				if(!preName.equals(pName)){
					if(dpInfo != null){
						map.put(preName, dpInfo);
					}
					dpInfo = new AppDataPathDbInfo(pName);
				}
				if(dpInfo != null){
					dpInfo.appendDataPath(cursor.getString(1));
					dpInfo.appendRemovePath(cursor.getString(2));
				}
				preName = pName;

			}
			// Stores the last package's object, which no later change of name would store.
			if(dpInfo != null){
				map.put(preName, dpInfo);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} catch (Error e) {
			LogUtil.e(e);
		} finally {
			DBUtil.close(cursor);
			closeSQLiteDatabase();
		}
		return map;
	}

	@Override
	public AppDataPathDbInfo getAppDataPathDbInfo(String packageName) {
		if(TextUtils.isEmpty(packageName)){
			return null;
		}
		Cursor cursor = getQueryCursor(packageName);
		AppDataPathDbInfo dpInfo = null;
		try {
			// All rows of the package are merged into one dpInfo.
			while (cursor != null && cursor.moveToNext()) {
				if (dpInfo == null) {
					dpInfo = new AppDataPathDbInfo(cursor.getString(0));
				}
				dpInfo.appendDataPath(cursor.getString(1));
				dpInfo.appendRemovePath(cursor.getString(2));
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} catch (Error e) {
			LogUtil.e(e);
		} finally {
			DBUtil.close(cursor);
			closeSQLiteDatabase();
		}
		// Null when no row matches the name.
		return dpInfo;
	}
	
	@Override
	public Map<String, AppDataPathDbInfo> getAppDataPathDbInfo(
			List<AppInfo> appInfos) {
		if(appInfos == null || appInfos.size() == 0){
			return null;
		}
		List<String> packageNames = new ArrayList<String>();
		for(AppInfo info: appInfos){
			if (!TextUtils.isEmpty(info.getPackageName())) {
				packageNames.add(info.getPackageName());
			}
		}
		return getAppDataPathDbInfo(packageNames.toArray(new String[0]));
	}

	@Override
	public AppDataPathDbInfo getAppDataPathDbInfo(AppInfo appInfo) {
		if(appInfo == null){
			return null;
		}
		return getAppDataPathDbInfo(appInfo.getPackageName());
	}

	private Cursor getQueryCursor(String packageName) {
		return getCursor(all_projection,
				TableColumns.COLUMN_PACKAGE_NAME + " = ? ",
				new String[] { packageName });
	}

	/**
	 * Several names are written into the clause through getSelectionArgs, so the selection
	 * arguments stay null.
	 */
	private Cursor getQueryCursor(String[] packageName) {

		String whereTitle = getSelectionArgs(packageName);
		return getCursor(all_projection, whereTitle, null);
	}

	private Cursor getCursor(String[] projection, String selection,
			String[] selectionArgs) {
		// Kept in a field rather than a local because the returned cursor still needs the database
		// open; the caller closes it through closeSQLiteDatabase.
		sqliteDatabase = dbHelper.getWritableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME);
		// The readers that group rows depend on this sort by package name, descending.
		Cursor cursor = qb.query(sqliteDatabase, projection, selection,
				selectionArgs, null, null,
				TableColumns.COLUMN_PACKAGE_NAME + " DESC");

		return cursor;
	}

	/**
	 * Builds a clause such as pkgname in ('a','it''s') from the names a and it's, passing each
	 * through escapeValue. Index 0 is read without a check, so the array must not be empty.
	 */
	private String getSelectionArgs(String[] singleSelection) {
		StringBuilder sBuilder = new StringBuilder();
		String name = TableColumns.COLUMN_PACKAGE_NAME;
		sBuilder.append(name);
		sBuilder.append(" in (\'");
		sBuilder.append(escapeValue(singleSelection[0]));
		sBuilder.append("\'");
		for (int i = 1; i < singleSelection.length; i++) {
			sBuilder.append(",\'");
			sBuilder.append(escapeValue(singleSelection[i]));
			sBuilder.append("\'");
		}
		sBuilder.append(")");
		return sBuilder.toString();
	}
	
	/**
	 * Builds the same clause from the package names of AppInfo entries. It also needs a non-empty
	 * list, which deleteByList checks first.
	 */
	private String getSelectionArgs(List<AppInfo> singleSelection) {
		StringBuilder sBuilder = new StringBuilder();
		String name = TableColumns.COLUMN_PACKAGE_NAME;
		sBuilder.append(name);
		sBuilder.append(" in (\'");
		sBuilder.append(escapeValue(singleSelection.get(0).getPackageName()));
		sBuilder.append("\'");
		for (int i = 1; i < singleSelection.size(); i++) {
			sBuilder.append(",\'");
			sBuilder.append(escapeValue(singleSelection.get(i).getPackageName()));
			sBuilder.append("\'");
		}
		sBuilder.append(")");
		return sBuilder.toString();
	}

	/** Doubles single quotes so the value stays inside its SQL string literal. */
	private static String escapeValue(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\'", "\'\'");
	}

}
