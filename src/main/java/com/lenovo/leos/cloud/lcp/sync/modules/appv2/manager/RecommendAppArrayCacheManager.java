/*
 * Persists one UTF-8 string in the app's cache directory and reads it back. It writes a temporary
 * file first, so a failed write leaves the previous cache file untouched. getInstance builds a new
 * object on each call, and instances share nothing except the two fixed file names.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RecommendAppArrayCacheManager {
	private static final String cacheName = "recommendAppList.json";
	private static final String cacheTempName = "recommendAppList.json.temp";
	private String cachePath;
	private Context mContext;
	private RecommendAppArrayCacheManager(Context context) {
		mContext = context;
		cachePath = mContext.getCacheDir().getAbsolutePath() + File.separator;
	}

	public static RecommendAppArrayCacheManager getInstance(Context context){
		return new RecommendAppArrayCacheManager(context);
	}
	/**
	 * Null or empty input is ignored, so this cannot blank the cache; clearCache removes it
	 * instead.
	 */
	public void saveCache(String cache) {
		if(TextUtils.isEmpty(cache)){
			return;
		}
		OutputStream fout = null;
		boolean written = false;
		File toSavefd = new File(cachePath + cacheTempName);
		try {
			fout = new FileOutputStream(toSavefd);
			fout.write(cache.getBytes("utf-8"));
			fout.flush();
			written = true;
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(fout != null){
				try {
					fout.close();
					// The temp file is renamed over the cache name only after the stream closes;
					// if close throws or the write failed, no rename happens.
					if (written) {
						toSavefd.renameTo(new File(cachePath + cacheName));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns an empty string when no cache file exists, or when reading fails, since text is only
	 * appended after the whole file has been read.
	 */
	public String getCache() {
		String cache = "";
		StringBuffer sb = new StringBuffer();
		InputStream fin = null;
		try {
			File cachefd = new File(cachePath + cacheName);
			if(!cachefd.exists()){
				return cache;
			}
			fin = new FileInputStream( cachefd );
			// The file is collected in 50 KB chunks and decoded once at the end, so a multi-byte
			// UTF-8 character split across chunks still decodes intact.
			byte[] cachebyte = new byte[1024*50];
			int readlen = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			while( ( (readlen = fin.read(cachebyte)) != -1)  ){
				bos.write(cachebyte, 0, readlen);
			}
			sb.append(new String(bos.toByteArray(), "utf-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(fin != null){
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
	
	public boolean clearCache(){
		File tempFd = new File(cachePath + cacheTempName);
		File cacheFd = new File(cachePath + cacheName);
		// The non-short-circuit | makes both deletes run; the result is true if either file was
		// removed.
		return tempFd.delete() | cacheFd.delete();
	}
}
