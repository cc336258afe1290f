/*
 * Static helpers for bookmark sync. buildMarkChecksum turns a URL and favicon into a checksum
 * string, using getBytes for the UTF-8 encoding. getBookmarkURIRoller builds the request URI
 * roller from the current Lenovo ID and the app config server.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.util;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.CrcAdlerUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;

/**
 * <p>
 * 书签同步切片工具类.
 * </p>
 */
public final class BookmarkUtil {
	private BookmarkUtil() {
	}

	/**
	 * <p>
	 * 计算（若url与favicon均为空，将抛出非法参数异常）
	 * </p>
	 * 
	 * @param url
	 *            the url
	 * @param favicon
	 *            the favicon
	 * @return the checksum.
	 * @throws IllegalArgumentException
	 *             if both params are empty.
	 */
	public static String buildMarkChecksum(String url, String favicon) {
		// Only the case where both are empty is rejected. If just one is null, string
		// concatenation inserts the text "null", so url "a" with a null favicon hashes "anull".
		if (TextUtils.isEmpty(url) && TextUtils.isEmpty(favicon)) {
			throw new IllegalArgumentException("url and favicon is empty");
		}

		byte[] data = getBytes(url + favicon);
		String crc32 = CrcAdlerUtil.crc32(data);
		String adler32 = CrcAdlerUtil.adler32(data);
		// The CRC32 and Adler-32 strings are joined in that order, with no separator.
		return crc32 + adler32;
	}

	public static URIRoller getBookmarkURIRoller(Context ctx, String url) {
		LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
		URIRoller uriRoller = new BizURIRoller(LDSUtil.getAppConfigServer(),
				url, lenovoId, "sync-api.example");
		return uriRoller;
	}

	/**
	 * Returns null for a null argument. Otherwise it encodes toString() as UTF-8, which Java
	 * always supports, and wraps any encoding failure in IllegalArgumentException.
	 */
	public static byte[] getBytes(Object obj) {
		byte[] bytes = null;
		if (obj == null) {
			return bytes;
		}
		String string = obj.toString();
		try {
			bytes = string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);
		}
		return bytes;
	}
}
