/*
 * Wraps a parsed checksum response and lets callers walk its server-side and client-side modify
 * lists of sids through a visitor. The constructor throws JSONException on malformed text.
 * getResult reads the result code with a default of 2.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标识同步校验和响应结果
 *
 */
public class ContentCheckSumResponse extends BaseCalendarSupportProtocol {
    JSONObject root = null;

    public ContentCheckSumResponse(String jsonContent) throws JSONException {
        root = new JSONObject(jsonContent);
    }

    /**
     * 遍历服务器端修改数据
     */
    public void tranverseServerModify(ContentCheckSumVisitor visitor) {
        // Each element is read with optLong, so a non-numeric entry is passed to the visitor as 0.
        JSONArray serverModify = root.optJSONArray(CalendarSupportProtocol.KEY_SERVER_MODIFY);
        int size = serverModify.length();
        if(size == 0) return;
        for(int i = 0; i < size; i++) {
            // A visitor returning false ends the walk early; the remaining sids are not visited.
            if(!visitor.onVisit(serverModify.optLong(i))) {
                return;
            }
        }
    }

    /**
     * 遍历本地端修改数据
     */
    public void tranverseClientModify(ContentCheckSumVisitor visitor) {
        JSONArray clientModify = root.optJSONArray(CalendarSupportProtocol.KEY_CLIENT_MODIFY);
        int size = clientModify.length();
        if(size == 0) return;
        for(int i = 0; i < size; i++) {
            if(!visitor.onVisit(clientModify.optLong(i))) {
                return;
            }
        }
    }
    
    public int getResult() {
         // The fallback 2 differs from VALUE_RESULT_OK, so a response without a result is not
         // treated as success.
         return root.optInt(CalendarSupportProtocol.KEY_RESULT, 2);
    }

    /**
     * Receives one sid per call; returning true continues the walk.
     */
    public interface ContentCheckSumVisitor {
        boolean onVisit(Long sid);
    }

    @Override
    protected Object getProtocolRoot() {
        return root;
    }
}
