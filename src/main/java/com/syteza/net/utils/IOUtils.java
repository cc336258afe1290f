package com.syteza.net.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

/**
 * File and checksum helpers of the transfers.
 */
public final class IOUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private IOUtils() {
    }

    public static char[] encodeHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = HEX[(data[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[data[i] & 0xf];
        }
        return out;
    }

    /** CRC-32 of the whole file. */
    public static long calcCrc(File file) {
        return calcCrc(file, 0, file.length() - 1);
    }

    /** CRC-32 of the bytes start..end (both included); an unreadable file throws UncheckedIOException. */
    public static long calcCrc(File file, long start, long end) {
        CRC32 crc = new CRC32();
        try {
            readRange(file, start, end, (buf, len) -> crc.update(buf, 0, len));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return crc.getValue();
    }

    /** MD5 (hex) of the bytes start..end (both included); an unreadable file throws UncheckedIOException. */
    public static String calcFileMD5(File file, long start, long end) {
        try {
            MessageDigest md5 = digest("MD5");
            readRange(file, start, end, (buf, len) -> md5.update(buf, 0, len));
            return new String(encodeHex(md5.digest()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** SHA-256 (hex) of the file. */
    public static String calcFileSha256(File file) throws IOException {
        return calcFileSha256(new FileInputStream(file));
    }

    /** SHA-256 (hex) of the stream, which is read to its end and closed. */
    public static String calcFileSha256(InputStream in) throws IOException {
        MessageDigest sha = digest("SHA-256");
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                sha.update(buf, 0, len);
            }
        } finally {
            in.close();
        }
        return new String(encodeHex(sha.digest()));
    }

    public static boolean createFolder(String path) {
        if (path == null) {
            return false;
        }
        File folder = new File(path);
        return folder.isDirectory() || folder.mkdirs();
    }

    /** Deletes the file or folder with all it holds; true when nothing is left. */
    public static boolean delFileOrFolder(String path) {
        return path == null || delFileOrFolder(new File(path));
    }

    private static boolean delFileOrFolder(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delFileOrFolder(child);
                }
            }
        }
        return file.delete() || !file.exists();
    }

    private interface Chunk {
        void take(byte[] buf, int len);
    }

    private static void readRange(File file, long start, long end, Chunk chunk) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            raf.seek(start);
            long left = end - start + 1;
            byte[] buf = new byte[8192];
            while (left > 0) {
                int len = raf.read(buf, 0, (int) Math.min(buf.length, left));
                if (len < 0) {
                    break;
                }
                chunk.take(buf, len);
                left -= len;
            }
        } finally {
            raf.close();
        }
    }

    private static MessageDigest digest(String algorithm) throws IOException {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
