/*
 * Exposes a local file as an InputPipe that serves any byte range by offset and reports progress
 * to an optional listener. read opens a RandomAccessFile lazily, seeks to the offset, reads, and
 * records the bytes in a ProgressCounter. The file is closed when a read reaches its end or fails,
 * and it is reopened on the next read. Breakpoint calls go to the optional BreakpointSupport, and
 * loading a saved WriteOdometer rebuilds the counter so that resumed progress includes ranges
 * already sent.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.BreakpointSupport;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.ProgressCounter;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.WriteOdometer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

/**
 * 文件输入的管道封装。<br/>
 * 可以通过设置进度监听器，获取读取的进度。
 * 
 */
public class FileInputPipe implements InputPipe {

    private static final String TAG = "FileInputPipe";

    // 设置数据的读入总量
    private long length = -1;

    // 要读取的文件
    private File file;

    // 用于读取
    private RandomAccessFile raf;

    // 实际读取的文件类型
    private String contentType;

    // 断点续传的支持
    private BreakpointSupport<Serializable> breakpointSupport;

    // 读入的数据进度
    private ProgressCounter progressCounter;

    // 输入管道的进度监听器
    private volatile ProgressListener progressListener;

    /**
     * 构造文件上传管道。
     * 
     * @param file 要输出的文件
     * @param contentType 描述类型
     * @param breakpointSupport 断点续传支持的类
     */
    public FileInputPipe(final File file, final String contentType, BreakpointSupport<Serializable> breakpointSupport) {
        this.file = file;
        this.contentType = contentType;
        // The length is fixed here, so later changes to the file are not seen by contentLength or
        // by the end-of-data check in read.
        this.length = file.length();
        this.progressCounter = new ProgressCounter(this.length);
        this.breakpointSupport = breakpointSupport;
    }

    /**
     * 构造文件上传管道。
     * 
     * @param file 要输出的文件
     * @param contentType 描述类型
     */
    public FileInputPipe(final File file, final String contentType) {
        this(file, contentType, null);
    }

    /**
     * 构造文件上传管道。
     * 
     * @param file 要输出的文件
     */
    public FileInputPipe(final File file) {
        this(file, null);
    }

    /**
     * 设置进度的监听器。
     * 
     * @param progressListener 监听器
     */
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * 通知外部当前文件的进度。
     */
    private void notifyProgress() {
        if (progressListener == null) {
            return;
        }
        try {
            Bundle returnParam = new Bundle();
            long progress = progressCounter.progress();
            // onStart is sent only when nothing has been read and no handle is open, as before the
            // first read.
            if (progress == 0 && raf == null) {
                progressListener.onStart(returnParam);
            }
            // Progress is reported before the current read, so it lags one chunk behind; listener
            // exceptions are logged and swallowed so they cannot break the upload.
            progressListener.onProgress(progress, length, returnParam);
        } catch (Exception e) {
            LogUtil.w(TAG, "Unexcepted Exception in the progressListener", e);
        }
    }

    /**
     * All threads share one file handle, so the method is synchronized to keep each seek together
     * with its read.
     */
    @Override
    public synchronized int read(byte[] buff, long offset, int length) throws IOException {
        notifyProgress();
        try {
            if (raf == null) {
                raf = new RandomAccessFile(file, "r");
            }
            raf.seek(offset);
            // Up to length bytes are placed at buff[0]; at end of file this returns -1 and no
            // progress is recorded.
            int len = raf.read(buff, 0, length);
            if (len > 0) {
                progressCounter.finish(offset, len);
            }
            // 如果读取到文档末尾了，则释放资源
            if (offset + len == this.length) {
                // The handle is freed once a read reaches the end of the data; e.g. with length
                // 1000, a read at offset 900 that returns 100 bytes closes it.
                releaseRaf();
            }
            return len;
        } catch (IOException ex) {
            releaseRaf();
            throw ex;
        } finally {
            // checkFinish runs after success and failure alike, so onFinish fires as soon as the
            // counter covers the whole file.
            checkFinish();
        }
    }

    private void releaseRaf() {
        IOUtil.close(raf);
        raf = null;
    }

    /**
     * 判断是否已经完成读取。
     */
    private void checkFinish() {
        if (progressCounter.isFinish() == true) {
            notifyFinish();
        }
    }

    /**
     * 通知外部当前文件读取完毕。
     */
    private void notifyFinish() {
        try {
            if (progressListener != null) {
                Bundle returnParam = new Bundle();
                progressListener.onFinish(returnParam);
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "Unexcepted Exception in the progressListener", e);
        }
    }

    @Override
    public long contentLength() {
        return length;
    }

    @Override
    public String contentType() {
        return contentType;
    }

    @Override
    protected void finalize() throws Throwable {
        IOUtil.close(raf);
        super.finalize();
    }

    @Override
    public WriteOdometer loadOdometer() {
        if (breakpointSupport != null) {
            // The stored breakpoint must be a WriteOdometer, and a restored one replaces the
            // counter so progress counts finished ranges.
            WriteOdometer odometer = (WriteOdometer) breakpointSupport.loadOdometer();
            if (odometer != null) {
                progressCounter = new ProgressCounter(odometer);
            }
            return odometer;
        } else {
            return null;
        }
    }

    @Override
    public void removeOdometer() {
        if (breakpointSupport != null) {
            breakpointSupport.removeOdometer();
        }
    }

    @Override
    public void persistOdometer(WriteOdometer uploadOdometer) {
        // A null odometer is ignored, so nothing is persisted.
        if (uploadOdometer == null) {
            return;
        }
        if (progressCounter == null) {
            progressCounter = new ProgressCounter(uploadOdometer);
        }
        if (breakpointSupport != null) {
            breakpointSupport.persistOdometer(uploadOdometer);
        }
    }

    @Override
    public boolean isRepeatable() {
        // Any range can be read again by offset, so the content is repeatable.
        return true;
    }

}
