/*
 * Streams one inclusive byte range of a file, from seekStart to seekEnd, as a request body with
 * the library's stream media type. writeTo skips to seekStart and then reads in chunks of at most
 * 8192 bytes. After each write it shrinks the buffer so the last read cannot go past seekEnd. Any
 * failure comes out as an IOException.
 */
package com.syteza.net.request.base;

import com.syteza.net.model.HttpParams;
import com.syteza.net.utils.HttpUtils;
import com.syteza.net.utils.NetLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class MultipartRequestBody extends RequestBody {

    private static final int BUFFER_SIZE_DEFAULT = 8192;

    private File file;
    private long seekStart;
    private long seekEnd;

    public MultipartRequestBody(File file, long seekStart, long seekEnd) {
        HttpUtils.checkNotNull(file, " file is null when creating MultipartRequestBody!");
        this.file = file;
        this.seekStart = seekStart;
        this.seekEnd = seekEnd;
    }

    @Override
    public MediaType contentType() {
        return HttpParams.Companion.getMEDIA_TYPE_STREAM();
    }

    @Override
    public long contentLength() {
        // Both ends are inclusive, so seekStart 0 and seekEnd 99 give 100 bytes.
        return seekEnd - seekStart + 1;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            long needWriteSize = seekEnd - seekStart + 1;
            int bufferDefaultLength = BUFFER_SIZE_DEFAULT;
            if (seekStart > 0) {
                fis.skip(seekStart);
            }
            if(needWriteSize < BUFFER_SIZE_DEFAULT){
                // A range smaller than the default gets an exactly sized buffer, so a 100-byte
                // range uses a 100-byte array.
                bufferDefaultLength = Integer.parseInt(""+needWriteSize);
            }
            byte[] content = new byte[bufferDefaultLength];
            NetLogger.d(" upload-execute, writeTo -----> needWriteSize : " + needWriteSize + ", seekStart : " + seekStart + ", buf = " + content.length);
            for(int len; (-1 != (len = fis.read(content))); ){
                // The buffer reaches zero length once the range is fully written. A read into an
                // empty array returns 0 rather than -1, so this check is what ends the loop. For a
                // 10000-byte range, 8192 bytes are written, then 1808, then the buffer is empty
                // and the loop stops here.
                if(needWriteSize <= 0){
                    break;
                }
                sink.write(content, 0, len);
                needWriteSize -= len;
                // shrink the buffer so no more than the remaining range is read
                if(needWriteSize < content.length){
                    content = new byte[Integer.parseInt(""+needWriteSize)];
                    NetLogger.d(" upload-execute, writeTo : " + needWriteSize + ", buf = " + content.length);
                }
            }
            NetLogger.d(" upload-execute, over writeTo needWriteSize : " + needWriteSize);
            fis.close();
        } catch (Exception e) {
            // Unchecked exceptions are wrapped too, so callers of writeTo only ever see an
            // IOException.
            throw new IOException(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
