/*
 * Parses a backup-service JSON reply once, in the constructor, turning malformed text into an
 * IllegalStateException. It exposes the result code, the error message and the UTF-8 bytes of the
 * parsed object. Subclasses read their own fields from the shared root.
 */
package com.lenovo.leos.cloud.sync.lebackup.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AbsBackupServiceResult implements BackupServiceProtocol {

    protected JSONObject root = null;
    public AbsBackupServiceResult(String result) {
        try {
            root = new JSONObject(result);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }

    /**
     * Returns KEY_SUCCESS when "result" is true, otherwise the "errcode" value, or -1 when that is
     * absent. For example, {"result":false,"errcode":5} gives 5, and a missing "result" counts as
     * false.
     */
    public int getResult(){
        int result = -1;
        if(root != null) {
            if(!root.optBoolean(KEY_RESULT, false)) {
                result = root.optInt(KEY_ERRORCODE, -1);
            } else {
                result = KEY_SUCCESS;
            }
        }
        return result;
    }

    public String getError(){
        return (root == null ? null : root.optString(KEY_ERRORMSG));
    }

    /**
     * Re-serializes the parsed object, so the bytes reflect root and not the original reply text.
     */
    @Override
    public byte[] toBytes() {
        String data = root.toString();
        try {
            return data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e);
            throw new IllegalArgumentException(e);
        }
    }

}
