package com.syteza.net.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syteza.net.OkHttpFacade;
import com.syteza.net.model.HttpProgress;

/**
 * Transfer records of one table (uploads or downloads), keyed by tag.
 */
abstract class ProgressDao {
    private static SQLiteOpenHelper sHelper;

    private final String table;

    ProgressDao(String table) {
        this.table = table;
    }

    private static synchronized SQLiteDatabase db() {
        if (sHelper == null) {
            sHelper = new SQLiteOpenHelper(OkHttpFacade.getInstance().getContext(), "okhttp_transfer.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    for (String t : new String[] {"upload", "download"}) {
                        db.execSQL("CREATE TABLE " + t + " (" + HttpProgress.TAG + " TEXT PRIMARY KEY, "
                                + HttpProgress.URL + " TEXT, " + HttpProgress.FOLDER + " TEXT, "
                                + HttpProgress.FILE_PATH + " TEXT, " + HttpProgress.FILE_NAME + " TEXT, "
                                + HttpProgress.FRACTION + " REAL, " + HttpProgress.TOTAL_SIZE + " INTEGER, "
                                + HttpProgress.CURRENT_SIZE + " INTEGER, " + HttpProgress.STATUS + " INTEGER, "
                                + HttpProgress.PRIORITY + " INTEGER, " + HttpProgress.DATE + " INTEGER, "
                                + HttpProgress.EXTRA1 + " BLOB, " + HttpProgress.EXTRA2 + " BLOB, "
                                + HttpProgress.EXTRA3 + " BLOB)");
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    db.execSQL("DROP TABLE IF EXISTS upload");
                    db.execSQL("DROP TABLE IF EXISTS download");
                    onCreate(db);
                }
            };
        }
        return sHelper.getWritableDatabase();
    }

    /** The record of that tag, or null. */
    public HttpProgress get(String tag) {
        Cursor c = db().query(table, null, HttpProgress.TAG + "=?", new String[] {tag}, null, null, null);
        try {
            return c.moveToFirst() ? HttpProgress.parseCursorToBean(c) : null;
        } finally {
            c.close();
        }
    }

    /** Stores the record, replacing one of the same tag. */
    public boolean replace(HttpProgress progress) {
        return db().replace(table, null, HttpProgress.buildContentValues(progress)) != -1;
    }

    public boolean update(ContentValues values, String tag) {
        return db().update(table, values, HttpProgress.TAG + "=?", new String[] {tag}) > 0;
    }

    public void delete(String tag) {
        db().delete(table, HttpProgress.TAG + "=?", new String[] {tag});
    }
}
