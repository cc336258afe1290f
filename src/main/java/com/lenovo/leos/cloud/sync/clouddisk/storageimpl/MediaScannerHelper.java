package com.lenovo.leos.cloud.sync.clouddisk.storageimpl;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.clouddisk.utils.SqlUtils;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class MediaScannerHelper {
	private final static String TAG = "MediaScannerHelper";
	public static final String MNT_MEDIA_RW = "media_rw";
	public static final String FORMAT = "format";
	
	/**
	 * Scan all files in <code>paths</code>
	 * 
	 * @param context
	 * @param paths
	 *            - The file paths need to be scanned
	 */
	public static void scanFile(Context context, LinkedHashSet<String> paths) {
		LogUtil.i(TAG, "scanFile :: paths size = " + (paths == null ? 0 : paths.size()));
		if (paths == null || paths.isEmpty()) {
			LogUtil.w(TAG, "scanFile :: paths is empty!!!");
			return;
		}

		// The directory entries that fetchAllPath adds are handled by the filter, so only file
		// paths reach the scanner.
		final String[] pathsArray = filterOtgAndScanFolder(context, paths)
				.toArray(new String[0]);

		MediaScannerConnection.scanFile(context.getApplicationContext(),
				pathsArray, null, new MediaScannerConnection.OnScanCompletedListener() {

					@Override
					public void onScanCompleted(final String path, final Uri uri) {
					}
				});
	}

	public static void scanFile(Context context, Collection<? extends String> c) {
		// Copying into a LinkedHashSet drops duplicate paths, keeps their order and leaves the
		// caller's collection unchanged.
		scanFile(context, new LinkedHashSet<String>(c));
	}

	/**
	 * Scan <code>pathFile</code> recurses
	 * 
	 * @param context
	 * @param pathFile
	 *            - The file need to be scanned
	 */
	public static void scanFile(Context context, File pathFile) {
		// isOtgFile returns false for null, so a null file still reaches the null check below.
		if (isOtgFile(pathFile)) {
			return;
		}
		LinkedHashSet<String> dirs = new LinkedHashSet<String>();
		if (pathFile == null) {
			LogUtil.w(TAG, "scanFile :: file is null");
			return;
		}
		dirs = fetchAllPath(dirs, pathFile);
		scanFile(context, dirs);
	}

	public static void scanFile(Context context, String pathFile) {
		if (isOtgPath(pathFile)) {
			return;
		}
		scanFile(context, new File(pathFile));
	}

	/*
	 * recurse put all path into set
	 */
	public static LinkedHashSet<String> fetchAllPath(LinkedHashSet<String> dirs, File file) {
		// The parent is added before its children, so a folder always precedes its contents in the
		// set.
		dirs.add(file.getAbsolutePath());
		if (file.isDirectory()) {
			File[] lists = file.listFiles();
			// listFiles returns null for an unreadable directory; its subtree is then skipped.
			if (lists != null) {
				for (File f : lists) {
					fetchAllPath(dirs, f);
				}
			}
		}
		return dirs;
	}

	public static boolean isOtgPath(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		// Substring match anywhere in the path, so "/mnt/media_rw/x/a.jpg" counts as OTG.
		return path.contains(MNT_MEDIA_RW);
	}

	public static boolean isOtgFile(File file) {
		if (file == null) {
			return false;
		}

		return isOtgPath(file.getAbsolutePath());
	}

	public static List<String> removeOtgPath(List<String> srcPaths) {
		if (srcPaths == null || srcPaths.isEmpty()) {
			LogUtil.w(TAG, "removeOtgPath :: paths is empty!!!");
			return srcPaths;
		}
		LogUtil.d(TAG, "removeOtgPath before size = " + srcPaths.size());
		// Removes through the iterator, so the list must support removal; the same list is
		// returned.
		for (Iterator<String> iterator = srcPaths.iterator(); iterator
				.hasNext();) {
			String path = iterator.next();
			if (isOtgPath(path)) {
				iterator.remove();
			}
		}
		LogUtil.d(TAG, "removeOtgPath after size = " + srcPaths.size());
		return srcPaths;
	}

	/*
	 * remove otg paths; folders are scanned directly and removed from the set
	 */
	public static LinkedHashSet<String> filterOtgAndScanFolder(Context context,
			LinkedHashSet<String> paths) {
		if (paths == null || paths.isEmpty()) {
			LogUtil.w(TAG, "filterAndScanFolder :: paths is empty!!!");
			return paths;
		}
		// Directories are written to the media store here and dropped from the set; only plain
		// file paths containing media_rw are dropped as OTG. The caller's set is changed in place.
		for (Iterator<String> iterator = paths.iterator(); iterator.hasNext();) {
			String path = iterator.next();
			File f = new File(path);
			if (f.isDirectory()) {
				scanFolder(context, f);
				iterator.remove();
				continue;
			} else {
				if (isOtgPath(path)) {
					iterator.remove();
					continue;
				}
			}
		}
		return paths;
	}

	/*
	 * insert or update the folder entry in the media store
	 */
	public static Uri scanFolder(Context context, File folder) {
		LogUtil.d(TAG, "scanFolder folder = " + folder);
		Uri folderUri = null;
		if (context == null) {
			return null;
		}
		if (folder == null || !folder.isDirectory()) {
			return null;
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.Files.FileColumns.DATA, folder.getAbsolutePath());
		values.put(MediaStore.Files.FileColumns.TITLE, folder.getName());
		values.put(MediaStore.Files.FileColumns.SIZE, folder.length());
		values.put(MediaStore.Files.FileColumns.DATE_ADDED, folder.lastModified());
		values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, folder.lastModified());
		values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, folder.getName());
		values.put(FORMAT, MtpConstants.FORMAT_ASSOCIATION/* 0x3001 */);

		Uri uri = MediaStore.Files.getContentUri(MVPStorage.extractVolumeName(folder.getAbsolutePath()));

		// The path is escaped and quoted so that a path with an apostrophe cannot break the SQL.
		String where = MediaStore.Files.FileColumns.DATA + " = '"
				+ SqlUtils.sqlEscapeString(folder.getAbsolutePath()) + "'";
		ContentResolver mContentResolver = context.getContentResolver();
		Cursor c = mContentResolver.query(uri,
				new String[] { MediaStore.Files.FileColumns._ID }, where,
				null, null);
		// An existing row for this path is updated instead of inserting a duplicate.
		if (c != null && c.moveToFirst()) {
			long id = c.getLong(c
					.getColumnIndex(MediaStore.Files.FileColumns._ID));
			Uri entry = ContentUris.withAppendedId(uri, id);
			folderUri = entry;
			mContentResolver.update(entry, values, where, null);
		} else {
			try {
				// add a new folder to database
				folderUri = context.getContentResolver().insert(uri, values);
			} catch (Exception e) {
				LogUtil.e(TAG, "scanFolder " + e);
				// If inserting into the volume derived from the path fails, the insert is retried
				// once on the "external" volume; if that also fails, null is returned.
				try {
					folderUri = context.getContentResolver()
							.insert(MediaStore.Files.getContentUri("external"),
									values);
				} catch (Exception e1) {
					LogUtil.e(TAG, "scanFolder2 " + e1);
				}
			}
		}
		return folderUri;
	}

}
