package com.lenovo.leos.cloud.lcp.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex.
 */
public final class MD5Util {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private MD5Util() {
    }

    private static MessageDigest md5Digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String bufferToHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }

    /** MD5 of the text's UTF-8 bytes; null for null. */
    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            return bufferToHex(md5Digest().digest(text.getBytes("UTF-8")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getFileMD5String(File file) throws IOException {
        MessageDigest digest = md5Digest();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        } finally {
            IOUtil.close(in);
        }
        return bufferToHex(digest.digest());
    }
}
