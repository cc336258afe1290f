/*
 * Loads images as drawables from HTTP URLs or local URIs and feeds two caches: CacheManager's file
 * cache, with ImageMemCache as the fallback when the file write fails. The getFromUrl overloads
 * choose the HTTP path when the string starts with "http" and the local path otherwise. For a
 * cancelable load, a caller first takes an HttpGet from prepareGetFromUrl, keeps it, and then
 * passes it to getFromUrl or downloadFromHttp. After an HTTP load the file write is queued on a
 * background thread, so the drawable returns without waiting. getFromFileCache reads those stored
 * bytes back.
 */
package com.lenovo.base.lib.img;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.cache.CacheManager;
import com.lenovo.base.lib.net.HTTPRequest;
import com.lenovo.base.lib.net.HttpResult;
import com.lenovo.base.lib.util.NamedThreadFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public final class ImageRemoteLoader {
	private static final String TAG = "ImageRemoteLoader";

	/**
	 * One thread runs the cache writes one at a time, in the order they were queued.
	 */
	private static final ExecutorService executorServiceForCache = Executors.newFixedThreadPool(1,
			new NamedThreadFactory("ImageLoader4Cache"));

	private ImageRemoteLoader() {
	}

	private static HttpGet prepareLoadFromHttp(String imgUrl) {
		if (TextUtils.isEmpty(imgUrl)) {
			return null;
		}

		return HTTPRequest.prepareCancelableGETImage(imgUrl, null);
	}

	/**
	 * Returns true only for status 200 with a successful file write. Only then, and only when
	 * decode is set, is the image decoded into the memory cache; a failed decode does not change
	 * the result. Request errors are logged and give false.
	 */
	public static boolean downloadFromHttp(HttpGet httpGet, String imgUrl, boolean decode) {
		if (httpGet == null)
			return false;
		
		try {
			HttpResult ret = HTTPRequest.cancelableGETImage(httpGet);
			if (ret.code == HttpStatus.SC_OK) {
				boolean ifSuccess = CacheManager.writeCacheData(imgUrl, ret.bytes);
				if (decode && ifSuccess) {
					final Bitmap bm = ImageUtil.decodeByteArray(ret.bytes);
					if (bm != null)
						ImageMemCache.cacheDrawable(imgUrl, ImageUtil.createDrawable(bm));
				}
				return ifSuccess;
			}
		} catch (Exception e) {
			LogHelper.d(TAG, "downloadFromHttp", e);
		}
		
		return false;
	}
	
	/**
	 * Decodes at full size and returns the drawable at once while the file write is queued.
	 * Nine-patch drawables are returned but never cached.
	 */
	private static Drawable loadFromHttp(HttpGet httpGet, String imgUrl) {
		if (httpGet == null) {
			return null;
		}

		try {
			HttpResult ret = HTTPRequest.cancelableGETImage(httpGet);
			if (ret.code == HttpStatus.SC_OK) {
				LogHelper.d(TAG, "loadFromHttp " + ret.bytes.length);

				Bitmap mBack = ImageUtil.decodeByteArray(ret.bytes);
				if (mBack == null) {
					return null;
				}

				final Drawable d = ImageUtil.createDrawable(mBack);
				if (NinePatchDrawable.class.isInstance(d)) {
					LogHelper.i(TAG, "ninePatch image:" + imgUrl);
				} else if (d != null) {
					Runnable writeImageRunnable = new Runnable() {
						@Override
						public void run() {
							// If the file write fails, the drawable is kept in memory instead, so
							// the next lookup can still find it.
							if (!CacheManager.writeCacheData(imgUrl, ret.bytes)) {
								// 写文件不成功，一次性缓存到内存
								ImageMemCache.cacheDrawable(imgUrl, d);
							}
						}
					};
					executorServiceForCache.execute(writeImageRunnable);
				}

				return d;
			}
		} catch (Exception e) {
			LogHelper.d(TAG, "loadImageFromUrl", e);
		}

		return null;
	}

	/**
	 * Same flow as the HttpGet overload but with a non-cancelable request; a dstRect makes the
	 * decode target its width and height.
	 */
	private static Drawable loadFromHttp(String imgUrl, Rect dstRect) {
		if (TextUtils.isEmpty(imgUrl)) {
			return null;
		}

		try {
			HttpResult ret = HTTPRequest.GETImage(imgUrl, null);
			if (ret.code == HttpStatus.SC_OK) {
				Bitmap mBack;
				if (dstRect != null) {
					mBack = ImageUtil.decodeByteArray(ret.bytes, dstRect.width(), dstRect.height());
				} else {
					mBack = ImageUtil.decodeByteArray(ret.bytes);
				}

				if (mBack == null) {
					return null;
				}

				final Drawable d = ImageUtil.createDrawable(mBack);
				if (NinePatchDrawable.class.isInstance(d)) {
					LogHelper.i(TAG, "ninePatch image:" + imgUrl);
				} else if (d != null) {
					Runnable writeImageRunnable = new Runnable() {
						@Override
						public void run() {
							if (!CacheManager.writeCacheData(imgUrl, ret.bytes)) {
								// 写文件不成功，一次性缓存到内存
								ImageMemCache.cacheDrawable(imgUrl, d);
							}
						}
					};
					executorServiceForCache.execute(writeImageRunnable);
				}

				return d;
			}
		} catch (Exception e) {
			LogHelper.d(TAG, "loadImageFromUrl", e);
		}

		return null;
	}

	/**
	 * Resource, content and file URIs, and plain paths, each resolve to a drawable. Any failure is
	 * logged and gives null.
	 */
	private static Drawable loadFromLocal(final String uriString, final Rect dstrect) {
		if (TextUtils.isEmpty(uriString))
			return null;

		Drawable d = null;
		final Uri uri = Uri.parse(uriString);

		final String scheme = uri.getScheme();
		if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
			// resolve android.resource://package/id or android.resource://package/type/name
			try {
				final Resources res = TheApp.getResources();
				int uriPath = 0;

				final List<String> pathSegments = uri.getPathSegments();
				if (pathSegments == null) {
					throw new FileNotFoundException("No path: " + uri);
				} else if (pathSegments.size() == 1) {
					try {
						uriPath = Integer.parseInt(pathSegments.get(0));
					} catch (NumberFormatException e) {
						throw new FileNotFoundException("Single path segment is not a resource ID: " + uri);
					}
				} else if (pathSegments.size() == 2) {
					uriPath = res.getIdentifier(pathSegments.get(1), pathSegments.get(0), uri.getAuthority());
				} else {
					throw new FileNotFoundException("More than two path segments: " + uri);
				}
				if (uriPath == 0) {
					throw new FileNotFoundException("No resource found for: " + uri);
				}
				d = res.getDrawable(uriPath);
			} catch (Exception e) {
				d = null;
				LogHelper.w("ImageRemoteLoader", "Unable to open content: " + uri, e);
			}
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)) {
			// The stream is closed in finally, so it is released even when decoding throws.
			InputStream stream = null;
			try {
				stream = TheApp.getApp().getContentResolver().openInputStream(uri);
				d = Drawable.createFromStream(stream, null);
			} catch (Exception e) {
				LogHelper.w("ImageRemoteLoader", "Unable to open content: " + uri, e);
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						LogHelper.w("ImageRemoteLoader", "Unable to close content: " + uri, e);
					}
				}
			}
		} else {
			// Any other scheme, or none, treats the whole string as a file path.
			d = Drawable.createFromPath(uri.toString());
		}

		if (d != null) {
			if (dstrect == null) {
				return d;
			}
			// With a target rect, the drawable is trimmed to that size and rewrapped as a
			// BitmapDrawable.
			return new BitmapDrawable(TheApp.getResources(), ImageUtil.trim(d, dstrect.width(), dstrect.height()));
		} else {
			return null;
		}
	}

	public static Drawable getFromFileCache(String imageUrl) {
		return getFromFileCache(imageUrl, null);
	}

	/**
	 * A missing or zero-length cache entry gives null; otherwise the bytes are decoded, scaled to
	 * dstRect when one is given.
	 */
	public static Drawable getFromFileCache(String imageUrl, Rect dstRect) {
		Drawable drawable = null;
		byte[] cacheData = CacheManager.readCacheData(imageUrl);
		if (cacheData != null && cacheData.length > 0) {
			LogHelper.d(TAG, "Get Cached image Bytes:" + cacheData.length + " for " + imageUrl);
			if (dstRect != null) {
				drawable = ImageUtil.createDrawable(cacheData, dstRect.width(), dstRect.height());
			} else {
				drawable = ImageUtil.createDrawable(cacheData);
			}

			if (NinePatchDrawable.class.isInstance(drawable)) {
				LogHelper.i(TAG, "ninePatch cache image:" + imageUrl);
			}
		}

		return drawable;
	}

	public static Drawable getFromUrl(String imageUrl) {
		return getFromUrl(imageUrl, null);
	}

	private static Drawable getFromUrl(String imageUrl, Rect dstRect) {
		try {
			// A null imageUrl throws here, which is caught and logged, and null is returned. The
			// prefix test also matches "https".
			if (imageUrl.startsWith("http")) {
				return loadFromHttp(imageUrl, dstRect);
			} else {
				return loadFromLocal(imageUrl, dstRect);
			}
		} catch (Exception e) {
			LogHelper.e("", "", e);
		}

		return null;
	}

	/**
	 * Returns null for strings that don't start with "http", so callers only get a request to keep
	 * for HTTP loads.
	 */
	public static HttpGet prepareGetFromUrl(String imageUrl) {
		try {
			if (imageUrl.startsWith("http")) {
				return prepareLoadFromHttp(imageUrl);
			}
		} catch (Exception e) {
			LogHelper.e("", "", e);
		}
		
		return null;
	}

	/**
	 * For non-HTTP strings the httpGet is not used and the local image loads at its own size.
	 */
	public static Drawable getFromUrl(HttpGet httpGet, String imageUrl) {
		try {
			if (imageUrl.startsWith("http")) {
				return loadFromHttp(httpGet, imageUrl);
			} else {
				return loadFromLocal(imageUrl, null);
			}
		} catch (Exception e) {
			LogHelper.e("", "", e);
		}

		return null;
	}

}
