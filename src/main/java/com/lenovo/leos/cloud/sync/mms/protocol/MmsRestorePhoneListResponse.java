/*
 * Parses a reply that lists conversations to restore, each with address, count and body. The
 * constructor only parses and prepares an empty list; nothing is filled until getAllSms runs.
 * getSmsList and getAllSms return the same list instance, so any reference obtained earlier sees
 * each refill.
 */
package com.lenovo.leos.cloud.sync.mms.protocol;

import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MmsRestorePhoneListResponse implements Protocol {
    JSONObject root = null;
    private List<SmsConversation> smsList;

    public MmsRestorePhoneListResponse(String bodyString) throws JSONException {
        root = new JSONObject(bodyString);
        // smsList is still null here, so this creates the empty list that every later call reuses.
        smsList = instanceSMS();
    }
    
    public List<SmsConversation> getSmsList(){
        return smsList;
    }

    private List<SmsConversation> instanceSMS() {
        if (smsList == null) {
            smsList = new ArrayList<SmsConversation>();
        }
        return smsList;
    }

    public int getResult() {
        return (root != null && root.has(KEY_RESULT)) ? root.optInt(Protocol.KEY_RESULT) : -1;
    }

    public String getError() {
        return root == null ? null : root.optString(Protocol.KEY_ERROR);
    }
    public int getAddNum(){
        return root.optInt(KEY_ADD_NUM);
    }
    /**
     * Like getAddNum, returns 0 when the key is absent.
     */
    public int getUpdateNum(){
        return root.optInt(KEY_UPDATE_NUM);
    }

    public List<SmsConversation> getAllSms() {
        // Clearing first keeps repeated calls from duplicating entries.
        smsList.clear();
        try {
            JSONArray data = getDataArray();
            // A missing or non-array "data" gives null, handled as zero entries.
            int n = data == null ? 0 : data.length();
            for (int i = 0; i < n; i++) {
                final JSONObject anItem = data.getJSONObject(i);
                SmsConversation smsEntity = new SmsConversation();

                smsEntity.address = (anItem.optString("address"));
                smsEntity.count = (anItem.optInt("count"));
                // getString throws when "body" is missing; the catch below then stops the loop,
                // leaving only the entries built before that item.
                smsEntity.content = (anItem.getString("body"));

                smsList.add(smsEntity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return smsList;
    }

    private JSONArray getDataArray() throws JSONException {
        JSONArray data = root.optJSONArray(KEY_DATA);
        return data;
    }

    @Override
    public byte[] toBytes() {
        return null;
    }


}
