/*
 * Builds the JSON body of a call log backup and serializes it as UTF-8 bytes. The constructor
 * fills device_id and a fixed pid. addCalllog appends one JSON object per Calllog to a "data"
 * array, created on first use, and records the same Calllog in a parallel list. The put methods
 * add root-level count, time and category values. hasBackupData reports whether the array exists,
 * and removeDate drops it together with the list.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalllogBackupRequest implements CalllogProtocol {

    /**
     * Root object; toString and toBytes serialize it as it stands at the time of the call.
     */
    JSONObject requestBody = new JSONObject();
    
    /**
     * Holds the Calllog objects in the order they were appended to "data"; removeDate replaces it
     * with a new list rather than clearing it.
     */
    List<Calllog> requestCalllogList = new ArrayList<Calllog>();

    /**
     * Construct a CalllogBackupRequest with device ID Please make sure the
     * device ID is not null Maybe there will be an IllegalArgumentException is
     * generated.
     * 
     * @param device_id
     */
    public CalllogBackupRequest(String device_id) {
        try {
            requestBody.put("device_id", device_id);
            requestBody.put("pid", "-1");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    public boolean hasBackupData() {
        // True as soon as getDataArray has created "data", so it depends on addCalllog having been
        // called, not on the array's length.
        return requestBody.opt("data")!=null;
    }

    @Override
    public String toString() {
        return requestBody.toString();
    }

    @Override
    public byte[] toBytes() {
        String jsonStr = this.toString();
        try {
            return jsonStr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Add calllog information
     * 
     * @param calllog
     */
    public void addCalllog(Calllog calllog) {
        try {
            JSONArray array = getDataArray();
            JSONObject obj = new JSONObject();

            // The local row id is sent as client_id, and below isNew is sent under the key "new".
            obj.put("client_id", calllog.id);

            obj.put("number", calllog.number);
            obj.put("date", calllog.date);
            obj.put("cached_name", calllog.cachedName);
            obj.put("cached_number_label", calllog.cachedNumberLabel);
            obj.put("cached_number_type", calllog.cachedNumberType);

            obj.put("content_type", calllog.contentType);
            obj.put("default_sort_order", calllog.defaultSortOrder);
            obj.put("duration", calllog.duration);
            obj.put("is_read", calllog.isRead);
            obj.put("new", calllog.isNew);

            obj.put("type", calllog.type);

            obj.put("presentation", calllog.presentation);

            // The object is appended only after every put has succeeded, and the list only after
            // that. A JSONException therefore leaves both the array and the list without this
            // entry.
            array.put(obj);

            requestCalllogList.add(calllog);

        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Get actually user data
     * 
     * @return
     * @throws JSONException
     */
    private JSONArray getDataArray() throws JSONException {
        // optJSONArray returns null when the key is missing or holds a non-array value; in either
        // case a fresh array is stored in its place.
        JSONArray array = requestBody.optJSONArray("data");
        if (array == null) {
            array = new JSONArray();
            requestBody.put("data", array);
        }
        return array;
    }

    public void putLocalTotalNumber(int totalNumber) throws JSONException {
        requestBody.put("local_number", totalNumber);
    }

    public void putTimeToJSONroot(long time) throws JSONException {
        requestBody.put("local_time", time);
        
    }

    public void putCatogaryToJSONroot(String catogary) throws JSONException {
        requestBody.put("local_catogary", catogary);
    }

    public void removeDate() {
        // Removes the entries but keeps device_id, pid and the local_* values, so hasBackupData is
        // false until the next addCalllog.
        requestBody.remove("data");
        requestCalllogList = new ArrayList<Calllog>();
    }
    
    public List<Calllog> getRequestCalllogList() {
        return requestCalllogList;
    }

}
