package com.lenovo.leos.cloud.lcp.common.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers: copy, read whole or in part, and quiet close.
 */
public final class IOUtil {
    private static final String TAG = "IOUtil";
    private static final int BUFFER_SIZE = 8 * 1024;
    private static final String DEFAULT_CHARSET = "UTF-8";

    private IOUtil() {
    }

    /**
     * Closes each one that is not null; a failure to close is only logged.
     */
    public static void close(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                    LogUtil.w(TAG, "close failed", e);
                }
            }
        }
    }

    /**
     * Closes on another thread, for streams whose close may block (a cut network connection).
     */
    public static void asynchronousClose(final Closeable closeable) {
        if (closeable == null) {
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                close(closeable);
            }
        }, "IOUtil-close");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Copies everything from in to out and closes both.
     */
    public static long fromTo(InputStream in, OutputStream out) throws IOException {
        return fromTo(in, out, true);
    }

    /**
     * Copies everything from in to out; closes both when close is set.
     *
     * @return the number of bytes copied
     */
    public static long fromTo(InputStream in, OutputStream out, boolean close) throws IOException {
        long total = 0;
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
            }
            out.flush();
        } finally {
            if (close) {
                close(in, out);
            }
        }
        return total;
    }

    /**
     * Writes the stream into the file (made anew).
     *
     * @return the number of bytes written
     */
    public static long write(InputStream in, File file, boolean closeInput) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            return fromTo(in, out, false);
        } finally {
            close(out);
            if (closeInput) {
                close(in);
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String read(InputStream in) throws IOException {
        return readText(in);
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readText(InputStream in) throws IOException {
        return readText(in, DEFAULT_CHARSET);
    }

    /**
     * Reads the whole stream as text in the charset given (UTF-8 when null) and closes it.
     */
    public static String readText(InputStream in, String charset) throws IOException {
        if (in == null) {
            return null;
        }
        byte[] bytes = readBytes(in);
        return new String(bytes, charset == null ? DEFAULT_CHARSET : charset);
    }

    /**
     * Reads the whole stream and closes it.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        return readFully(in, 0, true);
    }

    /**
     * Reads exactly length bytes (fewer only when the stream ends first) and closes the stream.
     */
    public static byte[] readBytes(InputStream in, int length) throws IOException {
        return readBytes(in, length, true);
    }

    /**
     * Reads exactly length bytes (fewer only when the stream ends first); the rest of the stream
     * stays unread. Closes the stream when close is set.
     */
    public static byte[] readBytes(InputStream in, int length, boolean close) throws IOException {
        try {
            byte[] data = new byte[Math.max(length, 0)];
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n == -1) {
                    break;
                }
                off += n;
            }
            if (off == data.length) {
                return data;
            }
            byte[] part = new byte[off];
            System.arraycopy(data, 0, part, 0, off);
            return part;
        } finally {
            if (close) {
                close(in);
            }
        }
    }

    /**
     * Reads to the end of the stream; sizeHint (when above 0) sizes the first buffer.
     */
    public static byte[] readFully(InputStream in, long sizeHint, boolean close) throws IOException {
        try {
            int initial = sizeHint > 0 && sizeHint < Integer.MAX_VALUE ? (int) sizeHint : BUFFER_SIZE;
            ByteArrayOutputStream out = new ByteArrayOutputStream(initial);
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            if (close) {
                close(in);
            }
        }
    }

    public static byte[] readFully(InputStream in, int sizeHint, boolean close) throws IOException {
        return readFully(in, (long) sizeHint, close);
    }
}
