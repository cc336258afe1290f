package com.syteza.net.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;

import com.syteza.net.request.base.Request;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * State of one upload or download: what (tag, url, file), how far (sizes, fraction, speed) and
 * its status (0 none, 1 waiting, 2 loading, 3 paused, 4 error, 5 finished). Upload and download
 * records are kept in the database in this form.
 */
public class HttpProgress implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Listeners hear of progress at most this often (ms), and always at the end. */
    private static final long REFRESH_TIME = 300;

    public static final String TAG = "tag";
    public static final String URL = "url";
    public static final String FOLDER = "folder";
    public static final String FILE_PATH = "filePath";
    public static final String FILE_NAME = "fileName";
    public static final String FRACTION = "fraction";
    public static final String TOTAL_SIZE = "totalSize";
    public static final String CURRENT_SIZE = "currentSize";
    public static final String STATUS = "status";
    public static final String PRIORITY = "priority";
    public static final String DATE = "date";
    public static final String EXTRA1 = "extra1";
    public static final String EXTRA2 = "extra2";
    public static final String EXTRA3 = "extra3";

    public String tag;
    public String url;
    public String folder;
    public String filePath;
    public String fileName;
    public float fraction;
    public long totalSize;
    public long currentSize;
    public transient long speed;
    public int status;
    public int priority;
    public long date;
    public transient Request<?, ? extends Request> request;
    public Serializable extra1;
    public Serializable extra2;
    public Serializable extra3;
    public transient Throwable exception;

    private transient long tempSize;
    private transient long lastRefreshTime;

    public interface Action {
        void call(HttpProgress progress);
    }

    public HttpProgress() {
        lastRefreshTime = SystemClock.elapsedRealtime();
        totalSize = -1;
        priority = 0;
        date = System.currentTimeMillis();
    }

    /** Adds writeSize bytes to the progress and reports it (throttled). */
    public static HttpProgress changeProgress(HttpProgress progress, long writeSize, Action action) {
        progress.currentSize += writeSize;
        progress.tempSize += writeSize;
        return changeProgress(progress, action);
    }

    /** Recomputes fraction and speed from the sizes and reports it (throttled). */
    public static HttpProgress changeProgress(HttpProgress progress, Action action) {
        progress.fraction = progress.totalSize > 0 ? (float) progress.currentSize / progress.totalSize : 0;
        long now = SystemClock.elapsedRealtime();
        boolean done = progress.totalSize > 0 && progress.currentSize >= progress.totalSize;
        if (now - progress.lastRefreshTime >= REFRESH_TIME || done) {
            long diff = now - progress.lastRefreshTime;
            if (diff > 0) {
                progress.speed = progress.tempSize * 1000 / diff;
            }
            progress.lastRefreshTime = now;
            progress.tempSize = 0;
            if (action != null) {
                action.call(progress);
            }
        }
        return progress;
    }

    public static ContentValues buildContentValues(HttpProgress progress) {
        ContentValues values = buildUpdateContentValues(progress);
        values.put(TAG, progress.tag);
        values.put(URL, progress.url);
        values.put(FOLDER, progress.folder);
        values.put(FILE_PATH, progress.filePath);
        values.put(FILE_NAME, progress.fileName);
        values.put(PRIORITY, progress.priority);
        values.put(DATE, progress.date);
        values.put(EXTRA1, toBytes(progress.extra1));
        values.put(EXTRA2, toBytes(progress.extra2));
        values.put(EXTRA3, toBytes(progress.extra3));
        return values;
    }

    /** The columns that change while a transfer runs. */
    public static ContentValues buildUpdateContentValues(HttpProgress progress) {
        ContentValues values = new ContentValues();
        values.put(FRACTION, progress.fraction);
        values.put(TOTAL_SIZE, progress.totalSize);
        values.put(CURRENT_SIZE, progress.currentSize);
        values.put(STATUS, progress.status);
        values.put(PRIORITY, progress.priority);
        values.put(DATE, progress.date);
        return values;
    }

    public static HttpProgress parseCursorToBean(Cursor cursor) {
        HttpProgress p = new HttpProgress();
        p.tag = cursor.getString(cursor.getColumnIndexOrThrow(TAG));
        p.url = cursor.getString(cursor.getColumnIndexOrThrow(URL));
        p.folder = cursor.getString(cursor.getColumnIndexOrThrow(FOLDER));
        p.filePath = cursor.getString(cursor.getColumnIndexOrThrow(FILE_PATH));
        p.fileName = cursor.getString(cursor.getColumnIndexOrThrow(FILE_NAME));
        p.fraction = cursor.getFloat(cursor.getColumnIndexOrThrow(FRACTION));
        p.totalSize = cursor.getLong(cursor.getColumnIndexOrThrow(TOTAL_SIZE));
        p.currentSize = cursor.getLong(cursor.getColumnIndexOrThrow(CURRENT_SIZE));
        p.status = cursor.getInt(cursor.getColumnIndexOrThrow(STATUS));
        p.priority = cursor.getInt(cursor.getColumnIndexOrThrow(PRIORITY));
        p.date = cursor.getLong(cursor.getColumnIndexOrThrow(DATE));
        p.extra1 = fromBytes(cursor.getBlob(cursor.getColumnIndexOrThrow(EXTRA1)));
        p.extra2 = fromBytes(cursor.getBlob(cursor.getColumnIndexOrThrow(EXTRA2)));
        p.extra3 = fromBytes(cursor.getBlob(cursor.getColumnIndexOrThrow(EXTRA3)));
        return p;
    }

    private static byte[] toBytes(Serializable value) {
        if (value == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("extra value cannot be serialized", e);
        }
    }

    private static Serializable fromBytes(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            return (Serializable) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "HttpProgress{fraction=" + fraction + ", totalSize=" + totalSize + ", currentSize=" + currentSize
                + ", speed=" + speed + ", status=" + status + ", priority=" + priority + ", folder=" + folder
                + ", filePath=" + filePath + ", fileName=" + fileName + ", tag=" + tag + ", url=" + url + "}";
    }
}
