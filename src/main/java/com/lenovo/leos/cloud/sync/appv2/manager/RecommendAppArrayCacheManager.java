/*
 * Keeps a text blob as recommendAppList.json in the app's cache directory. Saving writes UTF-8
 * bytes to a ".temp" file, then renames it onto the real name once the stream is closed. Reading
 * returns the file's text, or an empty string when the file is absent, and clearing deletes both
 * files. getInstance builds a new object on each call, so the files are the only state shared
 * between instances.
 */
package com.lenovo.leos.cloud.sync.appv2.manager;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RecommendAppArrayCacheManager {

	private static final String cacheName = "recommendAppList.json";
	private static final String cacheTempName = "recommendAppList.json.temp";
	private Context mContext;
	private String cachePath;
	
	private RecommendAppArrayCacheManager(Context context) {
		this.mContext = context;
		File cacheDirFile = mContext.getCacheDir();
		// Ends with a separator so file names can be appended directly.
		cachePath = cacheDirFile.getAbsolutePath() + File.separator;
	}
	
	public static RecommendAppArrayCacheManager getInstance(Context context) {
		return new RecommendAppArrayCacheManager(context);
	}
	
	/**
	 * Null or empty content returns early and leaves the existing cache file in place.
	 */
	private void saveCache(String content) {
		if (TextUtils.isEmpty(content)) {
			return;
		}
		File tempCacheFile = new File(cachePath + cacheTempName);
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(tempCacheFile);
			byte[] bytes = content.getBytes("utf-8");
			outputStream.write(bytes);
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
					// The rename runs only after close succeeds, and its boolean result is not
					// checked.
					tempCacheFile.renameTo(new File(cachePath + cacheName));
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * A missing file yields an empty string. A read error returns whatever text was read before
	 * it.
	 */
	private String getCache() {
		StringBuffer cache = new StringBuffer();
		File file = new File(cachePath + cacheName);
		if (!file.exists()) {
			return cache.toString();
		}
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			// Reads the file in 50 KB chunks.
			byte[] buffer = new byte[50 * 1024];
			int len = 0;
			while ((len = inputStream.read(buffer)) != -1) {
				cache.append(new String(buffer, 0, len));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return cache.toString();
	}
	
	public boolean clearCache() {
		File tempCacheFile = new File(cachePath + cacheTempName);
		File file = new File(cachePath + cacheName);
		// Non-short-circuit | runs both deletes. The result is true if either file was removed.
		return tempCacheFile.delete() | file.delete();
	}
	
}
