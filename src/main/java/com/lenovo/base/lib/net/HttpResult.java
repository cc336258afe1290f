package com.lenovo.base.lib.net;

import java.nio.charset.Charset;

/**
 * What HTTPRequest hands back for one call: the status code (or one of HTTPRequest.ResponseCode on
 * failure), the error text, the unzipped body and the server times read from Expires and Date.
 */
public class HttpResult {
    public int code;
    public String err;
    public byte[] bytes;
    public long time;
    public long date;

    public int getCode() {
        return code;
    }

    /**
     * The body as UTF-8 text; null when no body was read.
     */
    public String body() {
        if (bytes == null) {
            return null;
        }
        return new String(bytes, Charset.forName("UTF-8"));
    }

    @Override
    public String toString() {
        return "HttpResult{code=" + code + ", err=" + err + ", bytes=" + (bytes != null ? bytes.length : 0) + "}";
    }
}
