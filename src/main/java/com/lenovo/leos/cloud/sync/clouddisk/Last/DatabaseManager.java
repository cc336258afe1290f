/*
 * Keeps one shared writable SQLite handle for the process. The first getInstance call opens it
 * through the helper it is given, and every later call returns that same manager whatever
 * arguments it passes.
 */
package com.lenovo.leos.cloud.sync.clouddisk.Last;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {

    private static volatile DatabaseManager instance;
    private SQLiteDatabase db;

    private DatabaseManager(Context context, SQLiteOpenHelper helper) {
        db = helper.getWritableDatabase();
    }

    public static DatabaseManager getInstance(Context context, SQLiteOpenHelper helper) {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                // The second null check under the lock keeps concurrent first callers from opening
                // two handles.
                if (instance == null) {
                    instance = new DatabaseManager(context, helper);
                }
            }
        }
        return instance;
    }

    public SQLiteDatabase getWritableDatabase() {
        return db;
    }
}
