/*
 * Parses a restore reply that maps contacts to groups. Each entry of "ct_cg" carries a contact sid
 * and a "cg" array of group names. traverseGroup delivers each entry to a visitor as a Bundle with
 * that sid, the names as a string list, and the entry's index and the total count. getResult and
 * getError read the status fields, with -1 returned when "result" is absent.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupV2RestoreResponse extends ContactProtocol {

    JSONObject root = null;

    public GroupV2RestoreResponse(String response) throws JSONException {
        root = new JSONObject(response);
    }

    public int getResult() {
        int result = -1; //return a fail result by default.

        if (root != null && root.has("result")) {
            result = root.optInt("result");
        }

        return result;
    }

    public String getError() {
        if (root == null)
            return null;

        return root.optString("error");
    }

    public void traverseGroup(Visitor visitor) {
        JSONArray groupArray = root.optJSONArray("ct_cg");

        if (groupArray == null)
            return;

        int length = groupArray.length();
        for (int i = 0; i < length; i++) {
            Bundle bundle = new Bundle();

            // each entry holds a contact source id and the names of its groups
            JSONObject omitChange = groupArray.optJSONObject(i);

            bundle.putString("sid", omitChange.optString("sid"));

            JSONArray contactGroupArray = omitChange.optJSONArray("cg");

            // When "cg" is absent the bundle gets no "cg" key at all, so a visitor reading it gets
            // null rather than an empty list.
            if (contactGroupArray != null) {
                ArrayList<String> allGroups = new ArrayList<String>();

                for (int j = 0; j < contactGroupArray.length(); j++) {
                    String group_name = contactGroupArray.optString(j);
                    allGroups.add(group_name);
                }

                bundle.putStringArrayList("cg", allGroups);
            }

            // total is the length of "ct_cg" and cur is zero-based, e.g. 4 entries give cur 0 to
            // 3; the keys match ContactRestoreResponse's KEY_TOTAL and KEY_CURRENT.
            bundle.putInt("total", length);
            bundle.putInt("cur", i);

            // A false return from the visitor stops the walk before the remaining entries.
            if (!visitor.onVisit(bundle))
                break;
        }

    }
}
