package com.lenovo.leos.cloud.sync.app.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream helpers of the app backup code. */
public final class IOUtils {
    private static final int BUFFER_SIZE = 8192;

    private IOUtils() {
    }

    /** Closes each non-null stream, ignoring failures, so a finally block never throws. */
    public static void cleanup(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                    android.util.Log.w("IOUtils", "close failed: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Copies the stream into the file, replacing what the file held; the parent folder is made
     * when missing. With closeInput the input stream is closed afterwards too.
     */
    public static void write(InputStream in, File file, boolean closeInput) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            cleanup(out);
            if (closeInput) {
                cleanup(in);
            }
        }
    }
}
