/*
 * Builds a fast photo backup request whose "pt" array pairs a contact csid with a photo psid and
 * skips any pair already present. The array is created on first use and attached to the inherited
 * root. getPortraits forces that creation so it never returns null, while getPortraitSize does
 * not.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoFastBackupRequest extends ContactProtocol {

    /* package */ JSONArray pt;

    // 增量查询
    public void checkInitPortraitReq() {
        try {
            if (pt == null) {
                pt = new JSONArray();
                root.put("pt", pt);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public void addPortrait(String csid, String psid) {
        try {
            checkInitPortraitReq();

            JSONObject portrait = new JSONObject();
            portrait.put("psid", psid);
            portrait.put("csid", csid);
            // The duplicate check is a linear scan, so adding n portraits costs on the order of n
            // squared string comparisons.
            if (!checkExistSameJson(portrait)) {
                pt.put(portrait);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean checkExistSameJson(JSONObject source) {
        for (int i = 0; i < pt.length(); i++) {
            JSONObject json = pt.optJSONObject(i);
            // A null psid or csid is removed by put rather than stored, so it reads back as an
            // empty string and matches another missing value.
            String psidJson = json.optString("psid");
            String csidJson = json.optString("csid");
            String psidSource = source.optString("psid");
            String csidSource = source.optString("csid");
            if (psidJson.equals(psidSource) && csidJson.equals(csidSource)) {
                return true;
            }
        }
        return false;
    }

    public JSONArray getPortraits() {
        checkInitPortraitReq();
        return pt;
    }


    public int getPortraitSize() {
        if (pt == null || pt.length() == 0) {
            return 0;
        }
        return pt.length();
    }

    public String toString() {
        return root.toString();
    }
}
