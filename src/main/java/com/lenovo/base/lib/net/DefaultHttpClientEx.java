package com.lenovo.base.lib.net;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

/**
 * A DefaultHttpClient that sends the given User-Agent and can be closed in one call.
 */
public class DefaultHttpClientEx extends DefaultHttpClient {

    public DefaultHttpClientEx(String userAgent) {
        super();
        if (userAgent != null) {
            HttpProtocolParams.setUserAgent(getParams(), userAgent);
        }
    }

    /**
     * Shuts down the connection manager, releasing every connection this client opened.
     */
    public void close() {
        getConnectionManager().shutdown();
    }
}
