/*
 * Parses the server's reply to a backup upload and reads its result code, error text and
 * added-record count; toBytes yields null.
 */
package com.lenovo.leos.cloud.sync.calllog.protocol.v2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 正常同步时返回的结果
 *{"result": 0,"error": "success","add_num": 2}
 *
 */
public class CalllogBackupResponse implements Protocol {

	public byte[] toBytes() {
		return null;
	}
	JSONObject root = null;
	public CalllogBackupResponse(String content) throws JSONException {
		root = new JSONObject(content);
	}
	public int getResult(){
        if(root != null && root.has(KEY_RESULT)) {
            return root.optInt(KEY_RESULT);
        }
        // -1 marks a missing "result" key; root is never null here because a bad parse throws from
        // the constructor.
        return -1;
    }
	public String getError(){
        return root == null
                ? null : root.optString(KEY_ERROR);
    }
	public int getAddNum(){
		// optInt yields 0 when "add_num" is absent.
		return root.optInt(KEY_ADD_NUM);	
	}

}
