/*
 * Reads an object from a plain URL in byte ranges for the multi-threaded downloader. Each range
 * gets a hook that sets an inclusive range header. The request goes to the URL's path and query on
 * the host from LDSUtil.getNetDiskServer3(), and every response is accepted.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.httpclient.CombineURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HostURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.TaskAssistant;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class UrlReadTaskAssistant implements TaskAssistant {
    protected String url;

    public UrlReadTaskAssistant(String url) {
        this.url = url;
    }

    @Override
    public HttpRequestMachine.RequestIntercepter requestIntercepter(long rangeStart, long length) {
        // The length is turned into an inclusive end, e.g. start 100 with length 50 gives 100-149,
        // and the custom range header is used.
        return new UrlRequestIntercepter(rangeStart, length + rangeStart - 1, false);
    }

    @Override
    public URIRoller requestURIRoller() {
        URIRoller uriRoller;
        String location = url;
        try {
            URL url = new URL(location);
            String path= url.getPath();
            String query=url.getQuery();
            if(!TextUtils.isEmpty(query)){
                path=path+"?"+query;
            }
            // Only the original host is dropped; path and query are kept, and the host comes from
            // the server roller.
            uriRoller = new CombineURIRoller(new HostURIRoller(LDSUtil.getNetDiskServer3()), path);
        } catch (MalformedURLException e) {
            LogUtil.e(e);
            // A location that does not parse as a URL is used unchanged.
            uriRoller = new URIRoller.DefaultURIRoller(location);
        }
        return uriRoller;
    }

    @Override
    public void verifyResponse(Object response) throws IOException {

    }

    public static class UrlRequestIntercepter implements HttpRequestMachine.RequestIntercepter {
        private long rangeStart;
        private long rangeEnd;
        private boolean useStandardRange = false;

        /**
         * @param standard true 使用标准header range， 否则使用定制的range header
         */
        public UrlRequestIntercepter(long rangeStart, long rangeEnd, boolean standard) {
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.useStandardRange = standard;
        }

        @Override
        public boolean beforeRequest(HttpRequestBase request, Exception lastException) {
            // Both header forms carry the same inclusive start-end pair; only the standard form
            // adds the bytes= prefix.
            String range = rangeStart + "-" + rangeEnd;
            if (useStandardRange) {
                request.setHeader("Range", "bytes=" + range);
            } else {
                request.setHeader("X-Lenovows-Range", range);
            }
            return false;
        }

        @Override
        public void afterRequest(HttpRequestBase request, HttpResponse response) {

        }
    }
}
