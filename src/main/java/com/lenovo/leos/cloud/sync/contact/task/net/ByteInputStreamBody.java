/*
 * Wraps a contact photo stream as a multipart body that reads the whole source into memory once,
 * so the part can report an exact length and be written from the buffered bytes. getContentLength
 * does the buffering and fills photoBytes. writeTo and getInputStream serve only from that buffer,
 * so getContentLength must run before either of them, and writeTo throws IllegalArgumentException
 * if it has not.
 */
package com.lenovo.leos.cloud.sync.contact.task.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

public class ByteInputStreamBody extends InputStreamBody {
    
    private static final int NET_IO_BUFFER_SIZE = 4 * 1024;

    private InputStream byteInput = null;
    /**
     * Filled only by getContentLength, and stays null until then or if reading the source threw
     * before the copy finished.
     */
    private byte[] photoBytes = null;
    /**
     * Holds -1 until a positive length is cached; a zero length is not cached, so the buffering
     * branch runs again on the next call.
     */
    long contentLength = -1L;

    public ByteInputStreamBody(InputStream in, final String filename) {
        super(in, filename);
        this.byteInput = in;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {

        if (out == null) {
            throw new IllegalArgumentException("output stream can't be null");
        }

        if (photoBytes == null) {
            throw new IllegalArgumentException("photo input stream can't be null");
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(photoBytes);

        try {
            byte[] bf = new byte[NET_IO_BUFFER_SIZE];
            int l = 0;
            // Copies in 4 KiB chunks, so a 10000-byte photo goes out as writes of 4096, 4096 and
            // 1808 bytes.
            while ((l = bis.read(bf)) > 0) {
                out.write(bf, 0, l);
            }
            out.flush();
        } finally {
            bis.close();
        }
    }

    @Override
    public String getCharset() {
        return "UTF-8";
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(photoBytes);
    }

    // Buffers the whole source stream into memory on first call so the length is known
    @Override
    public long getContentLength() {
        if (contentLength > 0L) {
            return contentLength;
        }
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        try {
            byte[] bf = new byte[NET_IO_BUFFER_SIZE];
            int l = 0;
            while ((l = byteInput.read(bf)) > 0) {
                out.write(bf, 0, l);
            }
            out.flush();
            
            photoBytes = out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The source is closed here even on success, so it is read only once; later calls
                // rely on the cached length and photoBytes.
                byteInput.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // If buffering threw before photoBytes was set, the parent's length is reported instead of
        // a byte count.
        contentLength = photoBytes == null ? super.getContentLength() : photoBytes.length;
        
        return contentLength;
    }

}
