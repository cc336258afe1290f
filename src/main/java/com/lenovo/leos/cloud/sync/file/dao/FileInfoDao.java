/*
 * Keeps a SQLite table of file paths, each with a type, through one shared instance per process.
 * addFileInfo first looks a path up, so a path already stored is not inserted again. getAll
 * returns only the paths whose files still exist and deletes the rows of the rest. Every read goes
 * through getCursor, which queries the file_info table through the helper's writable database. The
 * public methods are synchronized on the single instance, so a lookup and the insert that follows
 * it cannot interleave with another call.
 */
package com.lenovo.leos.cloud.sync.file.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.dao.FileDbHelper;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class FileInfoDao {

	private static FileInfoDao fileInfoDao = null;

	private Context context;

	private FileDbHelper dbHelper;

	/**
	 * Column order matters: the readers fetch _id, path and type by index 0, 1 and 2.
	 */
	private static String[] all_projection = { "_id",
	        "path", "type" };

	/**
	 * The Context from the first call is kept for the life of the process; later calls ignore
	 * their argument.
	 */
	public static FileInfoDao getInstance(Context context) {
		if (fileInfoDao == null) {
			synchronized (FileInfoDao.class) {
				if (fileInfoDao == null) {
					fileInfoDao = new FileInfoDao(context);
				}
			}
		}
		return fileInfoDao;
	}

	private FileInfoDao(Context context) {
		this.context = context;
	}

	/**
	 * The helper is created on first use, so building the DAO opens no database.
	 */
	private FileDbHelper getDbHelper() {
		if (dbHelper == null) {
			dbHelper = new FileDbHelper(context);
		}
		return dbHelper;
	}

	/**
	 * Returns the first matching row only, or null when no row matches or reading a row throws; an
	 * exception from the query itself in getCursor is not caught here.
	 */
	private FileDbInfo queryByPath(String path) {
		String selection = "path = ?";
		String[] selectionArgs = { path };
		Cursor cursor = getCursor(null, all_projection, selection,
				selectionArgs);
		try {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				String picPath = cursor.getString(1);
				String type = cursor.getString(2);
				FileDbInfo fileDbInfo = new FileDbInfo();
				fileDbInfo.setId(id);
				fileDbInfo.setPath(picPath);
				fileDbInfo.setType(type);
				return fileDbInfo;
			}
			return null;
		} catch (Exception ex) {
			ReaperUtil.traceThrowableLog(ex);
			return null;
		} catch (Error er) {
			ReaperUtil.traceThrowableLog(er);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * A row is inserted only when the path is not stored yet; for a known path the argument comes
	 * back unchanged, with whatever id it already carried. On insert the id becomes the new row
	 * id, which SQLiteDatabase.insert gives as -1 on failure.
	 */
	public synchronized FileDbInfo addFileInfo(FileDbInfo fileDbInfo) {
		FileDbInfo queryFileDbInfo = queryByPath(fileDbInfo.getPath());
		if (queryFileDbInfo == null) {
			ContentValues values = new ContentValues();
			values.put("path", fileDbInfo.getPath());
			values.put("type", fileDbInfo.getType());
			long rowId = getDbHelper().getWritableDatabase().insert(
					"file_info", null, values);
			fileDbInfo.setId(rowId);
		}
		return fileDbInfo;
	}

	/**
	 * sortOrder only sets the scan order, since the results go into a HashSet. Rows whose file is
	 * gone are collected and removed after the cursor is closed: with rows for /a (present) and /b
	 * (missing), the call returns {/a} and deletes the /b row.
	 */
	public synchronized Set<String> getAll(String sortOrder) {
		Set<String> resultDataList = new HashSet<String>();
		List<FileDbInfo> deleteDataList = new ArrayList<FileDbInfo>();
		Cursor cursor = getQueryCursor(sortOrder);
		try {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				String picPath = cursor.getString(1);
				String type = cursor.getString(2);
				FileDbInfo fileDbInfo = new FileDbInfo();
				fileDbInfo.setId(id);
				fileDbInfo.setPath(picPath);
				fileDbInfo.setType(type);
				File file=new File(picPath);
				if(file.exists()){
					resultDataList.add(picPath);
				}else{
					deleteDataList.add(fileDbInfo);
				}
			}
		} catch (Exception ex) {
			ReaperUtil.traceThrowableLog(ex);
		} catch (Error er) {
			ReaperUtil.traceThrowableLog(er);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		deleteSomeData(deleteDataList);
		return resultDataList;
	}

	/**
	 * Counts every row with count(*) and returns 0 when the query yields no row or reading fails.
	 */
	public synchronized int getLogCount() {
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = getCursor(null, new String[] { "count(*)" }, null, null);
			while (cursor != null && cursor.moveToNext()) {
				count = cursor.getInt(0);
				break;
			}
		} catch (Exception ex) {
			ReaperUtil.traceThrowableLog(ex);
		} catch (Error er) {
			ReaperUtil.traceThrowableLog(er);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Returns the number of rows removed, or 0 when the delete throws.
	 */
	public synchronized int deleteAll() {
		try {
			int delete = getDbHelper().getWritableDatabase().delete(
					"file_info", null, null);
			return delete;
		} catch (Exception ex) {
			ReaperUtil.traceThrowableLog(ex);
		} catch (Error er) {
			ReaperUtil.traceThrowableLog(er);
		}
		return 0;
	}

	/**
	 * Deletes with a single IN clause built from the ids; a null or empty list returns at once, so
	 * an empty IN () is never built.
	 */
	private void deleteSomeData(List<FileDbInfo> dataLis) {
		if (dataLis == null || dataLis.isEmpty()) {
			return;
		}
		String idSelection = buildSelection(dataLis);
		try {
			SQLiteDatabase writableDatabase = getDbHelper()
					.getWritableDatabase();
			String selection = "_id in (" + idSelection + ")";
			writableDatabase.delete("file_info", selection, null);

		} catch (Exception ex) {
			ReaperUtil.traceThrowableLog(ex);
		} catch (Error er) {
			ReaperUtil.traceThrowableLog(er);
		}
	}

	/**
	 * Empties the list as it goes, taking items from the end, so ids 5, 7, 9 give "9,7,5" and the
	 * caller's list is left empty.
	 */
	private String buildSelection(List<FileDbInfo> dataLis) {
		StringBuilder idSelection = new StringBuilder();
		for (int i = 0, len = dataLis.size(); i < len; i++) {
			FileDbInfo remove = dataLis.remove(len - i - 1);
			long id = remove.getId();
			if (i != 0) {
				idSelection.append(",");
			}
			idSelection.append(id);
		}
		return idSelection.toString();
	}

	private Cursor getQueryCursor(String sortOrder) {
		return getCursor(sortOrder, all_projection, null, null);
	}

	private Cursor getCursor(String sortOrder, String[] projection,
			String selection, String[] selectionArgs) {
		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("file_info");
		// If no sort order is specified use the default
		String orderBy;
		// A null or empty sortOrder falls back to newest rows first.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = "_id DESC";
		} else {
			orderBy = sortOrder;
		}
		Cursor cursor = qb.query(db, projection, selection, selectionArgs,
				null, null, orderBy);
		return cursor;
	}

}
