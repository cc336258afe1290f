/*
 * Fetches recommended-app data from the app server as raw strings and caches it for offline use.
 * The list and detail queries check connectivity first. Offline, they return the text last cached
 * in AppNetworkCache. Online, they build a query string that carries the channel from the manifest
 * meta-data, send a GET and overwrite the cache with the response. The download-URL and download
 * requests always go to the network.
 */
package com.lenovo.leos.cloud.sync.app;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import org.apache.http.HttpResponse;

public class AppRecommendService {
    public static String queryRecommendAppList(Context context, String access_token, int size) throws Exception {
        String result;
        // Offline, the size argument is ignored and the last cached list is returned, or an empty
        // string if nothing was cached.
        if(!Networks.isConnected(context)){
            result = AppNetworkCache.get(context);
        } else {
            String recommendAppListUri = "v2/recommendapp?detail=false";
            String channel = AppRecommendService.getLenovoChannel(context);
            recommendAppListUri+= "&channel=" + channel;
            // A size of 0 or less omits the parameter; for example, size 10 gives
            // v2/recommendapp?detail=false&channel=<channel>&size=10.
            if (size > 0){
                recommendAppListUri += "&size=" + size;
            }
            HttpURIMaker uriMaker = Utility.getAppURIMaker(context, recommendAppListUri);
            result = BaseNetWorker.doGet(context, uriMaker);
            // The cache is written only after doGet returns, so a thrown exception leaves the
            // previous cached list in place.
            AppNetworkCache.put(context, result);
        }
        return result;
    }

    /**
     * Passes size 0, so no size parameter is sent and the server's default list size applies.
     */
    public static String queryRecommendAppList(Context context, String access_token) throws Exception {
        return queryRecommendAppList(context,access_token,0);
    }

    public static String queryRecommendOneApp(Context context,String packageName,String versionCode) throws Exception {
        String result;
        // 判断网络连接
        if(!Networks.isConnected(context)){
            // Each package's detail lives in a file named after the package, kept apart from the
            // list cache; offline, versionCode is not used.
            result = AppNetworkCache.get(context,packageName);
        } else {
        	String queryRecommendAppUrl = "v2/recommenddetail";
            String channel = AppRecommendService.getLenovoChannel(context);
            queryRecommendAppUrl+= "?channel=" + channel;
            queryRecommendAppUrl+= "&package_name="+packageName;
            queryRecommendAppUrl+="&version_code="+versionCode;
            HttpURIMaker uriMaker = Utility.getAppURIMaker(context, queryRecommendAppUrl);
            result = BaseNetWorker.doGet(context, uriMaker);
            AppNetworkCache.put(context, result, packageName);
        }
        return result;
    }

    public static String queryAppDownloadUrl(Context context,String packageName,String versionCode) throws Exception {
        String queryRecommendAppUrl = "v1/downrecommendapp";
        String channel = AppRecommendService.getLenovoChannel(context);
        queryRecommendAppUrl+= "?channel=" + channel;
        queryRecommendAppUrl+= "&package_name="+packageName;
        queryRecommendAppUrl+= "&version_code="+versionCode;
        HttpURIMaker uriMaker = Utility.getAppURIMaker(context, queryRecommendAppUrl);
        return BaseNetWorker.doGet(context, uriMaker);
    }

    /**
     * Takes a complete URL rather than a relative path run through the URI maker, and returns the
     * whole response instead of a body string.
     */
    public static HttpResponse downloadApp(Context context, String url) throws Exception{
        return BaseNetWorker.doGetResponse(context,url);
    }

    private static String getLenovoChannel(Context context){
        // Reads the application meta-data value stored under lenovo:channel; every query built
        // here except downloadApp sends it.
        return ApplicationUtil.getMetaData(context,"lenovo:channel");
    }
}
