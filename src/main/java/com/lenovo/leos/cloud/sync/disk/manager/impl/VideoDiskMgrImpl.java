/*
 * Lists the video files known to Android's MediaStore as one flat list that runs through the
 * internal video table and then the external one, paged by a row offset. getFileList counts both
 * tables, reads the requested window from the internal table first and fills any remaining room
 * from the external table. readRow turns each row's file path into a FileItem, but only when that
 * path is an existing regular file on disk. A single instance is created lazily through a holder
 * class.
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

public class VideoDiskMgrImpl implements DiskManager {

	/**
	 * Row count per window that the three-argument getFileList uses, through getPageCount.
	 */
	private static final int PAGE_SIZE = 2000;

	/**
	 * The JVM loads the holder, and so builds the instance, only on the first getInstance call.
	 */
	private static class SingletonHolder {
		private static final VideoDiskMgrImpl INSTANCE = new VideoDiskMgrImpl();
	}

	public static final VideoDiskMgrImpl getInstance() {
		return SingletonHolder.INSTANCE;
	}

	@Override
	public Result<DiskFileInfo> getFileList(String dir, int offset, int limit) {
		// Passes offset on as the starting row and getPageCount() as the window size, so each call
		// reads at most 2000 rows.
		return getFileList(dir, offset, getPageCount(), limit);
	}

	@Override
	public Result<DiskFileInfo> getFileList(String dir, int page, int pageSize, int limit) {
		ContentResolver cr = ContextUtil.getContext().getContentResolver();
		DiskFileInfo diskFileInfo = new DiskFileInfo();
		Result<DiskFileInfo> result = new Result<DiskFileInfo>();
		result.result = diskFileInfo;
		// Code 2 is what the caller sees when a count query returns no row; it becomes 0 only
		// after the list is built.
		result.resultCode = 2;
		String[] projection = {MediaStore.Video.Media.SIZE,
								MediaStore.Video.Media.DATE_MODIFIED,
								MediaStore.Video.Media.DATA,
						};
		// Both tables are counted first, because the internal count decides where the offset falls
		// and the reported total is the sum of the two counts.
		Cursor cur = cr.query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, new String[]{"count(*) AS count"}, null, null, null); 
		if(!cur.moveToFirst()) {
			cur.close();
			return result;
		}
		int countInternal = cur.getInt(0);
		cur.close();
		cur = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"count(*) AS count"}, null, null, null); 
		if(!cur.moveToFirst()) {
			cur.close();
			return result;
		}
		int countExternal = cur.getInt(0);
		cur.close();
		diskFileInfo.setCount(countInternal + countExternal);

		List<FileItem> items = new ArrayList<FileItem>();
		// page is a row offset into internal-then-external order. Example: with 5 internal rows,
		// page 3 and pageSize 4, the internal query returns rows 3 and 4, diff is 2, and the first
		// 2 external rows follow. With page 7, the else branch skips the first 2 external rows.
		if (page < countInternal) {
			cur = cr.query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, projection, null, null, MediaStore.Video.Media._ID + " asc LIMIT " + pageSize + " OFFSET " + page);
			// diff is taken from the raw cursor count before readRow drops missing files, so a
			// window can hold fewer than pageSize items.
			int diff = pageSize - cur.getCount();
			while (cur.moveToNext()) {
				FileItem item = readRow(cur);
				if (item != null) {
					items.add(item);
				}
			}
			cur.close();
			if (diff > 0 && countExternal > 0) {
				cur = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Video.Media._ID + " asc LIMIT " + diff);
				while (cur.moveToNext()) {
					FileItem item = readRow(cur);
					if (item != null) {
						items.add(item);
					}
				}
				cur.close();
			}
		} else {
			cur = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Video.Media._ID + " asc LIMIT " + pageSize + " OFFSET " + (page - countInternal));
			while (cur.moveToNext()) {
				FileItem item = readRow(cur);
				if (item != null) {
					items.add(item);
				}
			}
			cur.close();
		}
		diskFileInfo.setFileList(items);
		diskFileInfo.setDirCount(0);
		result.resultCode = 0;
		return result;
	}

	private FileItem readRow(Cursor cur) {
		// Only column 2 (DATA, the path) is read; size and time come from the File itself.
		String path = cur.getString(2);
		File file = new File(path);
		if (file.exists() && file.isFile()) {
			FileItem item = new FileItem();
			item.setDirectory(false);
			item.setSize(file.length());
			item.setLastModifyTime(file.lastModified());
			// Splits at the last slash: "/sdcard/a.mp4" gives name "a.mp4" and path "/sdcard/"; a
			// path with no slash keeps the whole string as the name and "/" as the path.
			int index = path.lastIndexOf('/');
			if(index >= 0) {
				item.setName(path.substring(index + 1));
				item.setPath(path.substring(0, index + 1));
			} else {
				item.setName(path);
				item.setPath("/");
			}
			item.setType(StringUtils.getFileExtension(path));
			item.setThumbExist(false);
			StringBuilder builder = new StringBuilder();
			// The rev joins the path's hash with the modification millis, so it changes whenever
			// the file is rewritten.
			builder.append(path.hashCode()).append(item.getLastModifyTime());
			item.setRev(builder.toString());
			return item;
		}
		return null;
	}

	@Override
	public Result<DiskFileInfo> getDirectoryList(String dir, int page,
			int pageSize) {
		return null;
	}
	
	@Override
	public Result<DiskFileInfo> getDirectoryList(String dir, int page,
			int pageSize, int order) {
		return null;
	}

	@Override
	public Result<DiskFileInfo> searchFile(String key, String dir, int limit) {
		return null;
	}

	@Override
	public Result<byte[]> getPreviewData(FileItem file) {
		return null;
	}

	@Override
	public Result<Bitmap> getPreviewBitmapBySize(FileItem item,
			int thumbWidth, int thumbHeigth) {
		return null;
	}

	@Override
	public Result<Object> delete(String[] files) {
		return null;
	}

	@Override
	public Result<Object> rename(String oldName, String destName) {
		return null;
	}

	@Override
	public Result<Object> moveFile(String[] oldFile, String destFile) {
		return null;
	}

	@Override
	public Result<Object> createDirectory(String dir, String name) {
		return null;
	}

	@Override
	public int getPageCount() {
		return PAGE_SIZE;
	}
}
