/*
 * Runs a Weibo request away from the calling thread. Each call to request starts a new Thread,
 * which calls Weibo.request with this instance's access token. The thread passes the response
 * string or a WeiboException to the listener, so the callbacks run on that worker thread, not on
 * the caller's.
 */
package com.lenovo.leos.cloud.sync.share.sina.weibo;

import android.content.Context;

import java.io.IOException;

public class AsyncWeiboRunner {
    private Weibo mWeibo;
    
    public interface RequestListener {
        public void onComplete(String response);
        public void onIOException(IOException e);
        public void onError(WeiboException e);
    }
    
    public AsyncWeiboRunner(Weibo weibo) {
        mWeibo = weibo;
    }
    
    public void request(final Context context, final String url,
            final WeiboParameters params, final String httpMethod,
            final RequestListener listener) {
        new Thread() {
            @Override public void run() {
                try {
                    String resp = mWeibo.request(context, url, params, httpMethod, mWeibo.getAccessToken());
                    listener.onComplete(resp);
                } catch(WeiboException e) { listener.onError(e); }
            }
        }.start();
    }
}
