/*
 * Copies byte and char streams through a buffer, reads a whole stream into a String, and wraps an
 * OutputStream so that each call runs under a lock. readText decodes bytes with an
 * InputStreamReader and copies the chars into a StringWriter through the char io overload. None of
 * these methods close or flush the streams they are given.
 */
package com.lenovo.base.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * @exclude
 */
public class StreamUtil {
    private static final int DEFAULT_BUFFER_SIZE = 8 * 1024;

    public static void io(InputStream input, OutputStream output) throws IOException {
        io(input, output, -1);
    }

    public static void io(InputStream input, OutputStream output, int buffSize) throws IOException {
        // -1 selects the 8 KB default; any other value is used as the array length as it stands.
        // The loop ends only when read returns -1.
        byte[] buffer = new byte[buffSize == -1 ? DEFAULT_BUFFER_SIZE : buffSize];
        for (int n; (n = input.read(buffer)) >= 0; ) {
            output.write(buffer, 0, n);
        }
    }

    public static void io(Reader input, Writer output) throws IOException {
        io(input, output, -1);
    }

    public static void io(Reader input, Writer output, int buffSize) throws IOException {
        // The char default is half of DEFAULT_BUFFER_SIZE, that is 4096 chars, which is 8 KB at
        // two bytes per char.
        char[] buffer = new char[buffSize == -1 ? DEFAULT_BUFFER_SIZE / 2 : buffSize];
        for (int n; (n = input.read(buffer)) >= 0; ) {
            output.write(buffer, 0, n);
        }
    }

    public static OutputStream synchronizedOutputStream(final OutputStream out) {
        return new SynchronizedOutputStream(out);
    }

    /**
     * Giving the same lock to several wrappers, or to code that synchronizes on it, makes their
     * writes exclusive of each other.
     */
    public static OutputStream synchronizedOutputStream(OutputStream out, Object lock) {
        return new SynchronizedOutputStream(out, lock);
    }

    public static String readText(InputStream in) throws IOException {
        return readText(in, null, -1);
    }

    public static String readText(InputStream in, String charset) throws IOException {
        return readText(in, charset, -1);
    }

    public static String readText(InputStream in, String charset, int bufferSize) throws IOException {
        // A null charset uses the platform default; an unknown charset name throws
        // UnsupportedEncodingException.
        Reader reader = charset == null ? new InputStreamReader(in) : new InputStreamReader(in, charset);
        return readText(reader, bufferSize);
    }

    public static String readText(Reader reader) throws IOException {
        return readText(reader, -1);
    }

    public static String readText(Reader reader, int bufferSize) throws IOException {
        StringWriter sw = new StringWriter();
        io(reader, sw, bufferSize);
        return sw.toString();
    }

    /**
     * Each write, flush and close holds the lock for the whole call, so threads sharing one lock
     * never interleave within a single call. By default the lock is the wrapped stream itself.
     */
    private static class SynchronizedOutputStream extends OutputStream {
        SynchronizedOutputStream(OutputStream out) {
            this(out, out);
        }

        SynchronizedOutputStream(OutputStream out, Object lock) {
            this.out = out;
            this.lock = lock;
        }

        @Override
        public void write(int oneByte) throws IOException {
            synchronized (lock) {
                out.write(oneByte);
            }
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            synchronized (lock) {
                out.write(buffer);
            }
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            synchronized (lock) {
                out.write(buffer, offset, length);
            }
        }

        @Override
        public void flush() throws IOException {
            synchronized (lock) {
                out.flush();
            }
        }

        @Override
        public void close() throws IOException {
            synchronized (lock) {
                out.close();
            }
        }

        private OutputStream out;
        private Object lock;
    }
}
