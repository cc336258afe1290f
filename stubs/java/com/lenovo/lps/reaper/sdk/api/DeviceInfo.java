/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): the device facts the tracker reports. */
package com.lenovo.lps.reaper.sdk.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceInfo {
    private final Map<String, String> values = new LinkedHashMap<>();

    public DeviceInfo(String deviceId, String deviceIdType) {
        values.put("deviceId", deviceId);
        values.put("deviceIdType", deviceIdType);
    }

    public String getDeviceId() {
        return values.get("deviceId");
    }

    public String getDeviceIdType() {
        return values.get("deviceIdType");
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> e : values.entrySet()) {
                json.put(e.getKey(), e.getValue());
            }
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }
}
