package com.lenovo.leos.cloud.sync.common.util;

import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClientFactory;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import java.io.IOException;

/**
 * Plain GET through the app's shared HTTP client.
 */
public class HttpClientUtil {

    public static HttpResponse get(String url) throws IOException {
        AndroidHttpClient client = AndroidHttpClientFactory.getAndroidHttpClient(ContextUtil.getContext());
        HttpGet get = new HttpGet(url);
        get.addHeader("Accept-Encoding", "gzip");
        return client.execute(get);
    }
}
