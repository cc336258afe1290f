/*
 * Parses the server's checksum reply once, in the constructor, and gives read-only access to it.
 * The reply holds a result code, an error text and three arrays: s_add, c_add and diff. Each has*
 * method is true only when its array is present and non-empty.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumResponse extends MmsProtocol {
    JSONObject root = null;
    
    /**
     * Malformed JSON is turned into an unchecked IllegalStateException, so callers need no
     * JSONException handling.
     */
    public ChecksumResponse(String json) {
        try {
            this.root = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }
    
    /**
     * Returns -1 when no result key is present. A result value that is not numeric yields 0
     * through optInt.
     */
    public int getResult(){
        if (root != null && root.has(KEY_RESULT))
            return root.optInt(KEY_RESULT);
        return -1;
    }
    
    public String getError(){
        return root == null ? null : root.optString(KEY_ERROR);
    }
    
    public boolean hasSAdd() {
        JSONArray s_add = root.optJSONArray(KEY_S_ADD);
        return s_add != null && s_add.length() > 0 ;
    }

    public boolean hasCAdd() {
        JSONArray c_add = root.optJSONArray(KEY_C_ADD);
        return c_add != null && c_add.length() > 0 ;
    }

    public boolean hasDiff() {
        JSONArray diff = root.optJSONArray(KEY_DIFF);
        return diff!= null && diff.length() > 0 ;
    }

    public JSONArray getServerAdd() {
        return root.optJSONArray(KEY_S_ADD);
    }

    public JSONArray getClientAdd() {
        return root.optJSONArray(KEY_C_ADD);
    }

    public JSONArray getDiff() {
        return root.optJSONArray(KEY_DIFF);
    }

    @Override
    public byte[] toBytes() {
        return null;
    }
}
