package com.lenovo.leos.cloud.lcp.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * CRC32 and Adler32 checksums, as numbers or as their decimal text.
 */
public final class CrcAdlerUtil {
    private static final String TAG = "CrcAdlerUtil";

    private CrcAdlerUtil() {
    }

    public static String crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return String.valueOf(crc.getValue());
    }

    public static String adler32(byte[] data) {
        return String.valueOf(computeAdler32(data));
    }

    public static long computeAdler32(byte[] data) {
        Adler32 adler = new Adler32();
        adler.update(data);
        return adler.getValue();
    }

    /** Adler32 of the whole stream, which is closed afterwards. */
    public static long computeAdler32(InputStream in) throws IOException {
        return compute(new Adler32(), in);
    }

    private static long compute(Checksum checksum, InputStream in) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                checksum.update(buffer, 0, n);
            }
            return checksum.getValue();
        } finally {
            IOUtil.close(in);
        }
    }

    /** Adler32 of the file's content as text; null when it cannot be read. */
    public static String getAdlerByFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return String.valueOf(computeAdler32(new FileInputStream(file)));
        } catch (IOException e) {
            LogUtil.w(TAG, "adler of " + file + " failed", e);
            return null;
        }
    }

    public static String getAdlerByFile(String path) {
        return path == null ? null : getAdlerByFile(new File(path));
    }
}
