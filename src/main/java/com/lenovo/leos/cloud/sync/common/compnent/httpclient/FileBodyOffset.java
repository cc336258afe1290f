package com.lenovo.leos.cloud.sync.common.compnent.httpclient;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A multipart file part that sends size bytes of the file from offset on, reports how much went
 * out, and stops with HttpCancelException once its cancel listener says so.
 */
public class FileBodyOffset extends FileBody {
    public static final int BUFFER_SIZE = 8192;

    private final long offset;
    private final long size;
    private HttpProgressListener progressListener;
    private CancelListener cancelListener;

    public FileBodyOffset(File file, String charset, long offset, long size) {
        super(file, ContentType.create("application/octet-stream", charset), file.getName());
        this.offset = Math.max(0L, offset);
        this.size = Math.max(0L, Math.min(size, file.length() - this.offset));
    }

    public void setListener(HttpProgressListener progressListener, CancelListener cancelListener) {
        this.progressListener = progressListener;
        this.cancelListener = cancelListener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        InputStream in = new FileInputStream(getFile());
        try {
            long skipped = 0;
            while (skipped < offset) {
                long n = in.skip(offset - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            long sent = 0;
            while (sent < size) {
                if (cancelListener != null && cancelListener.isCanneled()) {
                    throw new HttpCancelException();
                }
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, size - sent));
                if (n == -1) {
                    break;
                }
                out.write(buffer, 0, n);
                sent += n;
                if (progressListener != null) {
                    progressListener.onTransferProgress((int) size, (int) sent);
                }
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    @Override
    public long getContentLength() {
        return size;
    }
}
