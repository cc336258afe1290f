/*
 * Wraps a parsed backup response. The constructor throws on malformed JSON. getResult reports -1
 * when "result" is absent, and getAddNum reads "add_num", giving 0 when it is missing. toBytes
 * returns null.
 */
package com.lenovo.leos.cloud.sync.sms.protocol.v2;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsBackupResponse implements Protocol {
    /**
     * {"result":1,"add_num":2}
     */
    JSONObject root = null;

    public SmsBackupResponse(String bodyString) throws JSONException {
        root = new JSONObject(bodyString);
    }

    /**
     * (required)
     * @return 1 - success, other failed
     */
    public int getResult() {
        return (root != null && root.has(KEY_RESULT)) ? root.optInt(KEY_RESULT) : -1;
    }

    public String getError() {
        return root == null ? null : root.optString(KEY_ERROR);
    }

    /**
     * @return 新增短信个数
     */
    public int getAddNum() {
        return root.optInt(KEY_ADD_NUM);
    }
    @Override
    public byte[] toBytes() {
        return null;
    }
}
