/*
 * Presents the byte range from offset to offset + length of an InputPipe as an InputStream. Each
 * read asks the pipe for bytes at an absolute pipe position, clips the request to the bytes still
 * left in the range, and moves that position forward by what was read. It returns -1 once the
 * range is used up.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import java.io.IOException;
import java.io.InputStream;

public class InputPipeInputStream extends InputStream {
    
    private InputPipe pipeline;
    
    private final long offset;
    
    private final long length;
    
    /**
     * Absolute pipe position of the next byte; it starts at offset and only grows.
     */
    private long currentOffset;
    
    public InputPipeInputStream(InputPipe pipeline, long offset, long length) {
        super();
        this.pipeline = pipeline;
        this.offset = offset;
        this.length = length;
        this.currentOffset = offset;
    }

    @Override
    public int read() throws IOException {

        int sizeToRead = sizeToRead(1);

        if (sizeToRead > 0) {

            byte[] bs = new byte[1];

            long bytesRead = pipeline.read(bs, currentOffset, sizeToRead);

            if (bytesRead != 1l) {

                throw new IOException("Pipline should have data, but can't read more!");

            }

            currentOffset += bytesRead;

            // Masking returns a byte such as 0xFF as 255, not as -1, which would mean end of
            // stream.
            return bs[0] & 0xFF;

        } else {

            return -1;

        }

    }
    
    public int read(byte[] bs) throws IOException {

        int sizeToRead = sizeToRead(bs.length);

        if (sizeToRead > 0) {

            int read = pipeline.read(bs, currentOffset, sizeToRead);

            if (read > 0) {

                currentOffset += read;

            }

            return read;
        } else {

            return -1;

        }
    }
    
    private int sizeToRead(int maxSize) {

        // Bytes left in the range, for example offset 100, length 10 and currentOffset 105 give 5,
        // so read(new byte[8]) asks the pipe for 5.
        int remaining = (int)(length - currentOffset + offset);

        return remaining <= maxSize ? remaining : maxSize;

    }

}
