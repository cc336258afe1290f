/*
 * Creates and versions the SQLite store for task status rows: a single table with an auto-numbered
 * id, a module name, a module id, a task type and a status, defaulting to -1, 0 and 0 for the
 * numeric fields. The one-argument constructor opens version 1 of task_status.db through the
 * application context.
 */
package com.lenovo.leos.cloud.lcp.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

public class TaskStatusOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "task_status.db";

    public static final String TABLE_NAME = "task_status";
    public static final String DEFAULT_SORT_ORDER = "_id ASC";

    public TaskStatusOpenHelper(Context context) {
        this(context.getApplicationContext(), DATABASE_NAME, null, 1);
    }

    public TaskStatusOpenHelper(Context context, String name,
                                 SQLiteDatabase.CursorFactory factory,
                                 int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failure to create the table is only logged, so the helper still opens a database that
        // may lack it.
        try{
            StringBuilder sql=new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ")
            .append(TABLE_NAME)
            .append(" (")
            .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
            .append("taskModule").append(" TEXT,")
            .append("taskModuleId").append(" INTEGER DEFAULT -1,")
            .append("taskType").append(" INTEGER DEFAULT 0,")
            .append("taskStatus").append(" INTEGER DEFAULT 0")
            .append(");");

            db.execSQL(sql.toString());
        }catch(Exception e)
        {
            LogUtil.i("exception", e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.w("TaskStatusOpenHelper", "Upgrading database from version " +
                                                              oldVersion + " to " + newVersion +
                                                              ", which will destroy all old data");

        // An upgrade drops the table and recreates it empty, so all stored rows are lost.
        if (newVersion > oldVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Here newVersion is below oldVersion, so the check in onUpgrade fails and only its log
        // line is written; the table and its rows stay as they are.
        onUpgrade(db, oldVersion, newVersion);
    }
}
