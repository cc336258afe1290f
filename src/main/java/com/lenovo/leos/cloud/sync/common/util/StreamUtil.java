package com.lenovo.leos.cloud.sync.common.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads whole streams into text or bytes and closes streams quietly.
 */
public class StreamUtil {
    private static final int BUFFER_SIZE = 8 * 1024;

    public static String read(InputStream in) throws IOException {
        return read(in, "UTF-8");
    }

    /**
     * Reads the stream to its end and closes it. A null stream reads as an empty string.
     */
    public static String read(InputStream in, String charset) throws IOException {
        if (in == null) {
            return "";
        }
        return new String(readBytes(in), charset);
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            fromTo(in, out);
        } finally {
            close(in);
        }
        return out.toByteArray();
    }

    /**
     * Copies until the input ends. Neither stream is closed.
     */
    public static void fromTo(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    public static void close(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            // closing quietly
        }
    }

    /**
     * Closes on a new thread: closing a network stream can block until the peer answers.
     */
    public static void asynchronousClose(final Closeable c) {
        if (c == null) {
            return;
        }
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                close(c);
            }
        });
    }
}
