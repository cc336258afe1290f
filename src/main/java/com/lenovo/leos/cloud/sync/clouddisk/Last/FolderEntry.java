/*
 * Describes one row of the folder table and converts it between a query cursor, ContentValues for
 * writes and a Parcel. The DDL strings here build that table, and the index constants follow the
 * column order FolderDao requests. The Parcel constructor and writeToParcel must list the fields
 * in the same order.
 */
package com.lenovo.leos.cloud.sync.clouddisk.Last;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

public class FolderEntry implements Parcelable {

    /**
     * Same authority as LatestEntry, so both tables share one URI authority and differ only by
     * path segment.
     */
    public static final String AUTHORITY = "com.syteza.filemanager.latest";
    public static String TABLE_NAME = "folder";

    /**
     * Values stored in the type column; FolderDao.getFolders filters on DEFAULT_FOLDER.
     */
    public static final int DEFAULT_FOLDER = 0;
    public static final int WEIXIN_USER_FOLDER = 1;

    public interface FolderColumns extends BaseColumns {
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/folders");
        String APP = "app";
        String DATA = "_data";
        String DESC = "desc";
        String DEPTH = "depth";
        String TYPE = "type";
    }

    /**
     * Positions within FolderDao's QUERY_COLUMNS, not within the table; they stay valid only while
     * that array keeps the same order.
     */
    private static final int ID_INDEX = 0;
    private static final int APP_INDEX = 1;
    private static final int DATA_INDEX = 2;
    private static final int DESC_INDEX = 3;
    private static final int DEPTH_INDEX = 4;
    private static final int TYPE_INDEX = 5;
    private static final int COLUMN_COUNT = 6;

    /**
     * desc is the only nullable column; app, _data, depth and type must be present on insert.
     */
    public static String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
            FolderColumns._ID + " INTEGER PRIMARY KEY," +
            FolderColumns.APP + " TEXT NOT NULL, " +
            FolderColumns.DATA + " TEXT NOT NULL, " +
            FolderColumns.DESC + " TEXT, " +
            FolderColumns.DEPTH + " INTEGER NOT NULL, " +
            FolderColumns.TYPE + " INTEGER NOT NULL" + ");";
    public static String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " +
            TABLE_NAME + ";";

    public long id;
    public String app;
    public String data;
    public String desc;
    public int depth;
    public int type;

    public static final Creator<FolderEntry> CREATOR = new Creator<FolderEntry>() {
        @Override
        public FolderEntry createFromParcel(Parcel in) {
            return new FolderEntry(in);
        }

        @Override
        public FolderEntry[] newArray(int size) {
            return new FolderEntry[size];
        }
    };

    /**
     * Reads by fixed index, so the cursor must come from a projection in QUERY_COLUMNS order.
     */
    public FolderEntry(Cursor cursor) {
        id = cursor.getLong(ID_INDEX);
        app = cursor.getString(APP_INDEX);
        data = cursor.getString(DATA_INDEX);
        desc = cursor.getString(DESC_INDEX);
        depth = cursor.getInt(DEPTH_INDEX);
        type = cursor.getInt(TYPE_INDEX);
    }

    /**
     * Reads in the exact order writeToParcel writes: id, app, data, desc, depth, type.
     */
    protected FolderEntry(Parcel in) {
        id = in.readLong();
        app = in.readString();
        data = in.readString();
        desc = in.readString();
        depth = in.readInt();
        type = in.readInt();
    }

    /**
     * Leaves out _id so the database assigns it on insert; the capacity of six is only a sizing
     * hint.
     */
    public static ContentValues toValues(FolderEntry entry) {
        ContentValues values = new ContentValues(COLUMN_COUNT);
        values.put(FolderColumns.APP, entry.app);
        values.put(FolderColumns.DATA, entry.data);
        values.put(FolderColumns.DESC, entry.desc);
        values.put(FolderColumns.DEPTH, entry.depth);
        values.put(FolderColumns.TYPE, entry.type);
        return values;
    }

    @Override
    public String toString() {
        return "FolderEntry{" +
                "id=" + id +
                ", app='" + app + '\'' +
                ", data='" + data + '\'' +
                ", desc='" + desc + '\'' +
                ", depth=" + depth +
                ", type='" + type + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(app);
        dest.writeString(data);
        dest.writeString(desc);
        dest.writeInt(depth);
        dest.writeInt(type);
    }
}
