/*
 * Builds the JSON body of a checksum request: a root object whose "data" array holds one object
 * per record, each with optional "sid" and "time". The array is created lazily and cached in a
 * field, which getCheckSumSize reads. Callers should call getDataRoot or addItem before asking for
 * the size.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentCheckSumRequest extends BaseCalendarSupportProtocol {
    /**
     * Points at the same array stored under "data" in root, and is refreshed by every getDataRoot
     * call.
     */
    JSONArray data = null;
    JSONObject root = new JSONObject();


    /**
     * A null argument leaves its key out, so both being null appends an empty object.
     */
    public void addItem(Long sid, Long lastModifyTime) throws JSONException {
        data = getDataRoot();
        JSONObject item = new JSONObject();
        if(sid != null) {
            item.put("sid", sid);
        }
        if(lastModifyTime != null) {
            item.put("time", lastModifyTime);
        }
        data.put(item);
    }

    /**
     * Creates the array only when root has none, so repeated calls return and keep the same array.
     */
    public JSONArray getDataRoot() throws JSONException {
        data = root.optJSONArray(CalendarSupportProtocol.KEY_DATA);
        if(data == null) {
            data = new JSONArray();
            root.put(CalendarSupportProtocol.KEY_DATA, data);
        }
        return data;
    }

    public int getCheckSumSize() {
        return data.length();
    }

    @Override
    protected Object getProtocolRoot() {
        return root;
    }
}
