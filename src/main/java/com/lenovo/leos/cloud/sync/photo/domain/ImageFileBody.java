/*
 * A multipart file part that uploads only a window of a file: size bytes starting at offset. Both
 * constructors shrink size to what remains after offset. writeTo skips to offset and copies 4 KiB
 * chunks until the window is used up. It reports each new whole percentage to an optional listener
 * and throws HttpCancelException once the listener reports cancellation. getContentLength gives
 * the window length, while getInputStream opens the whole file from its start.
 */
package com.lenovo.leos.cloud.sync.photo.domain;

import android.util.Log;

import com.lenovo.leos.cloud.sync.common.compnent.httpclient.HttpCancelException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;

public class ImageFileBody extends FileBody {
    public static final int BUFFER_SIZE = 4 * 1024;
    private long size;
    private long offset;
    /**
     * The last whole percentage reported. Starting at 0 means progress under 1% is never reported.
     */
    private int progress = 0;
    private TransferProgressListener listener;

    public ImageFileBody(File file, String charset, long offset, long size) {
        // The given size is clamped to the bytes after offset. For example, a
        // 10000-byte file with offset 4000 and size 8000 gives 6000.
        super(file, file.getName(), "application/octet-stream", charset);
        this.size = size;
        this.offset = offset;

        long fileSize = file.length();
        this.size = (int) Math.min(size, fileSize - offset);
    }

    public ImageFileBody(File file, String mimeType, String charset, long offset, long size) {
        super(file, file.getName(), mimeType, charset);
        this.size = size;
        this.offset = offset;

        long fileSize = file.length();
        // Same clamp as the constructor above, but with a caller-chosen MIME type instead of the
        // octet-stream default.
        this.size = (int) Math.min(size, fileSize - offset);
    }

    public TransferProgressListener getListener() {
        return listener;
    }

    public void setListener(TransferProgressListener listener) {
        this.listener = listener;
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(getFile());
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        InputStream in = new FileInputStream(getFile());
        try {
            // Positions the stream at the window start, so the bytes before offset are never sent.
            in.skip(offset);
            long remaing = size;
            int len;
            byte[] tmp = new byte[BUFFER_SIZE];
            while ((len = in.read(tmp)) != -1) {
                // Cancellation is checked after each read and before writing that chunk, so a
                // cancel stops the upload within one 4 KiB chunk.
                if (listener != null && listener.isCanceled()) {
                    throw new HttpCancelException();
                }
                // Full chunks are written while more remains; the last chunk is cut to the
                // remainder. For example, with size 6000, the first read writes 4096 and leaves
                // 1904, and the second read writes only 1904 and ends the loop.
                if (remaing > len) {
                    remaing -= len;
                    out.write(tmp, 0, len);
                    updateProgress(size - remaing);
                } else {
                    Log.d("File", len + "/" + (remaing + 1));
                    out.write(tmp, 0, (int) remaing);
                    remaing = 0;
                    updateProgress(size - remaing);
                    break;
                }
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    /**
     * Converts bytes sent into a whole percentage and calls the listener only when that percentage
     * changes. For example, 4096 of 6000 gives 68 and reports (4096, 6000), then 6000 gives 100.
     */
    protected void updateProgress(long trsfSize) {
        if (listener != null) {
            int cur = (int) (trsfSize / (float) size * 100);
            if (cur != progress) {
                listener.onTransferProgress((int) Math.min(trsfSize, size), (int) size);
                progress = cur;
            }
        }
    }

    /**
     * Returns the clamped window length, not the file length.
     */
    public long getContentLength() {
        return size;
    }

    /**
     * The caller implements this to get progress updates and to request cancellation, which is
     * polled once per chunk.
     */
    public interface TransferProgressListener {

        void onTransferProgress(int transferredSize, int totalSize);

        boolean isCanceled();
    }
}
