/*
 * Reads groups from an SQLite database file opened read-only at dbPath by replacing the parent's
 * group cursor with a query on view_groups. The parent's queries and traversals that call
 * getGroupCursor then run against this file.
 */
package com.lenovo.leos.cloud.lcp.sdcard.task.contact.dao.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseGroupDaoImpl extends GroupDaoImpl {
	private SQLiteDatabase database;
	private String dbPath;
	
	public DatabaseGroupDaoImpl(String user, String dbPath) {
		super(user);
		this.dbPath = dbPath;
		openDatabase();
	}
	
	public void openDatabase() {
		// Closing first lets openDatabase be called again without keeping the earlier handle open.
		closeDatabase();
		database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
	}

	public void closeDatabase() {
		if(database != null && database.isOpen()) {
			database.close();
		}
	}
	
	@Override
	protected Cursor getGroupCursor(String selection, String[] selectionArgs) {
		return database.query("view_groups", GROUP_FIELDS, selection, selectionArgs, null, null, null);
	}
	
}
