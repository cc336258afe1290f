/*
 * Sends AmsRequest objects through AmsInteraction.amsHTTP, either on a five-thread pool with the
 * answer posted to a ResponseEvent on the main thread, or synchronously on the caller's thread.
 * When a request also implements ISupportCache with a non-empty cacheId, the cached data JSON is
 * parsed and delivered first, and then the network result is fetched. A valid fresh result is
 * written back to the cache and is delivered only if its data JSON differs from the cached text.
 * One request can therefore reach its callback up to twice: first with the cached copy, then with
 * the fresh one.
 */
package com.lenovo.leos.cloud.sync.UIv5.inter;

import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.cache.CacheManager;
import com.lenovo.base.lib.ex.StringEx;
import com.lenovo.base.lib.util.NamedThreadFactory;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class AmsAgent {
    private final static String TAG = "BizFetcher";
    /**
     * Shared by every dealWith call, so at most five requests run at once and the rest wait in the
     * pool's queue.
     */
    private static ExecutorService requestPool = Executors.newFixedThreadPool(5,new NamedThreadFactory("DataRequestor"));

    /**
     * Returns at once; the cache read, the network call and the cache write all run on a pool
     * thread. A request that is not an ISupportCache skips the cache entirely.
     */
    public static void dealWith(final AmsInteraction.AmsRequest request,final ResponseEvent responseEvent){

        final AmsInteraction.ISupportCache wantCache = request instanceof AmsInteraction.ISupportCache?((AmsInteraction.ISupportCache) request):null;

        LogHelper.i(TAG,"emit request ");
        requestPool.execute(new Runnable() {
            @Override
            public void run() {
                AmsInteraction.AmsResponse amsResponse = null;
                // An empty cacheId is treated like no cache support, so the request goes straight
                // to the network.
                if(wantCache!=null && !TextUtils.isEmpty(wantCache.cacheId())) {
                    LogHelper.i(TAG, "emit request cacheId:" + wantCache.cacheId() + ",inMemory=" + wantCache.inMemory());
                    // The cached response, or null on a miss, is passed on so remoteFetch can
                    // compare the fresh data against it.
                    amsResponse = cacheRead(request, wantCache,responseEvent);
                    remoteFetch(request, wantCache, responseEvent, amsResponse);
                }else {
                    remoteFetch(request, wantCache, responseEvent, null);
                }
            }
        });
    }

    /**
     * Blocks the calling thread through the whole host-fallback loop, with no cache and no
     * callback. It returns null when amsHTTP throws or returns null.
     */
    public static AmsInteraction.AmsResponse dealWithSync(final AmsInteraction.AmsRequest request){
        AmsInteraction.AmsResponse amsResponse = null;
        amsResponse = remoteFetch(request, null, null, null);
        return amsResponse;
    }

    private static AmsInteraction.AmsResponse remoteFetch(final AmsInteraction.AmsRequest request, final AmsInteraction.ISupportCache wantCache, final ResponseEvent responseEvent, AmsInteraction.AmsResponse readCache){
        AmsInteraction.AmsResponse amsResponse = null;
        // Stays true unless the fresh data equals the cached data; false suppresses the callback
        // because the cached copy was already delivered.
        boolean writeSucc = true;
        try {
            amsResponse = (AmsInteraction.AmsResponse) AmsInteraction.amsHTTP(request);
            if (wantCache != null && !TextUtils.isEmpty(wantCache.cacheId())) {
                //write
                if (amsResponse != null && amsResponse.isDataValid()) {
                    // A data JSON object's text starts with a brace, so this placeholder never
                    // matches, and a cache miss always leads to a write.
                    String readCacheStr = "no cache";
                    if (readCache != null) {
                        readCacheStr = readCache.strDataJson();
                    }
                    // A written entry expires 30 days from now, since 30 × 24 × 60 × 60 × 1000 =
                    // 2,592,000,000 ms, and it is stored as UTF-8 bytes under the request's
                    // cacheId.
                    String newStr = amsResponse.strDataJson();
                    // Example: cached text {"a":1} and fresh text {"a":1} are equal, so nothing is
                    // written and no second callback fires; fresh text {"a":2} is cached and
                    // delivered.
                    if (!StringEx.isEmptyOrNull(readCacheStr) && readCacheStr.equals(newStr)) {
                        writeSucc = false;
                    } else {
                        //write cache
                        CacheManager.writeCacheExpireData(wantCache.cacheId(),
                                (System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000), "priorityCache",
                                amsResponse.strDataJson().getBytes(Charset.forName(("UTF-8"))),
                                wantCache.inMemory());
                    }
                }
            }
        }catch (Exception e){
            // Any failure, including one in the cache write, is logged and traced, and the
            // callback below still fires, possibly with a null response.
            LogUtil.w(e);
            //上报异常
            V5TraceEx.INSTANCE.traceException("remoteFetch",e);
        }
        if(writeSucc && null != responseEvent) {
            notifyGotResponse(amsResponse, responseEvent);
        }
        return amsResponse;
    }

    /**
     * Posting to the main handler makes closeDeal run on the main thread, whichever thread
     * produced the response.
     */
    private static void notifyGotResponse(final AmsInteraction.AmsResponse response, final ResponseEvent responseEvent) {
        if (responseEvent == null) return;
        TheApp.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                responseEvent.closeDeal(response);
            }
        });
    }

    /**
     * Builds an empty response through layResponse and fills it from the cached data JSON,
     * delivering it at once. It returns null on a miss or an empty entry. On unparsable JSON it
     * returns the unfilled response without a callback.
     */
    private static AmsInteraction.AmsResponse cacheRead(AmsInteraction.AmsRequest request,AmsInteraction.ISupportCache wantCache,ResponseEvent responseEvent){
        AmsInteraction.AmsResponse amsResponse = null;
        CacheManager.CacheData cacheData =
                CacheManager.readCacheExpireData(wantCache.cacheId());
        if( cacheData!=null) {
            byte[] cacheResp = cacheData.data;
            if (cacheResp != null && cacheResp.length > 0) {
                // Decoded as UTF-8 because remoteFetch writes the entry with that charset.
                String resp = new String(cacheResp, Charset.forName(("UTF-8")));
                amsResponse = (AmsInteraction.AmsResponse) request.layResponse();
                try {
                    amsResponse.parseFromDataJson(new JSONObject(resp));
                    if (amsResponse != null)
                        notifyGotResponse(amsResponse, responseEvent);
                } catch (JSONException e) {
                    //ignore
                }
            }
        }
        return amsResponse;
    }

    /**
     * Receives each response on the main thread, possibly twice per request (cached, then fresh)
     * and possibly with null.
     */
    public interface ResponseEvent {
        void closeDeal(AmsInteraction.AmsResponse response);
    }
}
