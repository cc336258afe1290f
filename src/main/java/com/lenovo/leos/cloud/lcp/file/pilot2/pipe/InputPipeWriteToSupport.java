/*
 * Copies a fixed byte range of an InputPipe to an OutputStream in chunks of at most 4096 bytes.
 * When the pipe reports it is not repeatable, the first writeTo also copies every chunk into a
 * cache sized to the whole range. Later writeTo calls serve from that cache the part the pipe can
 * no longer give. The fisrtWriteTo flag, the cache and cacheSize are shared between writeTo and
 * the private read helpers. getContent instead opens a fresh InputPipeInputStream over the same
 * pipe range.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class InputPipeWriteToSupport {

    private static final int BUFFER_SIZE = 4096;
    private static final String TAG = "InputPipeWriteToSupport";

    private InputPipe inputPipe = null;
    private final long offsetInPipe;
    private final long length;
    /**
     * Stays true until the first writeTo loop ends, so that whole first pass reads from the pipe.
     */
    private boolean fisrtWriteTo = true;
    private byte[] cache = null;
    /**
     * Count of bytes at the start of the range that are held in cache, always stored with no gaps.
     */
    private int cacheSize = 0;
    private boolean pipeRepeatable;

    public InputPipeWriteToSupport(InputPipe inputPipe, long offsetInPipe, long length) {
        super();
        this.inputPipe = inputPipe;
        this.offsetInPipe = offsetInPipe;
        this.length = length;
        pipeRepeatable = inputPipe.isRepeatable();
    }

    public void writeTo(OutputStream outstream) throws IOException {

        byte[] b = new byte[BUFFER_SIZE];

        long currentOffset = offsetInPipe;

        int sizeToRead = sizeToRead(currentOffset);

        while (sizeToRead > 0) {

            int read = read(b, currentOffset, sizeToRead);

            if (read != sizeToRead) {

                LogUtil.w(TAG, "WARNING: Not excepted data to read from pipeline, there must be some problem.");

            }

            // A read of zero or less ends the copy early, so the loop cannot spin on an empty
            // pipe.
            if (read <= 0) {

                break;

            }

            outstream.write(b, 0, read);

            currentOffset += read;

            sizeToRead = sizeToRead(currentOffset);

        }

        fisrtWriteTo = false;

    }

    // An unrepeatable pipe is replayed from the cache filled during the first write.
    private int read(byte[] buffer, long currentOffset, int sizeToRead) throws IOException {

        int currentRelativeOffset = (int)(currentOffset - offsetInPipe);

        // With cacheSize 4096 on a later pass, relative offset 0 is served from the cache, while
        // relative offset 4096 goes back to the pipe and keeps filling the cache.
        if (fisrtWriteTo || pipeRepeatable || cacheSize == currentRelativeOffset) {

            return readFromPipe(buffer, currentOffset, sizeToRead);

        } else if (cacheSize > currentRelativeOffset) {

            return readFromCache(buffer, currentOffset, sizeToRead);

        } else {

            throw new IOException("Read data failed! parameter currentOffset should be wrong!");

        }

    }

    private int readFromPipe(byte[] b, long currentOffset, int sizeToRead) throws IOException {

        int read = inputPipe.read(b, currentOffset, sizeToRead);

        if (!pipeRepeatable) {

            int currentRelativeOffset = (int)(currentOffset - offsetInPipe);

            // Bytes are appended only when the chunk starts exactly at the cache end, which keeps
            // the cache gapless.
            if (currentRelativeOffset == cacheSize && read > 0) {

                if (cache == null) {

                    // Allocated once, at the full range length, on the first chunk that is cached.
                    cache = new byte[(int)length];

                }

                System.arraycopy(b, 0, cache, currentRelativeOffset, read);

                cacheSize += read;

            }

        }

        return read;
    }

    private int readFromCache(byte[] b, long currentOffset, int sizeToRead) {

        int currentRelativeOffset = (int)(currentOffset - offsetInPipe);

        int dataSizeInCache = cacheSize - currentRelativeOffset;

        // Clips the request to what the cache holds past this offset.
        sizeToRead = dataSizeInCache <= sizeToRead ? dataSizeInCache : sizeToRead;

        if (sizeToRead > 0) {

            System.arraycopy(cache, currentRelativeOffset, b, 0, sizeToRead);

        }

        return sizeToRead;
    }

    private int sizeToRead(long currentOffset) {

        // With offsetInPipe 1000 and length 10000, currentOffset 1000 leaves 10000 bytes and gives
        // 4096, while currentOffset 9000 leaves 2000 and gives 2000.
        int remaining = (int)(length - currentOffset + offsetInPipe);

        return remaining > BUFFER_SIZE ? BUFFER_SIZE : remaining;

    }

    public long getContentLength() {

        return length;

    }

    public InputStream getContent() throws IOException {

        return new InputPipeInputStream(inputPipe, offsetInPipe, length);

    }

    /**
     * Returns true whatever the pipe reports; for an unrepeatable pipe, later writeTo calls rely
     * on the cache.
     */
    public boolean isRepeatable() {

        return true;

    }

    public boolean isStreaming() {

        return false;

    }

}
