/*
 * Builds the JSON body for a backup upload. put adds top-level string fields such as transferid,
 * deviceid and cver. putData files each Replacement under a shared "data" object, keyed by its
 * category. A body then looks like
 * {"data":{"contacts":{"md5":"m","value":"b64"},"applist":["a","b"]},"transferid":"t"}. toString
 * gives that text and toBytes gives its UTF-8 bytes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.replacement.protocol.impl;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.domain.Replacement;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.protocol.ReplacementProtocol;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * replacement
 */
public class ReplacementBackupRequest implements ReplacementProtocol {
    /**
     * Holds the whole body, and every put call adds to this one object, so an instance builds a
     * single request.
     */
    private JSONObject requestBody = new JSONObject();

    @Override
    public String toString() {
        return requestBody.toString();
    }

    public void put(String key, String value) throws JSONException {
        requestBody.put(key, value);
    }

    public void putData(Replacement replacement) throws JSONException {
        String key = optKey(replacement.getTaskMode());
        // Creates the "data" object on the first call and reuses it afterwards, so several
        // categories end up side by side under one key.
        JSONObject jsonObject = requestBody.optJSONObject(ReplacementProtocol.KEY_DATA);
        if (jsonObject == null) {
            jsonObject = new JSONObject();
            requestBody.put(ReplacementProtocol.KEY_DATA, jsonObject);
        }
        // App data goes in as a JSON array of names. Every other mode goes in as an object holding
        // md5 and value.
        if (replacement.getTaskMode() == TASK_MOD_INT_APP) {
            JSONArray array = buildAppJson(replacement);
            // Putting a second Replacement with the same mode overwrites the first, because both
            // land under the same key.
            jsonObject.put(key, array);
        } else {
            JSONObject json = buildJson(replacement);
            jsonObject.put(key, json);
        }
    }

    private JSONArray buildAppJson(Replacement replacement){
        String fileBase64 = replacement.getFileBase64();
        // fileBase64 must be non-null here. It is treated as a comma-separated list, and
        // String.split drops trailing empty parts, so "a,b," becomes ["a","b"].
        String[] ss = fileBase64.split(",");
        JSONArray array = new JSONArray();
        for(String s: ss){
            array.put(s);
        }
        return array;
    }

    /**
     * Calls putData for each element in list order, and later entries of a repeated mode win.
     */
    public void putAllData(List<Replacement> list) throws JSONException {
        for (Replacement r : list) {
            putData(r);
        }
    }

    private JSONObject buildJson(Replacement replacement) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(ReplacementProtocol.KEY_MD5, replacement.getMd5());
        jsonObject.put(ReplacementProtocol.KEY_VALYE, replacement.getFileBase64());
        return jsonObject;
    }

    @Override
    public byte[] toBytes() throws UnsupportedEncodingException {
        String jeString = requestBody.toString();
        try {
            return jeString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e);
            throw new IllegalArgumentException(e);
        }
    }

    private String optKey(int taskMode) {
        // Stays null for any mode outside the four constants.
        String key = null;
        switch (taskMode) {
            case TASK_MOD_INT_CONTACT:
                key = ReplacementProtocol.KEY_CONTACT;
                break;
            case TASK_MOD_INT_APP:
                key = ReplacementProtocol.KEY_APP;
                break;
            case TASK_MOD_INT_SMS:
                key = ReplacementProtocol.KEY_SMS;
                break;
            case TASK_MOD_INT_CALLLOG:
                key = ReplacementProtocol.KEY_CALLLOG;
                break;
        }
        return key;
    }
}
