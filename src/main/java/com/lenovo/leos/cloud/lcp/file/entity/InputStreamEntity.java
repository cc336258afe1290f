/*
 * Holds data from an input stream as an Entity by reading the whole stream into a byte array in
 * the constructor, then copying slices of that array for each offset asked for. If reading fails,
 * the array stays null and every getData call throws an IOException. The reported length prefers
 * the contentLength given by the caller and falls back to the array's size.
 */
package com.lenovo.leos.cloud.lcp.file.entity;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <code>InputStreamEntity</code>包含了处理Input流的对象
 *
 * @param <T>
 * @see Entity
 */
public class InputStreamEntity<T extends MetaInfo> implements Entity<T> {
    private InputStream is;
    private byte[] bytes;
    private ByteArrayInputStream raf;
    private String name;
    private long contentLength;
    private String contentType;
    private T metaInfo;

    public InputStreamEntity(InputStream is, String name, long contentLength) {
        if (is == null) {
            throw new IllegalArgumentException("is parameter can not be null");
        }
        this.name = name;
        this.is = is;
        this.contentLength = contentLength;
        // The stream is fully consumed here, so later reads never touch the stream.
        readBytes(is);
    }

    public InputStreamEntity(InputStream is, String name, long contentLength, String contentType) {
        this(is, name, contentLength);
        this.contentType = contentType;
    }

    private void readBytes(InputStream is) {
        try {
            this.bytes = IOUtil.readBytes(is);
        } catch (IOException e) {
            //FIXME 例外还需要仔细思考
            e.printStackTrace();
        }
    }

    public synchronized int getData(byte[] bucket, long offset) throws IOException {
        int tagLength;
        if (bytes == null) {
            throw new IOException("input stream could not be read");
        }
        // For example, with 10 bytes, offset 10 returns -1, while offset 8 with a 4-byte bucket
        // copies 2 bytes and returns 2.
        if (offset >= bytes.length) {
            tagLength = -1; // end
        } else {
            tagLength = bucket.length;
            if ((bytes.length - offset) < bucket.length) {
                // This fits in an int because it is less than bucket.length.
                tagLength = (int) (bytes.length - offset);
            }
            System.arraycopy(bytes, (int) offset, bucket, 0, tagLength);
        }
        return tagLength;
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

    /*
     * (non-Javadoc)
     *
     * @see com.lenovo.leos.cloud.lcp.file.entity.Entity#length()
     */
    public long length() {
        // A positive caller-supplied length wins even if it differs from the bytes actually read.
        // A zero or negative length falls back to the array size, and stays as given when the read
        // failed.
        if (this.contentLength > 0) {
            return this.contentLength;
        } else {
            if (this.bytes != null) {
                this.contentLength = bytes.length;
            }
            return this.contentLength;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lenovo.leos.cloud.lcp.file.entity.Entity#name()
     */
    public String name() {
        return name;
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

}
