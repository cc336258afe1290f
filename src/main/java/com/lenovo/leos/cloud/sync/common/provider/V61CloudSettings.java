/*
 * SQLiteOpenHelper for the version-1 CloudSettings database, which holds one contact_sync_info
 * table.
 */
package com.lenovo.leos.cloud.sync.common.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

public class V61CloudSettings extends SQLiteOpenHelper{
	
	private static final String NAME = "CloudSettings";
	public static final String FORMAT = "FORMAT";

	public V61CloudSettings(Context context) {
		this(context, NAME, null, 1);
	}
    private V61CloudSettings(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
    	super(context, name, factory, version);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE if not exists contact_sync_info (sync_info varchar ,hop_uri varchar,env int)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.w("V61CloudSettings", "Upgrading database from version " + 
                oldVersion + " to " + newVersion + ", which will destroy all old data");
		// Only a move to a higher version drops and rebuilds the table, losing its rows.
		if (newVersion > oldVersion) {
            db.execSQL("drop table if exists contact_sync_info");
            onCreate(db);
        }
	}
	
    /**
     * Overriding replaces SQLiteOpenHelper's default downgrade, which throws an exception. Here
     * newVersion is lower, so onUpgrade only logs a warning and keeps the table and its data.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	onUpgrade(db, oldVersion, newVersion);
    }
}
