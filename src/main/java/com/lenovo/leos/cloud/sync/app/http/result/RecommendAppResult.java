/*
 * Extends RemoteResult with a time-cost value, which is written under "timecost" when the result
 * is serialized.
 */
package com.lenovo.leos.cloud.sync.app.http.result;

import org.json.JSONObject;

public class RecommendAppResult extends RemoteResult {

    public static final String KEY_TIMECOST = "timecost";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_APPLIST = "applist";
    public static final String KEY_DESC = "desc";
    public static final String KEY_IMAGE = "img";
    public static final String KEY_DOWNLOAD_URL = "url";

    private long timeCost;

    @Override
    public String toJsonResult() throws Exception {
        // Starts from the base JSON (data map, result and error) and adds timeCost on top,
        // replacing any "timecost" already in the data map.
        String json = super.toJsonResult();
        JSONObject obj = new JSONObject(json);
        obj.put(KEY_TIMECOST, timeCost);
        return obj.toString();
    }

    /**
     * Sets result and error through the base class and stores the time that toJsonResult will
     * emit.
     */
    public void setResult(long result, String error, long time) {
        super.setResult(result, error);
        timeCost = time;
    }
}
