/*
 * Accumulates messages for a backup upload into one JSON root that also holds device_id and pid.
 * addSms appends a row per message to a lazily created "data" array, and the put*ToJSONroot
 * methods add local_ keys beside it. clearData resets the root to its identity fields, so one
 * instance can be reused across batches, and toBytes sends everything in the root, local_ keys
 * included, as UTF-8.
 */
package com.lenovo.leos.cloud.sync.mms.protocol;

import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MmsBackupRequest implements Protocol {
    JSONObject requestBody = new JSONObject();

    public MmsBackupRequest(String device_id, String pid) {
        try {
            requestBody.put(KEY_DEVICE_ID, device_id);
            requestBody.put(KEY_PID, pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True once addSms has run at least once (getDataArray creates the array even if building the
     * row then fails), and false again after clearData.
     */
    public boolean hasBackupData() {
        return requestBody.opt(KEY_DATA) != null;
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
            bytes = val.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = val.getBytes();
        }
        return bytes;
    }

    /**
     * A JSONException is only logged; since data.put comes last, a failed row is never appended,
     * and the batch continues.
     */
    public void addSms(Sms sms) {
        try {
            JSONArray data = getDataArray();
            JSONObject itm = new JSONObject();
            itm.put(KEY_CLIENT_ID, sms.id);
            itm.put(KEY_ADDRESS, sms.address);
            itm.put(KEY_DATE, sms.date);
            itm.put(KEY_STATUS, sms.status);
            itm.put(KEY_TYPE, sms.type);
            itm.put(KEY_SUBJECT, sms.subject);
            itm.put(KEY_BODY, sms.body);
            itm.put(KEY_SERVICE_CENTER, sms.serviceCenter);
            itm.put(KEY_LOCKED, sms.locked);
            data.put(itm);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates and attaches the array on first use, so later calls reuse the same array until
     * clearData removes it.
     */
    private JSONArray getDataArray() throws JSONException {
        JSONArray data = requestBody.optJSONArray(KEY_DATA);
        if (data == null) {
            data = new JSONArray();
            requestBody.put(KEY_DATA, data);
        }
        return data;
    }

    /**
     * This drops data and the local_ keys; device_id and pid stay in the root object.
     */
    public void clearData() {
        requestBody.remove(KEY_DATA);
        requestBody.remove(LOCAL_NUMBER);
        requestBody.remove(LOCAL_TIME);
        requestBody.remove(LOCAL_CATOGARY);
    }

    /**
     * These root-level values are serialized with the request unless clearData runs first; each
     * call overwrites the previous value.
     */
    public void putNumberToJSONroot(int number) throws JSONException {
        requestBody.put(LOCAL_NUMBER, number);
    }

    public void putTimeToJSONroot(long time) throws JSONException {
        requestBody.put(LOCAL_TIME, time);
    }

    public void putCatogaryToJSONroot(String catogary) throws JSONException {
        requestBody.put(LOCAL_CATOGARY, catogary);
    }
}
