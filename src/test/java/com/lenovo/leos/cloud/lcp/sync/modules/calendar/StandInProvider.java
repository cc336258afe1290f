package com.lenovo.leos.cloud.lcp.sync.modules.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

/**
 * Test stand-in for a system content provider Robolectric lacks: keeps real rows in an in-memory
 * SQLite database, one table per first path segment (content://authority/table[/id]).
 * Columns not declared up front are added on first insert.
 */
public class StandInProvider extends ContentProvider {
    private SQLiteDatabase db;

    /**
     * Registers a provider for the authority with the given tables and column definitions
     * ("name TYPE", besides _id).
     */
    public static StandInProvider register(String authority, Map<String, String[]> tables) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        StandInProvider provider = Robolectric.buildContentProvider(StandInProvider.class).create(info).get();
        for (Map.Entry<String, String[]> table : tables.entrySet()) {
            provider.createTable(table.getKey(), table.getValue());
        }
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    void createTable(String table, String[] columns) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : columns) {
            sql.append(", ").append(column);
        }
        db.execSQL(sql.append(")").toString());
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    private void addMissingColumns(String table, ContentValues values) {
        Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
        try {
            for (String key : values.keySet()) {
                if (c.getColumnIndex(key) < 0) {
                    Object value = values.get(key);
                    String type = value instanceof Number || value instanceof Boolean ? " INTEGER" : " TEXT";
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key + type);
                }
            }
        } finally {
            c.close();
        }
    }

    private static String idSelection(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            return selection;
        }
        String byId = "_id=" + Long.parseLong(segments.get(1));
        return selection == null || selection.trim().isEmpty() ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = uri.getPathSegments().get(0);
        return db.query(table, projection, idSelection(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        createTable(table, new String[0]);
        addMissingColumns(table, values);
        long id = db.insertOrThrow(table, null, values);
        return ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority() + "/" + table), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(uri.getPathSegments().get(0), idSelection(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = uri.getPathSegments().get(0);
        addMissingColumns(table, values);
        return db.update(table, values, idSelection(uri, selection), selectionArgs);
    }
}
