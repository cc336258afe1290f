package com.syteza.filemanager.sync.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.syteza.filemanager.sync.inter.LcgFileType;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * File name, type and local-storage helpers of the cloud disk.
 */
public final class FileUtils {
    private static final String[] IMAGE = {"jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif"};
    private static final String[] VIDEO = {"mp4", "3gp", "mkv", "avi", "mov", "wmv", "flv", "rmvb", "rm", "ts", "webm", "m4v"};
    private static final String[] AUDIO = {"mp3", "wav", "aac", "amr", "flac", "ogg", "m4a", "wma", "mid", "ape"};
    private static final String[] DOCUMENT = {"doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt", "wps", "et", "dps", "rtf", "csv", "xml", "html", "htm"};
    private static final String[] ZIP = {"zip", "rar", "7z", "tar", "gz", "bz2"};

    private FileUtils() {
    }

    /** The extension without the dot, as written; "" when there is none. */
    public static String getFileExtensionByFileName(String fileName) {
        if (fileName == null) {
            return "";
        }
        String name = getFileNameFromPath(fileName);
        int dot = name.lastIndexOf('.');
        return dot < 0 || dot == name.length() - 1 ? "" : name.substring(dot + 1);
    }

    public static String getFileExtension(String path) {
        return getFileExtensionByFileName(path);
    }

    public static String getFileExtension(File file) {
        return file == null ? "" : getFileExtensionByFileName(file.getName());
    }

    /** The last part of a path; null stays null. */
    public static String getFileNameFromPath(String path) {
        if (path == null) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    public static String getFileNameWithoutExtension(String path) {
        String name = getFileNameFromPath(path);
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The kind of file by its extension; folders are not told apart here. */
    public static LcgFileType getTypeFromPath(String path) {
        String ext = getFileExtensionByFileName(path).toLowerCase(Locale.ENGLISH);
        if (in(ext, IMAGE)) {
            return LcgFileType.IMAGE;
        }
        if (in(ext, VIDEO)) {
            return LcgFileType.VIDEO;
        }
        if (in(ext, AUDIO)) {
            return LcgFileType.AUDIO;
        }
        if ("apk".equals(ext)) {
            return LcgFileType.APK;
        }
        return LcgFileType.FILE;
    }

    /** The MIME type by extension; a generic one of the kind when the extension is unknown. */
    public static String getMIMEType(File file) {
        String ext = getFileExtension(file).toLowerCase(Locale.ENGLISH);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (type == null) {
            LcgFileType kind = getTypeFromPath(file.getName());
            type = kind == LcgFileType.IMAGE ? "image/*" : kind == LcgFileType.VIDEO ? "video/*"
                    : kind == LcgFileType.AUDIO ? "audio/*" : "*/*";
        }
        return type;
    }

    public static boolean isImage(String path) {
        return getTypeFromPath(path) == LcgFileType.IMAGE;
    }

    public static boolean isAudio(String path) {
        return getTypeFromPath(path) == LcgFileType.AUDIO;
    }

    public static boolean isApk(String path) {
        return getTypeFromPath(path) == LcgFileType.APK;
    }

    public static boolean isZip(String path) {
        return in(getFileExtension(path).toLowerCase(Locale.ENGLISH), ZIP);
    }

    public static boolean isDocument(String path) {
        return in(getFileExtension(path).toLowerCase(Locale.ENGLISH), DOCUMENT);
    }

    /** A picture or video taken by the camera (under a DCIM folder). */
    public static boolean isCamera(String path) {
        if (path == null) {
            return false;
        }
        LcgFileType type = getTypeFromPath(path);
        return (type == LcgFileType.IMAGE || type == LcgFileType.VIDEO)
                && path.toUpperCase(Locale.ENGLISH).contains("/DCIM/");
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** Deletes a file or a whole folder; true when nothing of it is left. */
    public static boolean deleteFiles(String path) {
        return path != null && delete(new File(path));
    }

    public static boolean deleteFiles(Collection<String> paths) {
        boolean ok = true;
        if (paths != null) {
            for (String path : paths) {
                ok = deleteFiles(path) && ok;
            }
        }
        return ok;
    }

    private static boolean delete(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * A free name next to target: "a.txt" becomes "a(1).txt", "a(2).txt", ... .
     */
    public static File rename(File target) {
        File parent = target.getParentFile();
        String base = getFileNameWithoutExtension(target.getName());
        String ext = getFileExtension(target);
        String suffix = ext.isEmpty() || base.equals(target.getName()) ? "" : "." + ext;
        for (int i = 1; ; i++) {
            File candidate = new File(parent, base + "(" + i + ")" + suffix);
            if (!candidate.exists()) {
                return candidate;
            }
        }
    }

    /**
     * A free path beside destPath (which is taken) for the source: "x/a.txt" gives "x/a(1).txt".
     */
    public static String makeNewPath(File srcFile, String destPath) {
        return rename(new File(destPath)).getAbsolutePath();
    }

    /**
     * Throws IOException when the storage holding file (or its nearest existing parent) has less
     * than needSize bytes free.
     */
    public static void checkSpace(File file, long needSize) throws IOException {
        File dir = file;
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            throw new IOException("no storage for " + file);
        }
        long free = new StatFs(dir.getAbsolutePath()).getAvailableBytes();
        if (free < needSize) {
            throw new IOException("need " + needSize + " bytes, " + free + " free");
        }
    }

    /** The display name a content or file Uri names; its last segment when the provider has none. */
    public static String getFileNameFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return getFileNameFromPath(uri.getPath());
        }
        String name = null;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
            }
        } catch (Exception e) {
            name = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return TextUtils.isEmpty(name) ? uri.getLastPathSegment() : name;
    }

    /** The size in bytes a content or file Uri names; 0 when unknown. */
    public static long getFileSizeFromUri(Context context, Uri uri) {
        if (uri == null) {
            return 0;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath()).length();
        }
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[] {OpenableColumns.SIZE}, null, null, null);
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            }
        } catch (Exception e) {
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /** Puts the listed columns the provider has for the Uri into out, as strings. */
    public static void getFromUri(Context context, Uri uri, String[] columns, Map<String, String> out) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                for (String column : columns) {
                    int index = c.getColumnIndex(column);
                    if (index >= 0 && !c.isNull(index)) {
                        out.put(column, c.getString(index));
                    }
                }
            }
        } catch (Exception e) {
            out.clear();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static boolean in(String ext, String[] list) {
        for (String s : list) {
            if (s.equals(ext)) {
                return true;
            }
        }
        return false;
    }
}
