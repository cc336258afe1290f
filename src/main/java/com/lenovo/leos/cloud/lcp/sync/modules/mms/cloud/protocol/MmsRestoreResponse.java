/*
 * Parses the server's reply to a restore request. getMms maps the top-level message fields of that
 * reply onto a RequestMmsEntity.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class MmsRestoreResponse extends MmsProtocol {

    JSONObject root = null;
    private RequestMmsEntity mms;

    public MmsRestoreResponse(String json) throws JSONException {
        this.root = new JSONObject(json);
        this.mms = new RequestMmsEntity();
    }

    public int getResult() {
        if (root != null && root.has(KEY_RESULT))
            return root.optInt(KEY_RESULT);
        return -1;
    }

    public String getError() {
        return root == null ? null : root.optString(KEY_ERROR);
    }

    /**
     * Refills the same entity object on every call and returns it. Missing keys give an empty
     * string, or 0 for numeric fields. Service center and temp file path are left unset.
     */
    public RequestMmsEntity getMms() {
        mms.address = root.optString(KEY_ADDRESS);
        mms.date = root.optLong(KEY_DATE);
        mms.type = root.optInt(KEY_TYPE);
        mms.read = root.optInt(KEY_READ);
        mms.subject = root.optString(KEY_SUBJECT);
        mms.locked = root.optInt(KEY_LOCKED);
        mms.related = root.optString(KEY_RELATED);
        mms.abst = root.optString(KEY_ABST);
        mms.messageClass = root.optString(KEY_MESSAGE_CLASS);
        mms.messageType = root.optInt(KEY_MESSAGE_TYPE);
        return mms;
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

}
