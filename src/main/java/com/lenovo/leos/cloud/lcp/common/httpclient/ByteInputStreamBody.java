package com.lenovo.leos.cloud.lcp.common.httpclient;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.entity.mime.content.ByteArrayBody;

/**
 * A multipart body read whole from a stream (which is closed), so its length is known and the
 * part is sent with a Content-Length instead of chunked.
 */
public class ByteInputStreamBody extends ByteArrayBody {
    public ByteInputStreamBody(InputStream in, String filename) throws IOException {
        super(IOUtil.readBytes(in), filename);
    }
}
