/*
 * Reads messages from an SQLite database file rather than the system provider, reusing
 * SmsSdcardDaoImpl's logic and overriding only the two getSmsCursor methods. The constructor opens
 * the file read-only at once. Both queries are limited to rows with a thread and an address whose
 * type is 1 or the bound "2", and any caller selection is ANDed on.
 */
package com.lenovo.leos.cloud.lcp.sdcard.task.sms;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lenovo.leos.cloud.lcp.sdcard.task.sms.dao.SmsSdcardDaoImpl;

public class DatabaseSmsDaoImpl extends SmsSdcardDaoImpl {

	private String dbPath;

	public DatabaseSmsDaoImpl(String path) {
		dbPath = path;
		openDatabase();
	}

	private SQLiteDatabase database;

	/**
	 * Closes any handle already open before opening the file again, so repeated calls do not leave
	 * earlier handles open.
	 */
	public void openDatabase() {
		closeDatabase();
		database = SQLiteDatabase.openDatabase(dbPath, null,
				SQLiteDatabase.OPEN_READONLY);
	}

	public void closeDatabase() {
		if (database != null && database.isOpen()) {
			database.close();
		}
	}

	@Override
	public Cursor getSmsCursor(String selection, String[] selectionArgs,
			String sortOrder) {
		StringBuilder emptyWhere = new StringBuilder(
				" thread_id is not null and address is not null and (sms.type=1 or sms.type=?)");
		String[] choices = null;
		if (selectionArgs == null) {
			choices = new String[] { "2" };
		} else {
			choices = new String[selectionArgs.length + 1];
		}
		if (selection != null) {
			emptyWhere.append(" and ").append(selection);
		}
		if (selectionArgs != null) {
			// The "2" for the built-in placeholder must come first, because that placeholder
			// precedes the caller's. For example, selection "date>?" with args {"100"} binds
			// {"2","100"}.
			choices[0] = "2";
			System.arraycopy(selectionArgs, 0, choices, 1, selectionArgs.length);
		}
		return database.query("sms", SMS_FIELDS,
				emptyWhere.toString(), choices, null, null, sortOrder);
	}

	@Override
	public Cursor getSmsCursor(String[] columns, String selection,
			String[] selectionArgs, String sortOrder) {
		StringBuilder emptyWhere = new StringBuilder(
				" thread_id is not null and address is not null  and (sms.type=1 or sms.type=?)");
		String[] choices = null;
		if (selectionArgs == null) {
			choices = new String[] { "2" };
		} else {
			choices = new String[selectionArgs.length + 1];
		}
		if (selection != null) {
			emptyWhere.append(" and ").append(selection);
		}
		if (selectionArgs != null) {
			choices[0] = "2";
			System.arraycopy(selectionArgs, 0, choices, 1, selectionArgs.length);
		}
		return database.query("sms", columns,
				emptyWhere.toString(), choices, null, null, sortOrder);
	}
}
