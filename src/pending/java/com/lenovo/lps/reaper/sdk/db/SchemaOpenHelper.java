/*
 * Opens the database at DaoMaster's schema version and builds the schema. A new database gets all
 * three tables, and any version change drops the analysis, event and session tables and recreates
 * them empty, discarding stored rows.
 */
package com.lenovo.lps.reaper.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;

public class SchemaOpenHelper  extends DatabaseOpenHelper {
	public SchemaOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory) {
		super(context, name, factory, DaoMaster.SCHEMA_VERSION);
	}

	@Override
	public void onCreate(Database db) {
        createTables(db);
    }
	
	@Override
	public void onUpgrade(Database db, int oldVersion, int newVersion) {
	      Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
	        AnalysisDao.dropTable(db, true);
	        EventDao.dropTable(db, true);
	        SessionDao.dropTable(db, true);
		    // Tables are created without IF NOT EXISTS, so the drops above must come first or
		    // creation would fail on the existing tables.
		    createTables(db);
	}
	
	private void createTables(Database db) {
		Log.i("greenDAO", "Creating tables for schema version " + DaoMaster.SCHEMA_VERSION); 
		AnalysisDao.createTable(db, false);
		EventDao.createTable(db, false);
		SessionDao.createTable(db, false);
	}
}
