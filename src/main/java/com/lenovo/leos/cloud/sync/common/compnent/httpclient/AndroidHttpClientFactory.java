package com.lenovo.leos.cloud.sync.common.compnent.httpclient;

import android.content.Context;

/**
 * One shared client for the app's HTTP helpers, created on first use and rebuilt after destroy.
 */
public class AndroidHttpClientFactory {
    private static final String USER_AGENT = "LeSync";
    private static AndroidHttpClient client;

    public static synchronized AndroidHttpClient getAndroidHttpClient(Context context) {
        if (client == null) {
            client = AndroidHttpClient.newInstance(USER_AGENT, context);
        }
        return client;
    }

    public static synchronized void destroyAndroidHttpClient() {
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
