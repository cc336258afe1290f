/*
 * Lists audio tracks from Android's MediaStore audio tables as one flat, paged list, with internal
 * rows ahead of external rows. getFileList counts rows in each table, maps the combined offset
 * onto one or both tables, and converts each row through readRow, which drops rows whose file is
 * missing. Only listing and the page size are implemented; the other DiskManager methods return
 * null.
 */
package com.lenovo.leos.cloud.sync.disk.manager.impl;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.disk.manager.DiskManager;
import com.lenovo.leos.cloud.sync.disk.mode.DiskFileInfo;
import com.lenovo.leos.cloud.sync.disk.mode.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 音乐管理器
 */
public class MusicDiskMgrImpl implements DiskManager {
	
	/**
	 * Page size passed in as total by the three-argument getFileList.
	 */
	private static final int PAGE_SIZE = 2000;
    
    private static class SingletonHolder {
        private static final MusicDiskMgrImpl INSTANCE = new MusicDiskMgrImpl();
    }
    public static final MusicDiskMgrImpl getInstance() { return SingletonHolder.INSTANCE; }

    @Override
	public Result<DiskFileInfo> getFileList(String dir, int offset, int count) {
		// The third argument is forwarded as desc, which is never read; total comes from
		// getPageCount.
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
        // Stays 2 if either count query returns no row; only the full listing path sets 0.
        res.resultCode = 2;

        Cursor cursor = null;
        String[] columns = {MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED,
        		MediaStore.MediaColumns.DATA};
        // The three MIME types fill the three placeholders of the where clause, so an internal row
        // matches when its type is any one of them.
        String[] arguments = {"audio/mpeg", "audio/x-ms-wma", "audio/aac"};
        String where = MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                + MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                + MediaStore.Files.FileColumns.MIME_TYPE + "=?";
        
        // First get total by internal and expternal.
        int internal = 0, external = 0;
        cursor = resolver.query(
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                new String[] { "count(*) AS count" },
                where, arguments, null);
        if (cursor.moveToFirst()) {
            internal = cursor.getInt(0);
            cursor.close();
        } else {
        	cursor.close();
        	return res;
        }
        
        // This count passes no selection, so it counts every row of the external audio table; both
        // external listings below also pass a null selection.
        cursor = resolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "count(*) AS count" },
                null, null, null);
        if (cursor.moveToFirst()) {
            external = cursor.getInt(0);
            cursor.close();
        } else {
        	cursor.close();
        	return res;
        }
        
        // Holds the total across both tables, not the size of this page.
        diskFileInfo.setCount(internal + external);
        
        List<FileItem> fileList = new ArrayList<FileItem>();
        // If internal out, to query external
        if (offset < internal) {
            // LIMIT and OFFSET ride on the sort-order string, so the provider's SQL pages the rows
            // in _ID order.
            cursor = resolver.query(
                    MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                    columns,
                    where, arguments, MediaStore.Audio.Media._ID + " asc"
                    + " LIMIT " + total + " OFFSET " + offset);
            // Reduced by the rows returned, not the items kept, so rows rejected by readRow
            // shorten the page.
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
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        columns,
                        null, null, MediaStore.Audio.Media._ID + " asc"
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
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    columns,
                    null, null, MediaStore.Audio.Media._ID + " asc"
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
     * Reads the DATA column, index 2 of columns; size and time come from the file itself rather
     * than the other columns. Returns null unless the path names an existing regular file.
     * Example: "/music/a.mp3" gives name "a.mp3" and path "/music/".
     */
    private FileItem readRow(Cursor cursor) {
    	String path = cursor.getString(2);
        File file = null;
        if ((file = new File(path)).exists() && file.isFile()) {
        	FileItem fileItem = new FileItem();
        	fileItem.setDirectory(false);
        	fileItem.setSize(file.length());
        	fileItem.setLastModifyTime(file.lastModified());
        	int lastSlash = path.lastIndexOf('/');
        	if (lastSlash >= 0){
                fileItem.setName(path.substring(lastSlash + 1));
                fileItem.setPath(path.substring(0, lastSlash + 1));
            } else {
                fileItem.setName(path);
                fileItem.setPath("/");
            }
	        fileItem.setType(StringUtils.getFileExtension(path));
	        fileItem.setThumbExist(false);
	        // Joins the path hash and the modification time, so the revision changes whenever the
	        // file is modified.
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
