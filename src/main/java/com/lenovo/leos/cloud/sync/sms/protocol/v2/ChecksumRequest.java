/*
 * Builds the JSON body of a checksum request in the single shared requestBody object. The
 * constructor sets device_id and pid, and addType, addPhotoList and addMonthData then add fields
 * to it. toBytes serializes the result as UTF-8. Month entries are grouped: addMonthData finds or
 * creates one object per month under "data" and appends per-phone summaries to that month's own
 * "data" array. JSONExceptions are printed and swallowed, so a failed put leaves the field out of
 * the body instead of failing the caller.
 */
package com.lenovo.leos.cloud.sync.sms.protocol.v2;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumRequest implements Protocol {

    /**
     * create new:
     * {"device_id":"","pid":"","data":[{"month":"2002-01","data":[{"phone":"1381111**11","nums":1,"timesum":xxx}]},{"month":"2002-02","data":[]}]}
     * {"device_id":"","pid":"","data":[]}
     */
    JSONObject requestBody = new JSONObject();

    public ChecksumRequest(String deviceID, String pid) {
        try {
            requestBody.put(KEY_DEVICE_ID, deviceID);
            requestBody.put(KEY_PID, pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return requestBody.toString();
    }

    @Override
    public byte[] toBytes() {
        String val = toString();
        byte[] bytes;
        try {
            // UTF-8 is requested by name; the catch runs only if the runtime lacks that charset,
            // and then getBytes() uses the platform default.
            bytes = val.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = val.getBytes();
        }

        return bytes;
    }

    /**
     * Adds one chosen conversation's number to the "phonelist" array, created on first use.
     */
    public void addPhotoList(String phone) {
        try {
            JSONArray phones = requestBody.optJSONArray("phonelist");
            if (phones == null) {
                phones = new JSONArray();
                requestBody.put("phonelist", phones);
            }
            phones.put(phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Which messages the checksum covers: "all", or "phone" for the numbers in "phonelist".
     */
    public void addType(String type) {
        try {
            requestBody.put(KEY_TYPE, type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * add month item
     * @param month  2002-01
     * @param phone  +86****
     * @param nums   *
     * @param timesum  *
     * @param lockedList (optional)
     */
    public void addMonthData(String month, String phone, int nums, long timesum,
            List<Long> lockedList) {
        try {
            // Reuses the month's holder if one exists, so two calls for "2002-01" add two items to
            // one month entry instead of making two entries.
            JSONObject item = getMonthDataHolder(month);

            JSONObject itemData = new JSONObject();
            itemData.put(KEY_PHONE, phone);
            itemData.put(KEY_NUMS, nums);
            itemData.put(KEY_TIMESUM, timesum);

            // The "locked" key is left out for a null or empty list; it is never sent as an empty
            // array.
            if (lockedList != null && lockedList.size() > 0) {
                JSONArray lockeds = new JSONArray();
                for (Long l : lockedList) {
                    lockeds.put(l);
                }
                itemData.put(KEY_LOCKED, lockeds);
            }

            // getMonthDataHolder always gives a holder a "data" array, so this lookup returns a
            // non-null array here.
            JSONArray itemDatas = item.optJSONArray(KEY_DATA);
            itemDatas.put(itemData);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Searches the "data" array by month string one entry at a time. On a miss it appends a new
     * {"month": month, "data": []} entry, so the array keeps the order in which months were first
     * added.
     */
    private JSONObject getMonthDataHolder(String month) throws JSONException {
        JSONArray items = getDataArray();

        for (int i = 0, size = items.length(); i < size; i++) {
            JSONObject item = items.getJSONObject(i);
            String m = item.optString(KEY_MONTH);

            // optString returns "" for an item without "month", so such items match no non-empty
            // month.
            if (m != null && m.equals(month)) {
                return item;
            }
        }

        JSONObject item = new JSONObject();
        item.put(KEY_MONTH, month);
        item.put(KEY_DATA, new JSONArray());

        items.put(item);

        return item;
    }

    /**
     * Creates the top-level "data" array on first use. The same array instance is stored and
     * returned, so later puts on it change requestBody.
     */
    private JSONArray getDataArray() throws JSONException {
        JSONArray data;
        data = requestBody.optJSONArray(KEY_DATA);
        if (data == null) {
            data = new JSONArray();
            requestBody.put(KEY_DATA, data);
        }
        return data;
    }

}
