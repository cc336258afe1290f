/*
 * Reads a backup reply, giving its result code, error text and the number of messages added; the
 * constructor throws on malformed JSON.
 */
package com.lenovo.leos.cloud.sync.mms.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class MmsBackupResponse implements Protocol {
    JSONObject root = null;

    public MmsBackupResponse(String bodyString) throws JSONException {
        root = new JSONObject(bodyString);
    }

    public int getResult() {
        return (root != null && root.has(Protocol.KEY_RESULT)) ? root
                .optInt(Protocol.KEY_RESULT) : -1;
    }

    public String getError() {
        return root == null ? null : root.optString(Protocol.KEY_ERROR);
    }

    /**
     * Yields 0 when add_num is missing, unlike getResult, which signals a missing key with -1.
     */
    public int getAddNum(){
    	return root.optInt(KEY_ADD_NUM);
    }
 
    // TODO to be implemented
    @Override
    public byte[] toBytes() {
        return null;
    }

}
