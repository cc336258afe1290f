/*
 * Wraps a checksum-style response and walks its recommended app list, passing data.applist to the
 * inherited traverse with the caller's visitor and doing nothing when root or the data object is
 * absent.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.recommend;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.AppChecksumResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendAppResponse extends AppChecksumResponse{

    public RecommendAppResponse(String data) {
        super(data);
    }

    public void traverseRecommendAppList(Visitor visitor) {
        if(root == null) return;
        
        JSONObject dataObject = root.optJSONObject("data");
        if(dataObject != null){
            JSONArray applist = dataObject.optJSONArray("applist");
            super.traverse(applist, visitor);
        }
    }
    
    public boolean result(){
        // True only when the result key exists and org.json reads it as boolean true, either the
        // literal true or the string "true".
        return root != null && root.has("result") && root.optBoolean("result");
    }
    
    public String getJson(){
        return root.toString();
    }

}
