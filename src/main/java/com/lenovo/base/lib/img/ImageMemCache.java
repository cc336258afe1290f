/*
 * Keeps one process-wide LRU memory cache of drawables keyed by URL string. Its capacity in bytes
 * is fixed once, at class load, from the heap limit and Glide's memory size calculator. Entries
 * are weighted by bitmap bytes, and lookups drop entries whose bitmap has been recycled.
 */
package com.lenovo.base.lib.img;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import androidx.collection.LruCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;

public class ImageMemCache {
	// 全局内存缓存
	private static final LruCache<String, Drawable> globalDrawableCache = new LruCache<String, Drawable>(
			getGlobalDrawableCachePoolSize()) {

		@Override
		protected int sizeOf(String key, Drawable value) {
			// Weights are in bytes to match the byte capacity. From API 19, getAllocationByteCount
			// counts the whole backing allocation, which can exceed getByteCount for reused
			// bitmaps.
			if (value instanceof BitmapDrawable) {
				final Bitmap bm = ((BitmapDrawable)value).getBitmap();
				if (Build.VERSION.SDK_INT >= 19)
					return bm.getAllocationByteCount();
				else
					return bm.getByteCount();
			}
			// non-bitmap drawables are counted as 1 MB
			return 1048576;
		}

	};
	
	/**
	 * Starts from a sixteenth of the maximum heap, for example 256 MB gives 16 MB. Glide's size
	 * replaces it when that size is positive and either smaller or the heap figure went negative
	 * in the int cast. This runs during static init, so if TheApp.getApp() is still null the heap
	 * fraction is kept.
	 */
	private static int getGlobalDrawableCachePoolSize() {
		int size = (int)(Runtime.getRuntime().maxMemory() / 16);
		final Application app = TheApp.getApp();
		if (app != null) {
			int ms = 0;
			
			// On a NullPointerException ms stays 0, so the heap-based size is used.
			try {
				ms = new MemorySizeCalculator.Builder(app).build().getMemoryCacheSize();
			} catch (NullPointerException e) {
				LogHelper.w("", e);
			}
			
			if (ms > 0 && (size < 0 || size > ms)) {
				size = ms;
			}
		}
		
		LogHelper.d("ImageMemCache: " + size + " maxmemory:" + Runtime.getRuntime().maxMemory());
		return size;
	}
	
	/**
	 * Null or empty URLs return null without touching the cache; a hit also marks the entry most
	 * recently used.
	 */
	public final static Drawable getCachedDrawable(String url) {
		if (TextUtils.isEmpty(url)) {
			LogHelper.w("TheApp", "getCachedDrawable url is null, return null");
			return null;
		}
		// 从全局缓存中查找
		Drawable d = globalDrawableCache.get(url);
		if (d != null) {
			// 如果Bitmap被回收了，remove
			if (d instanceof BitmapDrawable) {
				Bitmap b = ((BitmapDrawable) d).getBitmap();
				// Removing the recycled entry stops it from being returned and frees its weight
				// from the size total.
				if (b == null || b.isRecycled()) {
					globalDrawableCache.remove(url);
					return null;
				}
			}
			return d;
		}

		return null;
	}

	/**
	 * Adding an entry may evict least recently used entries until the byte total fits the
	 * capacity.
	 */
	public final static void cacheDrawable(String url, Drawable d) {
		globalDrawableCache.put(url, d);
	}

	/**
	 * Returns the summed sizeOf weights, that is bytes, not the number of entries.
	 */
	public static int getCachedDrawableSize() {
		return globalDrawableCache.size();
	}
}
