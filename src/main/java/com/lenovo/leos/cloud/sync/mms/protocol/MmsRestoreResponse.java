/*
 * Reads a restore reply carrying one message's fields at the JSON root and maps them onto a
 * RequestMmsEntity. The constructor throws on malformed JSON and allocates the entity once; getMms
 * fills and returns that single instance on every call.
 */
package com.lenovo.leos.cloud.sync.mms.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class MmsRestoreResponse implements Protocol {
    JSONObject root = null;
    private RequestMmsEntity mms;

    public MmsRestoreResponse(String bodyString) throws JSONException {
        root = new JSONObject(bodyString);
        mms = new RequestMmsEntity();
    }

    public int getResult() {
        // Gives -1 when "result" is absent, as in the other responses.
        return (root != null && root.has(Protocol.KEY_RESULT)) ? root.optInt(Protocol.KEY_RESULT) : -1;
    }

    public String getError() {
        return root == null ? null : root.optString(Protocol.KEY_ERROR);
    }

    /**
     * Overwrites the shared entity's fields; missing keys become "" for strings and 0 for numbers,
     * so an absent key cannot be told from a zero value.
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
