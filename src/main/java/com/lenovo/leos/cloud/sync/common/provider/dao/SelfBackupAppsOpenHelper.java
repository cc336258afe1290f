/*
 * Opens the SQLite file holding rows with an auto-increment _id, a pkgName text and a status
 * integer that defaults to 0. SQLiteOpenHelper calls onCreate when the file is new, and onUpgrade
 * or onDowngrade when the stored version differs from DATABASE_VERSION.
 */
package com.lenovo.leos.cloud.sync.common.provider.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

public class SelfBackupAppsOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "self_backup_apps_info.db";

	public static final String TABLE_NAME = "dialect_toggle";
	
	public static final String DEFAULT_SORT_ORDER = SelfBackupAppsDbInfo.TableColumns.ID + " ASC";
	
	/**
	 * 数据库版本号
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Passes the application context, so the helper does not keep a shorter-lived context that was
	 * handed in.
	 */
	public SelfBackupAppsOpenHelper(Context context) {
		this(context.getApplicationContext(), DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	public SelfBackupAppsOpenHelper(Context context, final String name,
			final SQLiteDatabase.CursorFactory factory, final int version) {
		super(context, name, factory, version);
	}

	/**
	 * IF NOT EXISTS makes a repeated call harmless. A failure is logged by its message only, and
	 * the table stays absent.
	 */
	public void onCreate(SQLiteDatabase db) {
		try {
			String sql = "CREATE TABLE IF NOT EXISTS "
					+ TABLE_NAME
					+ " ("
					+ SelfBackupAppsDbInfo.TableColumns.ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ SelfBackupAppsDbInfo.TableColumns.PACKAGE_NAME
					+ " TEXT,"
					+ SelfBackupAppsDbInfo.TableColumns.IS_AUTO_BACKUP
					+ " INTEGER DEFAULT 0"
					+ ");";
			db.execSQL(sql);
		} catch (Exception e) {
			LogUtil.i("exception", e.getMessage());
		}
	}
	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.w("SelfBackup", "Upgrading database from version " + oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// Drops the table and all its rows, then recreates it empty.
		if (newVersion > oldVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// In a downgrade newVersion is below oldVersion, so the guard in onUpgrade skips the drop
		// and only the warning is logged.
		onUpgrade(db, oldVersion, newVersion);
	}
}
