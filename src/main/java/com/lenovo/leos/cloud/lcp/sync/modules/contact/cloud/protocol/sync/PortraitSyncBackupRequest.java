/*
 * Builds a portrait backup report whose "pt" array is created in the constructor and lists each
 * uploaded photo by sid, path and photo length. Unlike the lazily initialised requests, JSON
 * errors here propagate to the caller.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortraitSyncBackupRequest extends ContactProtocol {

    /* package */ JSONArray pt;

    public PortraitSyncBackupRequest() throws JSONException {
        pt = new JSONArray();
        root.put("pt", pt);
    }

    public void addBackupedPortrait(Long sid, String path, int photoLength) throws JSONException {
        JSONObject portrait = new JSONObject();
        portrait.put("sid", sid);
        portrait.put("path", path);
        portrait.put("photolength", photoLength);
        pt.put(portrait);
    }

    public String toString() {
        return root.toString();
    }

}
