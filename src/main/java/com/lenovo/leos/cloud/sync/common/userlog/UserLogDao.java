/*
 * Reads and writes the user_operation_log SQLite table for the account returned by
 * LsfWrapper.getUserName, through one shared instance with a lazily created DatabaseHelper.
 * addUserLog, deleteAll and the trimming step each open a writable database and close it in
 * finally. Queries instead keep their database in sqliteDatabase, and getAll and getLogCount
 * release it through closeSQLiteDatabase after the cursor. getAll turns rows into maps keyed by
 * UserLog's field constants, and when more than 500 rows come back it removes the surplus from
 * both the returned list and the table.
 */
package com.lenovo.leos.cloud.sync.common.userlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class UserLogDao{
	/**
	 * Maximum number of rows kept per account; getAll trims anything beyond it.
	 */
	private static final int MAX_EXIST_SIZE = 500;
	/**
	 * Order matters, because getAll reads columns by index: date 0, flag 1, status 2, flux 3,
	 * operate 4, _id 5, isCancel 6.
	 */
	private static String[] all_projection = { UserLog.TableColumns.COLUMN_DATE,
			UserLog.TableColumns.COLUMN_STATUS_FLAG, UserLog.TableColumns.COLUMN_STATUS,
			UserLog.TableColumns.COLUMN_FLUX, UserLog.TableColumns.COLUMN_OPERATE,
			UserLog.TableColumns._ID,UserLog.TableColumns.COLUMN_IS_CANCELED };
	private Context context;
	private DatabaseHelper dbHelper;
	/**
	 * Database opened by the latest getCursor call; it stays open while that cursor is read and is
	 * released by closeSQLiteDatabase.
	 */
	private SQLiteDatabase sqliteDatabase;
	private static UserLogDao userLogDao;

	private UserLogDao(Context context) {
		this.context = context;
	}

	/**
	 * The context from the first call is kept for the instance's lifetime, and later context
	 * arguments are ignored.
	 */
	public static UserLogDao getInstance(Context context){
		if ( userLogDao == null ) {
			userLogDao = new UserLogDao(context);
		}

		return userLogDao;
	}

	private DatabaseHelper getDbHelper(){
		if (dbHelper == null)
			dbHelper = new DatabaseHelper(context);
		return dbHelper;
	}

	public void closeSQLiteDatabase() {
		DBUtil.close(sqliteDatabase);
		sqliteDatabase = null;
	}

	/**
	 * A null time is replaced by the current time only in the stored row. An empty account name is
	 * written back onto the passed object itself. The same object is returned with its id set.
	 */
	public UserLog addUserLog( UserLog userLog ) {
		ContentValues cv = new ContentValues();
		Date date = userLog.getTime();
		if (date == null) {
			date = new Date();
		}

		if (TextUtils.isEmpty(userLog.getAccountName())) {
			userLog.setAccountName(LsfWrapper.getUserName(context));
		}

		// 12-hour format with the locale's AM/PM marker, so 14:05:09 is stored as 02:05:09
		// followed by the PM marker.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.getDefault());

		cv.put(UserLog.TableColumns.COLUMN_ACCOUNT_NAME, userLog.getAccountName());
		cv.put(UserLog.TableColumns.COLUMN_DATE, sdf.format(date));
		cv.put(UserLog.TableColumns.COLUMN_STATUS_FLAG, userLog.getFlag());
		cv.put(UserLog.TableColumns.COLUMN_STATUS, userLog.getStatusDescription());
		cv.put(UserLog.TableColumns.COLUMN_FLUX, userLog.getFlux());
		cv.put(UserLog.TableColumns.COLUMN_OPERATE, userLog.getOperate());
		cv.put(UserLog.TableColumns.COLUMN_IS_CANCELED, userLog.isCanceled() ? 1 : 0);


		// Stays -1 if opening or inserting throws, and SQLiteDatabase.insert also returns -1 on
		// failure.
		long id = -1;
		SQLiteDatabase db = null;
		try {
			db = getDbHelper().getWritableDatabase();
			id = db.insert("user_operation_log", null, cv);
		} catch (Exception e) {
			LogUtil.e(e);
		} catch (Error e){
			LogUtil.e(e);
		} finally {
			DBUtil.close(db);
		}
		userLog.setId(id);

		return userLog;
	}

	/**
	 * An empty orderBy falls back to "_id DESC" in getCursor.
	 */
	public List<Map<String, ?>> getAll( String orderBy ) {

		List<Map<String, ?>> userLogs = new ArrayList<Map<String, ?>>();
		Cursor c = getQueryCursor(context, orderBy);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					// Only 1 maps to true, and every other stored value maps to false.
					Integer flag = c.getInt(1);
					boolean isSuccess = 1 == flag ? true : false;
					Map<String, Object> log = new HashMap<String, Object>();
					log.put(UserLog.TIME_FIELD, c.getString(0));
					log.put(UserLog.STATUS_FLAG_FIELD, isSuccess);
					log.put(UserLog.STATUS_FIELD, c.getString(2));
					log.put(UserLog.FLUX_FIELD, c.getString(3));
					log.put(UserLog.OPERATE_FIELD, c.getString(4));
					// The id is kept as text so deleteSomeData can join ids straight into its SQL
					// list.
					log.put(UserLog.ID, c.getString(5));
					log.put(UserLog.IS_CANCELED, 1 == c.getInt(6) ? true : false);
					userLogs.add(log);
				}
			} catch (Exception e1) {
				LogUtil.e(e1);
			} catch (Error e){
				LogUtil.e(e);
			} finally {
				DBUtil.close(c);
				// Releases the database that getCursor opened, not just the cursor.
				closeSQLiteDatabase();
			}
		}
		// Trimming runs after the query database is closed and opens its own; for example, 503
		// rows lead to 3 being removed.
		if ( userLogs!=null && userLogs.size() > MAX_EXIST_SIZE )
			deleteSomeData(userLogs);

		return userLogs;

	}

	/**
	 * The caller owns the returned cursor and must close it and call closeSQLiteDatabase. Note
	 * that its column order differs from all_projection: _id is first and the status flag is
	 * sixth.
	 */
	public Cursor getQueryCursorWithId(Context context, String orderBy) {
		String userName = LsfWrapper.getUserName(context);
		String selection = UserLog.TableColumns.COLUMN_ACCOUNT_NAME + " = ? ";
		String[] selectionArgs = { userName };
		Cursor c = getCursor(orderBy, new String[] { UserLog.TableColumns._ID,
				UserLog.TableColumns.COLUMN_DATE, UserLog.TableColumns.COLUMN_STATUS,
				UserLog.TableColumns.COLUMN_FLUX, UserLog.TableColumns.COLUMN_OPERATE,
				UserLog.TableColumns.COLUMN_STATUS_FLAG, UserLog.TableColumns.COLUMN_IS_CANCELED }, selection,
				selectionArgs);
		return c;
	}

	public int getLogCount(){
		String userName = LsfWrapper.getUserName(context);
		Cursor c = null;
		int count = 0;
		try {
			c = getCursor(null, new String[] { "count(*)" }, UserLog.TableColumns.COLUMN_ACCOUNT_NAME + " = ? ",
                    new String[] { userName });
			// A null or empty cursor gives 0, and so does any failure caught below.
			count = (c != null && c.moveToNext()) ? c.getInt(0) : 0;
		} catch (Exception e) {
			LogUtil.e(e);
		} catch (Error e){
			LogUtil.e(e);
		} finally {
			DBUtil.close(c);
			closeSQLiteDatabase();
		}
		return count;
	}

	/**
	 * Deletes only the current account's rows and returns how many went, or 0 on failure.
	 */
	public int deleteAll() {
		SQLiteDatabase db = null;
		int delCount = 0;
		try {
			db = getDbHelper().getWritableDatabase();
			delCount = db.delete("user_operation_log",//
			        UserLog.TableColumns.COLUMN_ACCOUNT_NAME + " = ? ",
			        new String[] { LsfWrapper.getUserName(context) });
		} catch (Exception e) {
			LogUtil.e(e);
		} catch (Error e){
			LogUtil.e(e);
		} finally {
			DBUtil.close(db);
		}

		return delCount;
	}

	private void deleteSomeData(List<Map<String, ?>> userLogs) {
		if( userLogs == null || userLogs.isEmpty() )
			return;

		StringBuilder ids = new StringBuilder();

		int totalSize = userLogs.size();

		// the list is ordered newest first, so the oldest entries beyond the limit are removed from the end
		for (int i = 0; i < totalSize - MAX_EXIST_SIZE; i++) {

			// Removing the last element each time keeps totalSize-i-1 at the list's end; with 503
			// entries it removes indexes 502, 501 and 500.
			Object id = userLogs.remove(totalSize-i-1).get(UserLog.ID);
			// This builds a comma list such as "7,6,5" with no leading comma.
			if(i == 0 )
				ids.append(id);
			else {
				ids.append(",");
				ids.append(id);
			}
		}

		SQLiteDatabase db = null;
		try {
			db = getDbHelper().getWritableDatabase();
			// The account filter limits the delete to this user's rows; the list is already
			// trimmed even if this delete fails.
			db.delete(
					"user_operation_log",//
					UserLog.TableColumns.COLUMN_ACCOUNT_NAME
							+ " = ? and " + UserLog.TableColumns._ID
							+ " in " + "(" + ids + ")",
					new String[] { LsfWrapper.getUserName(context) });
		} catch (Exception e){
			LogUtil.e(e);
		} catch (Error e){
			LogUtil.e(e);
		} finally {
			DBUtil.close(db);
		}
	}

	/**
	 * Selects all_projection for the current account only.
	 */
	private Cursor getQueryCursor(Context context, String orderBy) {
		String userName = LsfWrapper.getUserName(context);
		String selection = UserLog.TableColumns.COLUMN_ACCOUNT_NAME + " = ? ";
		String[] selectionArgs = { userName };
		Cursor c = getCursor(orderBy, all_projection, selection, selectionArgs);
		return c;
	}

	private Cursor getCursor(String orderBy, String[] columns, String selection, String[] selectionArgs) {
		// Kept in the field so that closeSQLiteDatabase can release it after the cursor has been
		// read.
		sqliteDatabase = getDbHelper().getWritableDatabase();
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("user_operation_log");
		// The default is newest first by row id.
		if (TextUtils.isEmpty(orderBy)) {
			orderBy = "_id DESC";
		}
		Cursor c = qb.query(sqliteDatabase, //
		        columns,//
		        selection, //
		        selectionArgs,//
		        null, null, orderBy);
		return c;
	}

}
