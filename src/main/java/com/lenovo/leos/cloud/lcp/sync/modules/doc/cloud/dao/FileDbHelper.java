/*
 * Creates and versions the SQLite database that holds one table of file paths and type strings.
 * Android calls onCreate the first time the database is opened, and calls onUpgrade when
 * DATABASE_VERSION is higher than the version stored on the device.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

/**
 * 文件信息数据库辅助类(文件路径和类型)
 */
public class FileDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "FileDbHelper";

    /**
     * 数据库名称
     */
    public static final String DATABASE_NAME = "file_info.db";

    /**
     * 表名称
     */
    public static final String TABLE_NAME = "file_info";

    /**
     * 数据库版本,要更改的话请在此出更改
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * 默认查询顺序
     */
    public static final String DEFAULT_SORT_ORDER = "_id DESC";

    /**
     * 构造函数
     * 
     * @param context
     */
    public FileDbHelper(Context context) {
        // The null cursor factory makes queries return the default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Path has no UNIQUE constraint, so duplicate paths are kept out only by callers checking
        // before they insert.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + "_id"
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + "path" + " TEXT,"
            + "type" + " TEXT" + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
            + ", which will destroy all old data");
        // Upgrading drops and recreates the table, so raising the version erases every stored
        // path.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
