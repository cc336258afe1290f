/*
 * Lists documents known to Android's MediaStore as one flat, paged list, treating the internal and
 * external file tables as a single sequence with internal rows first. getFileList counts matching
 * rows in each table, then maps the requested offset onto one or both tables. It turns each
 * returned row into a FileItem through readRow, which drops rows whose file is gone. Only file
 * listing and the page size are implemented; the other DiskManager methods return null.
 */
package com.lenovo.leos.cloud.sync.disk.manager.impl;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.disk.manager.DiskManager;
import com.lenovo.leos.cloud.sync.disk.mode.DiskFileInfo;
import com.lenovo.leos.cloud.sync.disk.mode.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文档管理器
 */
public class DocumentDiskMgrImpl implements DiskManager {

    /**
     * Page size passed in as total when a caller uses the three-argument getFileList.
     */
    private static final int PAGE_SIZE = 2000;

    /**
     * The JVM initializes this holder only when getInstance first reads INSTANCE, so the singleton
     * is created once and on first use.
     */
    private static class SingletonHolder {
        private static final DocumentDiskMgrImpl INSTANCE = new DocumentDiskMgrImpl();
    }
    public static final DocumentDiskMgrImpl getInstance() { return SingletonHolder.INSTANCE; }

    @Override
    public Result<DiskFileInfo> getFileList(String dir, int offset, int count) {
        // The third argument is forwarded as desc, which this implementation never reads; total
        // comes from getPageCount.
        return getFileList(dir, offset, getPageCount(), count);
    }

    @Override
    public Result<DiskFileInfo> getDirectoryList(String dir, int offset, int count) {
        return null;
    }

    @Override
    public Result<DiskFileInfo> getDirectoryList(String dir, int offset, int total, int desc) {
        return null;
    }

    @Override
    public Result<DiskFileInfo> getFileList(String path, int offset, int total, int desc) {
        ContentResolver resolver = ContextUtil.getContext().getContentResolver();
        DiskFileInfo diskFileInfo = new DiskFileInfo();
        Result<DiskFileInfo> res = new Result<DiskFileInfo>();
        res.result = diskFileInfo;
        // Starts as 2, the code returned when a count query yields no row; only the full listing
        // path sets it to 0.
        res.resultCode = 2;

        Cursor cursor = null;
        String[] columns = {MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DATA};
        // MIME types for the five extensions, bound in order to the five placeholders of the where
        // clause, so a row matches when its type equals any one of them.
        String[] arguments = {MimeTypeMap.getSingleton().getMimeTypeFromExtension("ppt"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls")};
        String where = MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                        + MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                        + MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                        + MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                        + MediaStore.Files.FileColumns.MIME_TYPE + "=?";

        // First get total by internal and expternal.
        int internal = 0, external = 0;
        // A count(*) projection returns a single row with the number of matches in column 0.
        cursor = resolver.query(
                MediaStore.Files.getContentUri("internal"),
                new String[] { "count(*) AS count" },
                where, arguments, null);
        if (cursor.moveToFirst()) {
            internal = cursor.getInt(0);
        } else {
            cursor.close();
            return res;
        }
        cursor.close();

        cursor = resolver.query(
                MediaStore.Files.getContentUri("external"),
                new String[] { "count(*) AS count" },
                where, arguments, null);
        if (cursor.moveToFirst()) {
            external = cursor.getInt(0);
        } else {
            cursor.close();
            return res;
        }
        cursor.close();

        // Holds the total across both tables, not the number of items in this page.
        diskFileInfo.setCount(internal + external);

        List<FileItem> fileList = new ArrayList<FileItem>();
        // If internal out, to query external
        if (offset < internal) {
            // LIMIT and OFFSET are appended to the sort-order string, so the provider's SQL does
            // the paging; ordering by _ID keeps pages stable between calls.
            cursor = resolver.query(
                    MediaStore.Files.getContentUri("internal"),
                    columns,
                    where, arguments, MediaStore.Audio.Media._ID + " asc"
                    + " LIMIT " + total + " OFFSET " + offset);
            // Reduced by the rows returned, not by the items kept, so rows rejected by readRow
            // leave the page shorter than total.
            total = total - cursor.getCount();
            while (cursor.moveToNext()) {
                FileItem item = readRow(cursor);
                if (item != null) {
                    fileList.add(item);
                }
            }
            cursor.close();

            if (total > 0 && external > 0) {
                cursor = resolver.query(
                        MediaStore.Files.getContentUri("external"),
                        columns,
                        where, arguments, MediaStore.Audio.Media._ID + " asc"
                        + " LIMIT " + total);
                while (cursor.moveToNext()) {
                    FileItem item = readRow(cursor);
                    if (item != null) {
                        fileList.add(item);
                    }
                }
                cursor.close();
            }
        } else {
            cursor = resolver.query(
                    MediaStore.Files.getContentUri("external"),
                    columns,
                    where, arguments, MediaStore.Audio.Media._ID + " asc"
                    + " LIMIT " + total + " OFFSET " + (offset - internal));

            while (cursor.moveToNext()) {
                FileItem item = readRow(cursor);
                if (item != null) {
                    fileList.add(item);
                }
            }
            cursor.close();
        }

        diskFileInfo.setFileList(fileList);
        diskFileInfo.setDirCount(0);
        res.resultCode = 0;
        return res;
    }

    /**
     * Builds an item from the DATA column, index 2 of columns; size and time come from the file on
     * disk rather than columns 0 and 1. Returns null when the path no longer exists or is not a
     * regular file. Example: "/sdcard/a.pdf" gives name "a.pdf" and path "/sdcard/"; a path
     * without a slash gets path "/".
     */
    private FileItem readRow(Cursor cursor) {
        String path = cursor.getString(2);
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            FileItem fileItem = new FileItem();
            fileItem.setDirectory(false);
            fileItem.setSize(file.length());
            fileItem.setLastModifyTime(file.lastModified());
            int lastSlash = path.lastIndexOf('/');
            if (lastSlash >= 0) {
                fileItem.setName(path.substring(lastSlash + 1));
                fileItem.setPath(path.substring(0, lastSlash + 1));
            } else {
                fileItem.setName(path);
                fileItem.setPath("/");
            }
            fileItem.setType(StringUtils.getFileExtension(path));
            fileItem.setThumbExist(false);
            // The revision joins the path hash and the modification time, e.g. hash 42 and time
            // 1000 give "421000", so it changes when the file is modified.
            fileItem.setRev(String.valueOf(path.hashCode()) + fileItem.getLastModifyTime());
            return fileItem;
        }

        return null;
    }

    @Override
    public Result<Object> createDirectory(String parent, String name) {
        return null;
    }

    @Override
    public Result<Object> moveFile(String[] formPath, String toPath) {
        return null;
    }

    @Override
    public Result<Object> delete(String[] path) {
        return null;
    }

    @Override
    public Result<Object> rename(String path, String newName) {
        return null;
    }

    @Override
    public Result<DiskFileInfo> searchFile(String path, String keyword, int size) {
        return null;
    }

    @Override
    public Result<byte[]> getPreviewData(FileItem fileItem) {
        return null;
    }

    @Override
    public Result<Bitmap> getPreviewBitmapBySize(FileItem item, int width, int height) {
        return null;
    }

    @Override
    public int getPageCount() {
        return PAGE_SIZE;
    }

}
