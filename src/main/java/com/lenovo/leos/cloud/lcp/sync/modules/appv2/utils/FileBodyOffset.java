/*
 * Multipart file part that uploads only a byte range of a file. writeTo skips offset bytes, writes
 * at most size bytes, reports the running total to an optional progress listener, and aborts when
 * an optional task is cancelled. getContentLength returns the clamped range length, so the
 * declared length matches what writeTo sends.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.FileUploadProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;

public class FileBodyOffset extends FileBody{

    public static final int BUFFER_SIZE = 8192;
    private long size;
    private long offset;
    private FileUploadProgressListener mProgressListener;
    private Task mCancel;
    private AppInfo appInfo;

    public FileBodyOffset(AppInfo app, File file, String charset, long offset, long size) {
        super(file, file.getName(),"application/octet-stream", charset);
        this.appInfo=app;
        this.size = size;
        this.offset = offset;
        // Clamps the length to the bytes left after offset. For a 100-byte file with offset 80 and
        // size 50, size becomes 20.
        size = Math.min(size, file.length() - offset);
        this.size = (int) size;
    }

    public FileBodyOffset(AppInfo app, File file, String mimeType, String charset, long offset, long size) {
        super(file, file.getName(),mimeType, charset);
        this.appInfo=app;
        this.size = size;
        this.offset = offset;
        size = Math.min(size, file.length() - offset);
        this.size = (int) size;
    }

    /**
     * Both values may be null. Set them before the body is written, because writeTo reads them on
     * each chunk.
     */
    public void setListener(FileUploadProgressListener progressListener, Task cancel) {
        mProgressListener = progressListener;
        mCancel = cancel;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Unlike writeTo, this stream starts at the beginning of the file and is not limited to
        // the range.
        InputStream in = new FileInputStream(this.getFile());
        return in;
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }

        InputStream in = new FileInputStream(this.getFile());
        try {
            in.skip(offset);
            long left = size;
            byte[] tmp = new byte[BUFFER_SIZE];
            int l = 0;
            while ((l = in.read(tmp)) != -1) {
                // Cancellation is checked after each read and before writing. UserCancelException
                // is wrapped in IOException so it passes through writeTo's signature.
                if (mCancel!=null && mCancel.isCancelled()){
                    throw new IOException(new UserCancelException());
                }
                // Final chunk: only the remaining left bytes are written. With size 20000 and an
                // 8192-byte buffer, two full chunks leave 3616, and the third read writes 3616 and
                // reports 20000.
                if (left <= l) {
                    LogUtil.d("File", l + "/" + (left + 1));
                    out.write(tmp, 0, (int) left);
                    updateProgress(size);
                    break;
                }
                left -= l;
                out.write(tmp, 0, l);
                // Progress is the cumulative number of bytes sent, not the size of this chunk.
                updateProgress(size - left);
            }
            out.flush();
        } finally {
            in.close();
        }

    }

    protected void updateProgress(long count) {
        if (mProgressListener != null) {
            mProgressListener.onUpload(appInfo,count,false);
        }
    }

    @Override
    public long getContentLength() {
        return size;
    }
}
