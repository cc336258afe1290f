package com.syteza.net.cookie;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Cookies kept in a database, so they outlive the process; expired ones are dropped when read.
 */
public class DBCookieStore {
    private static final String TABLE = "cookie";
    private final SQLiteOpenHelper helper;

    public DBCookieStore(Context context) {
        helper = new SQLiteOpenHelper(context, "okhttp_cookie.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (host TEXT, name TEXT, domain TEXT, path TEXT, value TEXT, "
                        + "expires INTEGER, secure INTEGER, httpOnly INTEGER, hostOnly INTEGER, "
                        + "PRIMARY KEY (name, domain, path))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                onCreate(db);
            }
        };
    }

    public synchronized void saveCookies(HttpUrl url, List<Cookie> cookies) {
        SQLiteDatabase db = helper.getWritableDatabase();
        for (Cookie cookie : cookies) {
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                db.delete(TABLE, "name=? AND domain=? AND path=?",
                        new String[] {cookie.name(), cookie.domain(), cookie.path()});
                continue;
            }
            ContentValues v = new ContentValues();
            v.put("host", url.host());
            v.put("name", cookie.name());
            v.put("domain", cookie.domain());
            v.put("path", cookie.path());
            v.put("value", cookie.value());
            v.put("expires", cookie.expiresAt());
            v.put("secure", cookie.secure() ? 1 : 0);
            v.put("httpOnly", cookie.httpOnly() ? 1 : 0);
            v.put("hostOnly", cookie.hostOnly() ? 1 : 0);
            db.replace(TABLE, null, v);
        }
    }

    /** The unexpired cookies that match the url. */
    public synchronized List<Cookie> loadCookies(HttpUrl url) {
        List<Cookie> result = new ArrayList<Cookie>();
        SQLiteDatabase db = helper.getWritableDatabase();
        long now = System.currentTimeMillis();
        db.delete(TABLE, "expires<?", new String[] {String.valueOf(now)});
        Cursor c = db.query(TABLE, null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                Cookie.Builder b = new Cookie.Builder()
                        .name(c.getString(c.getColumnIndexOrThrow("name")))
                        .value(c.getString(c.getColumnIndexOrThrow("value")))
                        .path(c.getString(c.getColumnIndexOrThrow("path")))
                        .expiresAt(c.getLong(c.getColumnIndexOrThrow("expires")));
                String domain = c.getString(c.getColumnIndexOrThrow("domain"));
                if (c.getInt(c.getColumnIndexOrThrow("hostOnly")) == 1) {
                    b.hostOnlyDomain(domain);
                } else {
                    b.domain(domain);
                }
                if (c.getInt(c.getColumnIndexOrThrow("secure")) == 1) {
                    b.secure();
                }
                if (c.getInt(c.getColumnIndexOrThrow("httpOnly")) == 1) {
                    b.httpOnly();
                }
                Cookie cookie = b.build();
                if (cookie.matches(url)) {
                    result.add(cookie);
                }
            }
        } finally {
            c.close();
        }
        return result;
    }
}
