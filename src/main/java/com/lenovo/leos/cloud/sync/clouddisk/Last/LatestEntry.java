/*
 * Represents one file in the latest table. It is built from a path, a File, a query cursor or a
 * Parcel, and turned into ContentValues for writes. It extends FileInfo and fills a different
 * subset of fields for each source. The index constants follow the column order LatestDao
 * requests, and the Parcel constructor must read fields in writeToParcel's order.
 */
package com.lenovo.leos.cloud.sync.clouddisk.Last;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo;
import com.lenovo.leos.cloud.sync.clouddisk.utils.ThumbUtils;

import java.io.File;
import java.io.IOException;

public class LatestEntry extends FileInfo implements Parcelable {

    public static final String AUTHORITY = "com.syteza.filemanager.latest";
    public static String TABLE_NAME = "latest";

    public static final Creator<LatestEntry> CREATOR = new Creator<LatestEntry>() {
        @Override
        public LatestEntry createFromParcel(Parcel in) {
            return new LatestEntry(in);
        }

        @Override
        public LatestEntry[] newArray(int size) {
            return new LatestEntry[size];
        }
    };

    public interface LatestColumns extends BaseColumns {
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/latest");
        String NAME = "name";
        String PATH = "path";
        String SIZE = "size";
        String HAS_THUMB = "has_thumb";
        /**
         * The stored column name is mixed-case; queries and sort orders use this constant, so it
         * must not be retyped by hand.
         */
        String LAST_MODIFIED = "last_Modified";
    }

    /**
     * Positions in LatestDao's QUERY_COLUMNS, not table positions.
     */
    private static final int ID_INDEX = 0;
    private static final int NAME_INDEX = 1;
    private static final int PATH_INDEX = 2;
    private static final int SIZE_INDEX = 3;
    private static final int HAS_THUMB_INDEX = 4;
    private static final int LAST_MODIFIED_INDEX = 5;
    private static final int COLUMN_COUNT = 6;

    /**
     * path is UNIQUE, which lets LatestDao update and delete by path and expect at most one row.
     */
    public static String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
            LatestColumns._ID + " INTEGER PRIMARY KEY," +
            LatestColumns.NAME + " TEXT NOT NULL, " +
            LatestColumns.PATH + " TEXT NOT NULL UNIQUE, " +
            LatestColumns.SIZE + " LONG NOT NULL, " +
            LatestColumns.HAS_THUMB + " INTEGER NOT NULL, " +
            LatestColumns.LAST_MODIFIED + " LONG NOT NULL" + ");";
    public static String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " +
            TABLE_NAME + ";";

    /**
     * Sets only the path, as File normalizes it, and the last-modified time; other fields are left
     * as FileInfo sets them.
     */
    public LatestEntry(String filePath) {
        File file = new File(filePath);
        this.filePath = file.getPath();
        this.modifiedTimeMillis = file.lastModified();
    }

    /**
     * Falls back to the absolute path when resolving the canonical one throws. The id here is the
     * File's hash code, not a database row id.
     */
    public LatestEntry(File file) {
        try {
            this.filePath = file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            this.filePath = file.getAbsolutePath();
        }
        this.id = file.hashCode();
        this.fileName = file.getName();
        this.fileSize = file.length();
        this.modifiedTimeMillis = file.lastModified();
        this.isDir = file.isDirectory();
        this.isHidden = file.isHidden();
        this.fileCount = 0;
        // True when ThumbUtils finds a thumbnail type for the file.
        this.hasThumb = ThumbUtils.getThumbnailType(file) != null;
    }

    /**
     * Fills only the six queried columns; isDir, isHidden, fileCount, height and width are not
     * read from the row.
     */
    public LatestEntry(Cursor cursor) {
        this.id = cursor.getLong(ID_INDEX);
        this.fileName = cursor.getString(NAME_INDEX);
        this.filePath = cursor.getString(PATH_INDEX);
        this.fileSize = cursor.getLong(SIZE_INDEX);
        this.hasThumb = cursor.getInt(HAS_THUMB_INDEX) == 1;
        this.modifiedTimeMillis = cursor.getLong(LAST_MODIFIED_INDEX);
    }

    /**
     * Field order mirrors writeToParcel exactly, with booleans carried as one byte each.
     */
    protected LatestEntry(Parcel in) {
        id = in.readLong();
        isDir = in.readByte() != 0;
        isHidden = in.readByte() != 0;
        fileName = in.readString();
        filePath = in.readString();
        fileSize = in.readLong();
        modifiedTimeMillis = in.readLong();
        hasThumb = in.readByte() != 0;
        fileCount = in.readInt();
        this.height = in.readInt();
        this.width = in.readInt();
    }

    /**
     * Omits id and the fields the table lacks. hasThumb is stored as 1 or 0, which the cursor
     * constructor reads back by comparing with 1.
     */
    public static ContentValues toValues(LatestEntry entry) {
        ContentValues values = new ContentValues(COLUMN_COUNT);
        values.put(LatestColumns.NAME, entry.fileName);
        values.put(LatestColumns.PATH, entry.filePath);
        values.put(LatestColumns.SIZE, entry.fileSize);
        values.put(LatestColumns.HAS_THUMB, entry.hasThumb ? 1 : 0);
        values.put(LatestColumns.LAST_MODIFIED, entry.modifiedTimeMillis);
        return values;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeByte((byte) (isDir ? 1 : 0));
        dest.writeByte((byte) (isHidden ? 1 : 0));
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeLong(fileSize);
        dest.writeLong(modifiedTimeMillis);
        dest.writeByte((byte) (hasThumb ? 1 : 0));
        dest.writeInt(fileCount);
        dest.writeInt(this.height);
        dest.writeInt(this.width);
    }

    @Override
    public String toString() {
        return "LatestEntry{" +
                "id=" + id +
                ", fileName='" + fileName + '\'' +
                ", filePath='" + filePath + '\'' +
                ", fileSize=" + fileSize +
                ", modifiedTimeMillis=" + modifiedTimeMillis +
                '}';
    }
}
