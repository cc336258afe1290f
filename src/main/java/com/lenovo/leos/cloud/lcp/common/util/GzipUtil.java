package com.lenovo.leos.cloud.lcp.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * gzip packing of request bodies and unpacking of answers.
 */
public final class GzipUtil {
    private static final String CHARSET = "UTF-8";

    private GzipUtil() {
    }

    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(bos);
        try {
            gz.write(data);
        } finally {
            gz.close();
        }
        return bos.toByteArray();
    }

    /** The text's UTF-8 bytes, packed. */
    public static byte[] gzip(String text) throws IOException {
        return gzip(text.getBytes(CHARSET));
    }

    public static byte[] gzipString(String text) throws IOException {
        return gzip(text);
    }

    public static byte[] ungzip(byte[] data) throws IOException {
        return IOUtil.readBytes(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    /** Unpacks and reads the result as UTF-8 text. */
    public static String ungzipString(byte[] data) throws IOException {
        try {
            return new String(ungzip(data), CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IOException(e);
        }
    }
}
