/*
 * Compresses and decompresses gzip data in memory using java.util.zip. Any IOException is rethrown
 * as an IllegalArgumentException, and the byte-array ungzip wraps its input in a stream and
 * delegates to the stream version.
 */
package com.lenovo.leos.cloud.sync.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip工具. 
 */
public final class GzipUtil {

	private static final int BYTE_ARRAY_SIZE = 1024;
	
	/**
	 * 隐藏构造方法，工具类，不希望被构造. 
	 */
	private GzipUtil() {
		super();
	}
	
	/**
	 * 解压数据.
	 * @param in 输入流
	 * @return 获得字节数组
	 */
	public static byte[] ungzip(InputStream in) {

		GZIPInputStream gzipIn = null;
		try {
			// The GZIPInputStream constructor reads the gzip header, so non-gzip input fails here;
			// closing gzipIn in the finally block also closes the caller's stream.
			gzipIn = new GZIPInputStream(in);
			return StreamUtil.readBytes(gzipIn);
		} catch (IOException e) {
			throw new IllegalArgumentException("gzip发生错误", e);
		} finally {
			StreamUtil.close(gzipIn);
		}
	}
	
	/**
	 * 压缩数据.
	 * @param in 输入字节数组
	 * @return 获得字节数组
	 */
	public static byte[] gzip(byte[] in) {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(BYTE_ARRAY_SIZE);
		GZIPOutputStream gzipOut = null;
		try {
			gzipOut = new GZIPOutputStream(baos);
			gzipOut.write(in);
			// finish writes the gzip trailer into baos before toByteArray runs; without it, the
			// returned bytes would be truncated.
			gzipOut.finish();
			gzipOut.flush();
			return baos.toByteArray();
		} catch (IOException e) {
			throw new IllegalArgumentException("gzip发生错误", e);
		} finally {
			StreamUtil.close(baos);
			StreamUtil.close(gzipOut);
		}
	}
	
	/**
	 * 解压数据.
	 * @param in 输入字节数组
	 * @return 获得字节数组
	 */
	public static byte[] ungzip(byte[] in) {
		
		InputStream is = null;
		try {
			is = new ByteArrayInputStream(in);
			
			// Any IllegalArgumentException from the stream version propagates unchanged; closing
			// the ByteArrayInputStream afterwards has no effect on the data.
			return ungzip(is);
		} finally {
			StreamUtil.close(is);
		}
	}
}
