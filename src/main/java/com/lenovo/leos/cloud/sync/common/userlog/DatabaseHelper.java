package com.lenovo.leos.cloud.sync.common.userlog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the user operation log: one table, user_operation_log, with the columns of
 * {@link UserLog.TableColumns}.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "user_log.db";
    private static final int DATABASE_VERSION = 1;
    static final String TABLE_NAME = "user_operation_log";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + UserLog.TableColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + UserLog.TableColumns.COLUMN_ACCOUNT_NAME + " TEXT,"
                + UserLog.TableColumns.COLUMN_DATE + " TEXT,"
                + UserLog.TableColumns.COLUMN_STATUS_FLAG + " INTEGER,"
                + UserLog.TableColumns.COLUMN_STATUS + " TEXT,"
                + UserLog.TableColumns.COLUMN_FLUX + " TEXT,"
                + UserLog.TableColumns.COLUMN_OPERATE + " TEXT,"
                + UserLog.TableColumns.COLUMN_IS_CANCELED + " INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
