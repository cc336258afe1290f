/*
 * Opens fm.db, builds both the latest and folder tables, then fills them from a bundled SQL asset.
 * Creation and upgrade run the same drop, create and seed steps inside one transaction. Any
 * existing rows are discarded, and a failing statement rolls the whole rebuild back.
 */
package com.lenovo.leos.cloud.sync.clouddisk.Last;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lenovo.base.lib.LogHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LatestDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "LatestDbHelper";
    static final String DB_NAME = "fm.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for databases stored with a lower
     * version.
     */
    private static final int DB_VERSION = 2;
    private Context mContext;
    static final String FOLDER_SQL_NAME = "folder.sql";


    public LatestDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL(LatestEntry.DROP_TABLE_SQL);
            db.execSQL(LatestEntry.CREATE_TABLE_SQL);
            db.execSQL(FolderEntry.DROP_TABLE_SQL);
            db.execSQL(FolderEntry.CREATE_TABLE_SQL);
            // Seeding runs inside the transaction after both tables exist, so the script's
            // statements can target them.
            executeAssetsSQL(mContext, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogHelper.v(TAG, "onUpgrade :: oldVersion = " + oldVersion + ", newVersion = " + newVersion);
        // onUpgrade runs only when the stored version is below DB_VERSION (2), so this branch is
        // taken on every upgrade.
        if (oldVersion <= 2) {
            db.beginTransaction();
            try {
                db.execSQL(LatestEntry.DROP_TABLE_SQL);
                db.execSQL(LatestEntry.CREATE_TABLE_SQL);
                db.execSQL(FolderEntry.DROP_TABLE_SQL);
                db.execSQL(FolderEntry.CREATE_TABLE_SQL);
                executeAssetsSQL(mContext, db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    // Runs each line of the bundled asset script as one SQL statement.
    private void executeAssetsSQL(Context context, SQLiteDatabase db) {
        // Each line must hold one complete statement; a statement split over two lines would reach
        // execSQL in pieces. An SQLException there propagates and rolls back the caller's
        // transaction.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(FOLDER_SQL_NAME)));
            String line;
            while ((line = reader.readLine()) != null) {
                db.execSQL(line);
            }
        } catch (IOException e) {
            LogHelper.e(TAG, e.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogHelper.e(TAG, e.toString());
                }
            }
        }
    }
}
