/*
 * Builds the JSON body of a checksum request from a device id, a fixed pid, an optional type, and
 * a data array of month entries holding per-month summaries. addMonthData finds or creates the
 * entry for its month, so repeated calls for one month append to that entry rather than adding a
 * second one. toBytes serializes whatever has been added so far, so it belongs after the last
 * addMonthData call.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogProtocol;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalllogChecksumRequest implements CalllogProtocol {

    JSONObject requestBody;

    public CalllogChecksumRequest(String deviceId) {
        requestBody = new JSONObject();
        try {
            requestBody.put(KEY_DEVICE_ID, deviceId);
            requestBody.put(KEY_PID, "-1");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Calling this again replaces the earlier type, since put overwrites the key.
     */
    public void addType(String type) {
        try {
            requestBody.put(KEY_TYPE, type);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return requestBody.toString();
    }

    @Override
    public byte[] toBytes() {
        String requestBody = this.toString();
        try {
            return requestBody.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Each call appends one summary holding the checksum under phone, the record count under nums
     * and the time total under timesum; locked ids are added only for a non-empty list, so null
     * and empty both omit that key.
     */
    public void addMonthData(String month, String checksum, int numOfMonth, long timeSumOfMonth,
            List<Long> idList) {
        try {
            JSONObject monthDataHolder = getMonthDataHolder(month);
            JSONObject data = new JSONObject();
            data.put(KEY_PHONE, checksum);
            data.put(KEY_NUMS, numOfMonth);
            data.put(KEY_TIMESUM, timeSumOfMonth);
            if (idList != null && idList.size() > 0) {
                JSONArray idArray = new JSONArray();
                for (Long id : idList) {
                    idArray.put(id);
                }
                data.put(KEY_LOCKED, idArray);
            }
            // The holder always has a data array here, because every entry this class creates gets
            // one.
            monthDataHolder.optJSONArray(KEY_DATA).put(data);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private JSONObject getMonthDataHolder(String month) throws JSONException {
        JSONArray dataBody = getDataArray();
        int jsonArrayLength = dataBody.length();

        // Linear search by month string; e.g. a second call for "202301" finds the entry made by
        // the first, so months stay unique.
        for (int i = 0; i < jsonArrayLength; i++) {
            JSONObject item = dataBody.getJSONObject(i);
            String itemMonth = item.optString(KEY_MONTH);
            if (itemMonth != null && itemMonth.equals(month)) {
                return item;
            }
        }

        JSONObject newItem = new JSONObject();
        newItem.put(KEY_MONTH, month);
        newItem.put(KEY_DATA, new JSONArray());
        dataBody.put(newItem);
        return newItem;

    }

    /**
     * Created lazily, so a request with no month data has no data key at all.
     */
    private JSONArray getDataArray() throws JSONException {
        JSONArray dataArray = requestBody.optJSONArray(KEY_DATA);
        if (dataArray == null) {
            dataArray = new JSONArray();
            requestBody.put(KEY_DATA, dataArray);
        }
        return dataArray;
    }

}
