/*
 * Defines the table the path DAO reads and writes, and creates it the first time the database is
 * opened. A unique index on path plus name stores each package-and-path pair only once. Any
 * version change, up or down, drops the table and rebuilds it empty.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDataPathDBHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "app_data_path.db";
	public static final int DATABASE_VERSION = 1;
	public static final String TABLE_NAME = "app_data_path";

	/**
	 * Package-private, so only classes in this package, such as the DAO, can construct it.
	 */
	AppDataPathDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The DAO uses these same names, which keeps its queries in step with the schema.
	 */
	public interface TableColumns {
		String ID = "_id";
		/** 关联过的手机路径，用‘,’隔开 */
		String COLUMN_PACKAGE_PATH = "pkginstallpath";
		/** 包名 */
		String COLUMN_PACKAGE_NAME = "pkgname";
		/** 应用程序名 */
		String COLUMN_PACKAGE_LABLE = "pkglable";
		String COLUMN_PACKAGE_VERSINCODE = "pkgversincode";
		String COLUMN_PACKAGE_OTHER = "other";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		StringBuilder bu = new StringBuilder();
		bu.append("CREATE TABLE ");
		bu.append(TABLE_NAME);
		bu.append(" (");
		bu.append(TableColumns.ID);
		bu.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		bu.append(TableColumns.COLUMN_PACKAGE_LABLE);
		bu.append(" TEXT,");
		bu.append(TableColumns.COLUMN_PACKAGE_PATH);
		bu.append(" TEXT,");
		bu.append(TableColumns.COLUMN_PACKAGE_NAME);
		bu.append(" TEXT,");
		bu.append(TableColumns.COLUMN_PACKAGE_VERSINCODE);
		bu.append(" TEXT,");
		bu.append(TableColumns.COLUMN_PACKAGE_OTHER);
		bu.append(" TEXT");
		bu.append(");");

		db.execSQL(bu.toString());

		bu.setLength(0);
		// This pair index makes a repeated insert of the same path for the same package fail
		// instead of adding a second row.
		bu.append("CREATE UNIQUE INDEX DIFFERENT ON ");
		bu.append(TABLE_NAME);
		bu.append(" (");
		bu.append(TableColumns.COLUMN_PACKAGE_PATH);
		bu.append(",");
		bu.append(TableColumns.COLUMN_PACKAGE_NAME);
		bu.append(" );");

		db.execSQL(bu.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Kills the table and existing data
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		// Recreates the database with a new version
		onCreate(db);
	}

	/**
	 * Overrides onDowngrade() to recreate the database if a downgrade occurs.
	 * 
	 * @param db
	 *            The database object
	 * @param oldVersion
	 *            The old database version
	 * @param newVersion
	 *            The new database version
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A downgrade follows the upgrade path, so stored rows are lost in both directions.
		onUpgrade(db, oldVersion, newVersion);
	}
}
