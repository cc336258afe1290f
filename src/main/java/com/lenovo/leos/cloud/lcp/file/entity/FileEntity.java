/*
 * Wraps a file on disk as an Entity whose length and name come from the file, serving data by
 * seeking a lazily opened RandomAccessFile to each requested offset. The handle is closed when a
 * read hits or reaches the end of the file and is reopened by the next call.
 */
package com.lenovo.leos.cloud.lcp.file.entity;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * <code>FileEntity</code>将基于文件系统的文件对象进行了包装
 *
 * @param <T>
 */
public class FileEntity<T extends MetaInfo> implements Entity<T> {
    private File file;
    /**
     * Null until the first getData and again after the end is reached. It is guarded by the
     * method's lock, since seek and read must not interleave.
     */
    private RandomAccessFile raf;
    private T metaInfo;
    private String contentType;

    public FileEntity(File file) {
        if (file == null)
            throw new IllegalArgumentException("File parameter can not be null");
        this.file = file;
    }

    public FileEntity(File file, String contentType) {
        this(file);
        this.contentType = contentType;
    }

    public FileEntity(File file, T metaInfo) {
        this(file);
        this.metaInfo = metaInfo;
    }

    public FileEntity(File file, T metaInfo, String contentType) {
        this(file);
        this.metaInfo = metaInfo;
        this.contentType = contentType;
    }

    public long length() {
        return this.file.length();
    }

    public String name() {
        return this.file.getName();
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public T getMetaInfo() {
        return this.metaInfo;
    }

    @Override
    public void setMetaInfo(T metaInfo) {
        this.metaInfo = metaInfo;
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public File getFile() {
        return file;
    }

    @Override
    public synchronized int getData(byte[] bucket, long offset) throws IOException {
        if (raf == null)
            raf = new RandomAccessFile(file, "r");
        raf.seek(offset);
        // Reads at most bucket.length bytes, and fewer at the end of the file.
        int realSize = raf.read(bucket, 0, bucket.length);

        // For example, with a 10-byte file, a 4-byte bucket and offset 8, two bytes are read and 8
        // + 2 = 10, so the file is closed at once.
        if (realSize == -1 || (realSize + offset) == file.length())
            releaseRaf();

        return realSize;
    }

    private void releaseRaf() {
        IOUtil.close(raf);
        raf = null;
    }

    @Override
    protected void finalize() throws Throwable {
        releaseRaf();

        super.finalize();
    }

}
