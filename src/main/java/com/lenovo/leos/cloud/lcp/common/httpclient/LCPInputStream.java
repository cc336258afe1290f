/*
 * Wraps a response body stream so that a read failure on a request that has already been aborted
 * is reported as an HttpAbortException and the underlying connection is released. The three read
 * methods catch IOException and pass it to checkAbortAndReleaseConnection, which asks the
 * LCPHttpResponse for its request; if that request reports isAborted, the connection adapter is
 * fetched from a field of the request by reflection and released. The other stream methods
 * delegate with no catch, so their errors reach the caller unchanged.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpAbortException;
import com.lenovo.leos.cloud.lcp.common.util.ReflectUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.conn.AbstractClientConnAdapter;

public class LCPInputStream extends InputStream {
    private InputStream delegateInputStream = null;
    private LCPHttpResponse httpResponse = null;
    /**
     * Name of the HttpRequestBase field that findReleaseTrigger reads by reflection.
     */
    private String releaseTriggerFieldName = "releaseTrigger";

    public LCPInputStream(LCPHttpResponse lcpHttpResponse, InputStream inputStream) {
        if (inputStream == null || lcpHttpResponse == null)
            throw new IllegalArgumentException("Parameter LCPHttpResponse and  InputStream  can not be null");
        this.delegateInputStream = inputStream;
        this.httpResponse = lcpHttpResponse;
    }

    @Override
    public void mark(int realdlimit) {
        delegateInputStream.mark(realdlimit);
    }

    @Override
    public boolean markSupported() {
        return delegateInputStream.markSupported();
    }

    @Override
    public int available() throws IOException {
        return delegateInputStream.available();
    }

    @Override
    public void close() throws IOException {
        delegateInputStream.close();
    }

    @Override
    public void reset() throws IOException {
        delegateInputStream.reset();
    }

    @Override
    public long skip(long realbytecount) throws IOException {
        return delegateInputStream.skip(realbytecount);
    }

    @Override
    public int read() throws IOException {

        try {
            return delegateInputStream.read();
        } catch (IOException ioex) {
            // The helper returns the exception instead of throwing it, so this method ends by
            // throwing whichever one it chose: the original error, or HttpAbortException when the
            // request was aborted.
            throw checkAbortAndReleaseConnection(httpResponse, ioex);
        }

    }

    @Override
    public int read(byte[] realbuffer) throws IOException {
        try {
            return delegateInputStream.read(realbuffer);
        } catch (IOException ioex) {
            throw checkAbortAndReleaseConnection(httpResponse, ioex);
        }
    }

    @Override
    public int read(byte[] realbuffer, int offset, int length) throws IOException {
        try {
            return delegateInputStream.read(realbuffer, offset, length);
        } catch (IOException ioex) {
            throw checkAbortAndReleaseConnection(httpResponse, ioex);
        }
    }

    /**
     * With no request, or a request that is not aborted, the original exception comes back
     * unchanged and no connection is touched.
     */
    private IOException checkAbortAndReleaseConnection(LCPHttpResponse lcpHttpResponse, IOException ioex) {
        IOException resultIoex = ioex;
        HttpRequestBase requestBase = lcpHttpResponse.getHttpRequest();
        if (requestBase != null) {
            if (requestBase.isAborted()) {
                // Request was aborted: release the connection and report the abort
                AbstractClientConnAdapter clientConnectionAdapter = findReleaseTrigger(requestBase);
                if (clientConnectionAdapter != null) {
                    clientConnectionAdapter.releaseConnection();
                }
                resultIoex = new HttpAbortException();
            }
        }

        return resultIoex;
    }

    /**
     * A missing field yields null, so the abort is still reported even when no connection could be
     * released; a field value of another type would fail the cast with ClassCastException.
     */
    private AbstractClientConnAdapter findReleaseTrigger(HttpRequestBase requestBase) {
        AbstractClientConnAdapter clientConnectionAdapter = null;
        try {
            clientConnectionAdapter = (AbstractClientConnAdapter) ReflectUtil.getFieldValue(requestBase, releaseTriggerFieldName);
        } catch (NoSuchFieldException nsfe) {
            clientConnectionAdapter = null;
        }

        return clientConnectionAdapter;
    }

}
