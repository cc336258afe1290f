package com.lenovo.leos.cloud.lcp.sdcard;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-ins for the phone's contacts, SMS, call-log and calendar providers (Robolectric has
 * none): one in-memory SQLite table per path, with the columns the backup code reads.
 */
public final class FakeProviders {

    private FakeProviders() {
    }

    /** Registers the contacts, SMS, call-log and calendar stand-ins. */
    public static void register() {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Robolectric.setupContentProvider(Sms.class, "sms");
        Robolectric.setupContentProvider(CallLog.class, "call_log");
        Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
    }

    public static class Contacts extends TableProvider {
        public Contacts() {
            table("raw_contacts", "account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0, display_name TEXT");
            table("data", "raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0, "
                    + "is_super_primary INTEGER DEFAULT 0, data1, data2, data3, data4, data5, data6, data7, data8, "
                    + "data9, data10, data11, data12, data13, data14, data15");
        }
    }

    public static class Sms extends TableProvider {
        public Sms() {
            table("", SMS_COLUMNS);
            route("inbox", "", 1);
            route("sent", "", 2);
        }
    }

    public static class CallLog extends TableProvider {
        public CallLog() {
            table("calls", "number TEXT, date INTEGER, duration INTEGER, type INTEGER, new INTEGER, name TEXT, "
                    + "numbertype INTEGER, numberlabel TEXT, is_read INTEGER, presentation INTEGER DEFAULT 1");
        }
    }

    public static class Calendar extends TableProvider {
        public Calendar() {
            table("calendars", "name TEXT, calendar_displayName TEXT, account_name TEXT, account_type TEXT, "
                    + "calendar_color INTEGER, calendar_access_level INTEGER, ownerAccount TEXT, visible INTEGER, "
                    + "maxReminders INTEGER, calendar_timezone TEXT, deleted INTEGER DEFAULT 0");
            table("events", "calendar_id INTEGER, title TEXT, eventLocation TEXT, description TEXT, "
                    + "eventStatus INTEGER DEFAULT 0, allDay INTEGER DEFAULT 0, eventTimezone TEXT, dtstart INTEGER, "
                    + "dtend INTEGER, duration TEXT, rrule TEXT, rdate TEXT, accessLevel INTEGER DEFAULT 0, "
                    + "availability INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0");
            table("reminders", "event_id INTEGER, minutes INTEGER, method INTEGER");
            table("attendees", "event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT, "
                    + "attendeeStatus INTEGER, attendeeType INTEGER, attendeeRelationship INTEGER");
        }
    }

    static final String SMS_COLUMNS = "thread_id INTEGER, address TEXT, date INTEGER, date_sent INTEGER DEFAULT 0, "
            + "read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, type INTEGER, body TEXT, locked INTEGER DEFAULT 0, "
            + "status INTEGER DEFAULT -1, sub_id INTEGER DEFAULT -1, sim_id INTEGER DEFAULT -1";

    /**
     * A provider whose first path segment names a table (or a route onto a table with a fixed
     * "type"); a trailing number selects the row with that _id.
     */
    public abstract static class TableProvider extends ContentProvider {
        private final Map<String, String> mSchemas = new HashMap<String, String>();
        private final Map<String, String> mRouteTable = new HashMap<String, String>();
        private final Map<String, Integer> mRouteType = new HashMap<String, Integer>();
        private SQLiteDatabase mDb;

        protected void table(String path, String columns) {
            mSchemas.put(path, columns);
        }

        protected void route(String path, String table, int type) {
            mRouteTable.put(path, table);
            mRouteType.put(path, type);
        }

        private SQLiteDatabase db() {
            if (mDb == null) {
                mDb = SQLiteDatabase.create(null);
                for (Map.Entry<String, String> e : mSchemas.entrySet()) {
                    mDb.execSQL("CREATE TABLE " + name(e.getKey()) + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + e.getValue() + ")");
                }
            }
            return mDb;
        }

        private static String name(String path) {
            return path.isEmpty() ? "root_table" : path;
        }

        /** Table, type filter and row id of a URI. */
        private String[] resolve(Uri uri) {
            String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
            String id = null;
            if (first.matches("\\d+")) {
                id = first;
                first = "";
            } else if (uri.getPathSegments().size() > 1) {
                id = uri.getLastPathSegment();
            }
            String table = first;
            String type = null;
            if (mRouteTable.containsKey(first)) {
                table = mRouteTable.get(first);
                type = String.valueOf(mRouteType.get(first));
            }
            if (!mSchemas.containsKey(table)) {
                throw new IllegalArgumentException("unknown uri " + uri);
            }
            return new String[] {name(table), type, id};
        }

        private static String where(String[] r, String selection) {
            StringBuilder sb = new StringBuilder();
            if (r[1] != null) {
                sb.append("type=").append(r[1]);
            }
            if (r[2] != null) {
                sb.append(sb.length() > 0 ? " AND " : "").append("_id=").append(Long.parseLong(r[2]));
            }
            if (!TextUtils.isEmpty(selection)) {
                sb.append(sb.length() > 0 ? " AND " : "").append("(").append(selection).append(")");
            }
            return sb.length() == 0 ? null : sb.toString();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String[] r = resolve(uri);
            return db().query(r[0], projection, where(r, selection), selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String[] r = resolve(uri);
            ContentValues v = new ContentValues(values);
            if (r[1] != null && !v.containsKey("type")) {
                v.put("type", Integer.parseInt(r[1]));
            }
            long id = db().insertOrThrow(r[0], "_id", v);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            String[] r = resolve(uri);
            return db().delete(r[0], where(r, selection), selectionArgs);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            String[] r = resolve(uri);
            return db().update(r[0], values, where(r, selection), selectionArgs);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
