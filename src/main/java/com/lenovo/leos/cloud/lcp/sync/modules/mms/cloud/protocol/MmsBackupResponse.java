/*
 * Wraps the server's reply to a backup upload and exposes its result code, error text and add_num
 * count.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class MmsBackupResponse extends MmsProtocol {

    JSONObject root = null;

    /**
     * Unlike ChecksumResponse, malformed JSON here surfaces as a checked JSONException.
     */
    public MmsBackupResponse(String json) throws JSONException {
        this.root = new JSONObject(json);
    }

    public int getResult(){
        if (root != null && root.has(KEY_RESULT))
            return root.optInt(KEY_RESULT);
        return -1;
    }
    
    public String getError(){
        return root == null ? null : root.optString(KEY_ERROR);
    }
    
    /**
     * Yields 0 when add_num is missing or not numeric.
     */
    public int getAddNum() {
        return root.optInt(KEY_ADD_NUM);
    }

    @Override
    public byte[] toBytes() {
        return null;
    }
    
}
