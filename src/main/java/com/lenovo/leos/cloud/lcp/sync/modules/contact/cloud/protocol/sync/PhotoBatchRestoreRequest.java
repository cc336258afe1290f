/*
 * Builds a request body whose inherited root holds a "pt" array of portrait sid strings, created
 * on first use. addPortrait appends to it, getPortraitSize counts it and clearPortraits empties
 * it, and toString serializes the root.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;

public class PhotoBatchRestoreRequest extends ContactProtocol {

    /* package */ JSONArray psid;

    // 增量查询增量仍没有图片是否存在
    public void checkInitPortraitReq() {
        try {
            if (psid == null) {
                psid = new JSONArray();
                // Root keeps this same array object, so later puts on psid reach the serialized
                // body.
                root.put("pt", psid);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public void addPortrait(String sid) {
        checkInitPortraitReq();
        psid.put(sid);
    }

    public String toString() {
        return root.toString();
    }

    public int getPortraitSize() {
        if (psid == null || psid.length() == 0) {
            return 0;
        }
        return psid.length();
    }

    public void clearPortraits() {
        root.remove("pt");
        // Nulling the field first makes the following check build a fresh empty array and reattach
        // it under "pt".
        psid = null;
        checkInitPortraitReq();
    }

}
