/*
 * Writes downloaded byte ranges into a presized temp file named realFilename plus ".tmp", then
 * renames it to realFilename once every range is done. Each writing thread keeps its own 512 KB
 * ByteBuffer and start offset in ThreadLocals, and write copies bytes into that buffer. When the
 * buffer is full it is written to the file channel at its offset and forced to disk. The range is
 * then recorded as finished in the ReadOdometer, and the odometer is persisted. loadOdometer must
 * run before any write or close, because flushing records into the odometer it creates or
 * restores. close flushes the calling thread's buffer, and if the odometer reports all ranges done
 * it closes the file and renames it.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.BreakpointSupport;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.ProgressCounter;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.ReadOdometer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileOutputPipe implements OutputPipe<Serializable> {

    private static final String TAG = "FileOutputPipe";

    // 写入用的临时文件
    private final File file;

    // RandomAccessFile
    private RandomAccessFile raf;

    // RandomAccessFile的可写通道
    private FileChannel fc;

    // 线程本地映射表，缓存写入的数据。
    private ThreadLocal<ByteBuffer> cache;

    // 线程本地映射表，记录当前缓存的偏移量
    private ThreadLocal<Long> cacheOffset;

    // 缓存的最大值
    private int cacheSize = 512 * 1024;

    // 最后一次通知的进度
    private volatile long lastProgress = -1;

    // 写入输出流的分区计数器
    private ReadOdometer odometer = null;

    // 写入的最终目标
    private String target;

    // 目标长度
    private long contentLength;

    // 当前进度信息
    private ProgressCounter progressCounter;

    // 断点续传的支持
    private BreakpointSupport<Serializable> breakpointSupport;

    // 真实的文件名称
    private final String realFilename;

    // 输出的管道的进度监听器
    private final ProgressListener progressListener;

    /**
     * 构造函数
     * 
     * @param target 写入的最终目标
     * @param contentLength 写入的最大长度
     * @param realFilename 重命名的目标
     * @param breakpointSupport 断点续传支持
     * @param progressListener 进度的监听器
     */
    public FileOutputPipe(String target, long contentLength, String realFilename,
            BreakpointSupport<Serializable> breakpointSupport, ProgressListener progressListener) {
        this.target = target;
        this.contentLength = contentLength;
        this.realFilename = realFilename;
        // The temp name is built from realFilename, so a resume finds the same partial file.
        this.file = new File(realFilename + ".tmp");
        this.breakpointSupport = breakpointSupport;
        this.progressListener = progressListener;
    }

    /**
     * 内部成员变量的初始化。
     * 
     * @throws IOException
     */
    private void checkInit() throws IOException {
        // Setup is lazy, so the file is only touched on the first write, and it is rebuilt after
        // releaseAllRes has cleared everything.
        if (progressCounter == null) {
            progressCounter = new ProgressCounter(contentLength);
        }
        if (raf == null) {
            // "rwd" writes content updates synchronously; setLength presizes the file so any
            // offset below contentLength can be written directly.
            raf = new RandomAccessFile(file, "rwd");
            raf.setLength(contentLength);
            fc = raf.getChannel();
        }
        if (cache == null) {
            cache = new ThreadLocal<ByteBuffer>();
            cacheOffset = new ThreadLocal<Long>();
        }
    }

    @Override
    public synchronized void write(byte[] buff, long offset, int length) throws IOException {
        try {
            // Order: setup, a progress notice for bytes already counted, buffering of this chunk,
            // then counting it. Bytes count as progress once they are buffered, before they reach
            // the file.
            checkInit();
            notifyProgress();
            doWrite(buff, offset, length);
            progressCounter.finish(offset, length);
        } catch (IOException ex) {
            // On an I/O failure the handles and every thread's buffer are dropped, and the next
            // write reopens the file.
            releaseAllRes();
            throw ex;
        } finally {
            checkFinish();
        }
    }

    /**
     * 数据写入到缓存里。
     */
    private void doWrite(byte[] buff, long offset, int length) throws IOException {
        // A thread's writes must be contiguous: the offset argument only sets the start when the
        // thread's buffer is first created, and later chunks are appended after the bytes already
        // buffered.
        ByteBuffer cache = getThreadWriteCache(offset);
        // A flush leaves the buffer empty, so a chunk of at most cacheSize bytes then fits.
        if (length > cache.remaining()) {
            // 缓存空间不足时，先把缓存写到输出端
            flushCache();
        }
        cache.put(buff, 0, length);
    }

    /**
     * 缓存数据写到输出端。
     */
    @Override
    public synchronized void flush() {
        try {
            flushCache();
        } catch (IOException e) {
            // This thread's unwritten bytes are dropped; their range stays unrecorded in the odometer.
            releaseThreadRes();
            LogUtil.w(TAG, "Unexcepted Exception in the flushData", e);
        }
    }

    /**
     * 缓存数据写到输出端，失败时抛出异常。
     */
    private void flushCache() throws IOException {
        if (cache == null || cacheOffset == null) {
            return;
        }
        ByteBuffer buff = cache.get();
        Long offset = cacheOffset.get();
        if (buff == null || offset == null) {
            return;
        }
        try {
            // flip switches the buffer to reading the bytes put since the last compact; compact
            // switches it back to writing.
            buff.flip();
            int remaining = buff.remaining();
            if (remaining == 0) {
                buff.compact();
                return;
            }
            // Other threads move the shared channel position, so it is set to this thread's offset
            // when the two differ.
            if (fc.position() != offset.longValue()) {
                // 以上的判断是防止当前所在文档偏移量和角标不相符，如果不相符需要进行位移。
                fc.position(offset);
            }
            // A channel write may take fewer bytes than offered, so it repeats until the buffer is
            // drained.
            while (buff.hasRemaining()) {
                fc.write(buff);
            }
            // Forcing to disk before odometer.finish and persistence means a saved breakpoint
            // lists only ranges that are already on storage.
            fc.force(true);
            buff.compact();
            odometer.finish(offset, remaining);
            // The next buffered bytes start right after the flushed ones; e.g. flushing 524288
            // bytes from offset 0 moves the cursor to 524288.
            cacheOffset.set(offset + remaining);
            if (breakpointSupport != null) {
                breakpointSupport.persistOdometer(this.odometer);
            }
        } catch (IOException e) {
            // On failure the range is not recorded in the odometer, and the error goes to the caller.
            throw e;
        }
    }

    /**
     * 获取当前线程的缓存区
     */
    private ByteBuffer getThreadWriteCache(long offset) {
        // The first call on a thread allocates its buffer and fixes its start offset; later calls
        // ignore the offset.
        ByteBuffer cache = this.cache.get();
        if (cache == null) {
            cache = ByteBuffer.allocate(cacheSize);
            this.cache.set(cache);
            this.cacheOffset.set(offset);
        }
        return cache;
    }

    /**
     * 释放所有资源
     */
    private void releaseAllRes() {
        IOUtil.close(fc, raf);
        raf = null;
        fc = null;
        cache = null;
        cacheOffset = null;
    }

    /**
     * 释放当前线程所占系统资源（包括线程的本地变量）
     */
    private void releaseThreadRes() {
        if (cache == null || cacheOffset == null) {
            return;
        }
        // remove clears only the calling thread's buffer and offset.
        cache.remove();
        cacheOffset.remove();
    }

    /**
     * 判断是否已经完成写入。
     */
    private void checkFinish() {
        if (progressCounter != null && progressCounter.isFinish() == true) {
            try {
                Bundle returnParam = new Bundle();
                progressListener.onFinish(returnParam);
            } catch (Exception e) {
                LogUtil.w(TAG, "Unexcepted Exception in the progressListener", e);
            }
        }
    }

    /**
     * 通知写入进度。
     */
    private void notifyProgress() {
        if (progressListener == null) {
            return;
        }
        try {
            Bundle returnParam = new Bundle();
            long progress = progressCounter.progress();
            // onStart fires only on the first notice, while nothing has been written.
            if (progress == 0 && lastProgress == -1) {
                progressListener.onStart(returnParam);
            }
            // A notice goes out at the end, or after at least a hundredth of contentLength since
            // the last one; e.g. contentLength 1000000 gives a step of 10000, and from
            // lastProgress -1 the first notice comes at progress 9999.
            if (progress == contentLength || progress - lastProgress >= contentLength / 100) {
                // 每隔1%，通知一次进度
                lastProgress = progress;
                progressListener.onProgress(progress, contentLength, returnParam);
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "Unexcepted Exception in the progressListener", e);
        }
    }

    @Override
    public synchronized ReadOdometer loadOdometer(int partSize) {
        // The odometer is loaded once and then reused, so later calls ignore partSize.
        if (odometer != null) {
            return odometer;
        }
        if (breakpointSupport != null) {
            // A saved breakpoint is used only while the temp file it describes still exists.
            if (file.exists() == true) {
                odometer = (ReadOdometer) breakpointSupport.loadOdometer();
                if (odometer != null) {
                    progressCounter = new ProgressCounter(odometer);
                }
            } else {
                // 文件不存在，那么断点也应该被删除！
                breakpointSupport.removeOdometer();
            }
        }
        if (odometer == null) {
            // Without a usable breakpoint a fresh odometer covering contentLength is created.
            odometer = ReadOdometer.newInstance(partSize, contentLength);
        }
        return odometer;
    }

    @Override
    public void removeOdometer() {
        if (breakpointSupport != null) {
            breakpointSupport.removeOdometer();
        }
    }

    @Override
    public synchronized boolean close() {
        // Only the calling thread's buffer is flushed; other threads must flush their own before
        // all ranges can be finished.
        flush();
        releaseThreadRes();
        if (odometer.isAllFinish()) {
            // 所有写入都完成了！
            releaseAllRes();
            // The rename happens only after releaseAllRes has closed the file handles.
            File realFile = new File(realFilename);
            // An existing file at realFilename is never replaced. If the rename does not happen,
            // the temp file and breakpoint are kept and false is returned.
            if (realFile.exists() == true || file.renameTo(realFile) == false) {
                return false;
            }
            if (breakpointSupport != null) {
                breakpointSupport.removeOdometer();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public long contentLength() {
        return contentLength;
    }

    @Override
    public Serializable target() {
        return this.target;
    }

}
