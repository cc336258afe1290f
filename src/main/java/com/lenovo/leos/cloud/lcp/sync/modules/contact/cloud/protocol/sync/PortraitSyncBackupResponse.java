/*
 * Parses a portrait backup reply into its own root field and reports its "result".
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONException;
import org.json.JSONObject;

public class PortraitSyncBackupResponse extends ContactProtocol {

    /* package */ JSONObject root;

    public PortraitSyncBackupResponse(String jsonString) throws JSONException {
        root = new JSONObject(jsonString);
    }

    public int getResult() {
        if (root != null && root.has("result")) {
            // Returns -1 when the key is absent; a value that is present but not numeric yields 0
            // from optInt.
            return root.optInt("result");
        }
        return -1;
    }

    public String toString() {
        return root.toString();
    }
}
