/*
 * Base for recommendation response parsers: the constructor parses the text into root and turns a
 * JSONException into an unchecked IllegalStateException, which getRecommendAppResp catches, and
 * subclasses answer success, app info and file name from root.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.recommend;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RecommendResultJson {
    protected JSONObject root = null;
    
    public RecommendResultJson(String json) {
        try {
            root = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }
    
    public abstract boolean isResultSuccess();
    
    public abstract CloudAppInfo getRecommendApp(String pkgName);
    
    public abstract String getDownApkFileName(String pkgName);
    
    
}
