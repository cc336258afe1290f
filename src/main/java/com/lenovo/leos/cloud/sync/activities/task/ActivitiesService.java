/*
 * Sends GET requests to space-related activity endpoints and returns each raw response body as a
 * string for the caller to parse. Each method builds a URI from its fixed relative path with the
 * netdisk URI maker, then passes it to the shared network worker. Any network or server failure
 * reaches the caller as an exception.
 */
package com.lenovo.leos.cloud.sync.activities.task;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;

public class ActivitiesService {

    private static final String CLOUD_ACTIVITIES_SIZE_URI = "v1/querysize";
    private static final String QUERY_LUCK_DRAW_URI = "v2/queryaddspace";
    private static final String LUCK_DRAW_URI = "v2/addspace";

    @Deprecated
    public static String queryActivitiesSize(Context context, String access_token) throws Exception {
    	HttpURIMaker uriMaker = Utility.getNetdiskURIMaker(context, CLOUD_ACTIVITIES_SIZE_URI );  
        return BaseNetWorker.doGet(context, uriMaker);
    }
    
    public static String queryLuckDraw(Context context, String access_token) throws Exception {
    	HttpURIMaker uriMaker = Utility.getNetdiskURIMaker(context, QUERY_LUCK_DRAW_URI );  
        return BaseNetWorker.doGet(context, uriMaker);
    }

    /**
     * Despite its action-like name, this goes out as a GET, just like the two query methods; only
     * the relative path differs from queryLuckDraw.
     */
    public static String luckDraw(Context context, String access_token) throws Exception {
    	HttpURIMaker uriMaker = Utility.getNetdiskURIMaker(context, LUCK_DRAW_URI );  
        return BaseNetWorker.doGet(context, uriMaker);
    }
}
