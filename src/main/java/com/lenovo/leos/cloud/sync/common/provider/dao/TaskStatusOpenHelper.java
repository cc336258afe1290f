/*
 * SQLite helper that creates version 1 of the task_status database, with one table holding module,
 * module id, type and status columns. It rebuilds that table when the version rises.
 * TaskStatusManager uses its sort-order constant in queries.
 */
package com.lenovo.leos.cloud.sync.common.provider.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TaskStatusOpenHelper extends SQLiteOpenHelper {
    
    public static final String TABLE_NAME = "task_status";
    /** The database file name */
    private static final String DATABASE_NAME = "task_status.db";
    public static final String DEFAULT_SORT_ORDER = "_id ASC";

    public TaskStatusOpenHelper(Context context){
        // Uses the application context so the helper does not keep a shorter-lived context alive.
        this(context.getApplicationContext(),DATABASE_NAME,null,1);
    }
    
    public TaskStatusOpenHelper(Context context, String name,SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME +" ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "taskModule TEXT,"
                    + "taskModuleId INTEGER DEFAULT -1,"
                    + "taskType INTEGER DEFAULT 0,"
                    + "taskStatus INTEGER DEFAULT 0"
                    +");");
        } catch (Exception e) {
            // A failed create is only logged, leaving the database without the table.
            Log.i("exception", e.getMessage());
        }
    }

    @Override
    public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
        // An equal or lower version changes nothing. A higher one drops the table with all its
        // rows and recreates it empty.
        if (newVersion <= oldVersion) {
            return;
        }
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        onCreate(db);
        return;
    }
}
