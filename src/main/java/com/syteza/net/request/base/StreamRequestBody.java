/*
 * Sends at most contentLength bytes from an InputStream as a request body. setContentLength must
 * be called before writing; otherwise the length stays 0 and nothing is sent. The media type
 * defaults to the library's stream type when none is given. The stream is closed after the first
 * writeTo, whether it ends normally or throws.
 */
package com.syteza.net.request.base;

import com.syteza.net.model.HttpParams;
import com.syteza.net.utils.HttpUtils;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class StreamRequestBody extends RequestBody{

    private static final int BUFFER_SIZE_DEFAULT = 8192;

    private long contentLength;
    private InputStream inputStream;
    private MediaType mediaType;

    public StreamRequestBody(MediaType mediaType, InputStream inputStream){
        HttpUtils.checkNotNull(inputStream, " inputStream is null when creating StreamRequestBody!");
        this.inputStream = inputStream;
        this.mediaType = mediaType;
    }

    public StreamRequestBody setContentLength(long contentLength){
        this.contentLength = contentLength;
        return this;
    }

    @Override
    public MediaType contentType() {
        return null == mediaType? HttpParams.Companion.getMEDIA_TYPE_STREAM(): mediaType;
    }

    @Override
    public long contentLength() throws IOException {
        return contentLength;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long needWriteSize = contentLength;
        int read;
        long total = 0;
        int bufferDefaultLength = BUFFER_SIZE_DEFAULT;
        byte[] buf = new byte[bufferDefaultLength];
        try{
        while(-1 != (read = inputStream.read(buf))){
            // This ends the loop once the full length is written, including when the buffer has
            // shrunk to zero and read returns 0.
            if(total >= needWriteSize){
                break;
            }
            // This clips the final chunk so that no more than contentLength bytes reach the sink.
            read = (int) Math.min(read, needWriteSize - total);
            sink.write(buf, 0, read);
            total += read;
            // shrink the buffer so no more than contentLength bytes are read
            if(BUFFER_SIZE_DEFAULT + total > contentLength){
                // With contentLength 10000, the first pass writes 8192 bytes and the buffer
                // shrinks to 1808. The next pass writes 1808, after which the buffer becomes
                // empty.
                buf = new byte[Integer.valueOf(""+(needWriteSize - total))];
            }
        }
        }finally{
        // Closed when writing finishes or when read or write throws.
        inputStream.close();
        }
    }
}
