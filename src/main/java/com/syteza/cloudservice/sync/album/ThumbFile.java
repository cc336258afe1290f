/*
 * Saves thumbnail bytes for a content URI into a hidden cache directory on external storage and
 * bulk-deletes them by kind. Each file name is a prefix, chosen by matching the URI against
 * CloudAlbumProvider's matcher, followed by the URI's hashCode. The same URI therefore always maps
 * to the same file, and a later save overwrites it. The path is computed lazily on the first save
 * and then cached in mThumbFile for that instance.
 */
package com.syteza.cloudservice.sync.album;

import android.net.Uri;
import android.os.Environment;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.syteza.cloudservice.album.CloudAlbumProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ThumbFile {
    private final static String TAG = "ThumbFile";
    private static final String MEDIA_THUMBNAIL = ".mediaThumbdata-";
    private static final String RECYCLE_THUMBNAIL = ".recycleThumbdata-";
    private File mThumbFile;
    private Uri mUri;

    private ThumbFile(Uri uri) {
        mUri = uri;
    }

    public static void deleteRecycleThumbnails() {
        deleteFilesByPrefix(RECYCLE_THUMBNAIL);
    }

    public static void deleteMediaThumbnails() {
        deleteFilesByPrefix(MEDIA_THUMBNAIL);
    }

    /**
     * Deletes only regular files in the thumbnails directory whose names start with the prefix.
     * listFiles returns null when the directory is missing, and that case is skipped. Failed
     * deletes are ignored, and exceptions are logged rather than thrown.
     */
    private static void deleteFilesByPrefix(final String prefix) {
        try {
            String thumbnails = Environment.getExternalStorageDirectory().toString() + "/.LeSync_cache/.thumbnails";
            File files = new File(thumbnails);
            File[] fileLists = files.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(prefix);
                }
            });
            if (fileLists != null && fileLists.length > 0) {
                for (File file : fileLists) {
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "deleteFilesByPrefix " + prefix + " " + e);
        }
    }

    /**
     * Creates a fresh instance on every call, so no cached path is shared between callers.
     */
    public synchronized static ThumbFile getInstance(Uri uri) {
        return new ThumbFile(uri);
    }

    /**
     * Returns null for a null stream or when writing fails. Otherwise returns the target file path.
     */
    public String saveData(InputStream in) {
        if (in == null) {
            return null;
        }
        OutputStream out = null;
        // Copies the stream in 8 KiB chunks.
        byte[] buffer = new byte[8 * 1024];
        int readBytes = 0;
        // An unmatched URI makes this throw IllegalArgumentException before the try block, so that
        // exception propagates to the caller.
        File file = getThumbDataFile();
        try {
            out = new FileOutputStream(file);
            while ((readBytes = in.read(buffer)) != -1) {
                out.write(buffer, 0, readBytes);
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "saveData " + e);
            file.delete();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The input stream is closed on every path, including success, so the caller must not
            // reuse it.
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file.toString();
    }

    /**
     * A failed mkdirs is only logged; opening the stream then throws an IOException, and saveData
     * returns null.
     */
    private File getThumbDataFile() {
        if (mThumbFile == null) {
            String BucketPath = randomAccessFilePath();
            File mBucketPathFile = new File(BucketPath).getParentFile();
            if (!mBucketPathFile.isDirectory()) {
                if (!mBucketPathFile.mkdirs()) {
                    LogUtil.e(TAG, "Unable to create dir " + mBucketPathFile);
                }
            }
            mThumbFile = new File(BucketPath);
        }
        return mThumbFile;
    }

    /**
     * Match codes 2, 4 and 16 select the media prefix, and 18 selects the recycle prefix. Any
     * other code throws.
     */
    private String getMediaThumbnailPrefix(Uri uri) {
        int macth = CloudAlbumProvider.Companion.getURI_MATCHER().match(uri);
        switch (macth) {
            case 2:
            case 4:
            case 16:
                return MEDIA_THUMBNAIL;
            case 18:
                return RECYCLE_THUMBNAIL;
            default:
                throw new IllegalArgumentException("getMediaTable error uri " + uri);

        }
    }

    private String randomAccessFilePath() {
        String thumbnails = Environment.getExternalStorageDirectory().toString() + "/.LeSync_cache/.thumbnails";
        // A hash of -12345, for example, gives ".mediaThumbdata--12345". Distinct URIs with equal
        // hashCodes share one file.
        return thumbnails + '/' + getMediaThumbnailPrefix(mUri) + mUri.hashCode();
    }
}
