/*
 * Parses a group restore reply and hands each entry of its "cg" array to a visitor as a Bundle
 * with string keys "sid", "n" (the group name) and "op". getResult gives -1 when "result" is
 * absent, and getError returns the "error" string.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupRestoreResponse extends ContactProtocol {

    JSONObject root = null;

    public GroupRestoreResponse(String response) throws JSONException {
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
        JSONArray groupArray = root.optJSONArray("cg");

        if (groupArray == null)
            return;

        int length = groupArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject omitChange = groupArray.optJSONObject(i);

            String group_name = omitChange.optString("n");

            String op = omitChange.optString("op");

            Bundle bundle = new Bundle();
            // sid is read with optString, so a numeric sid arrives as its decimal text and a
            // missing one as an empty string.
            bundle.putString("sid", omitChange.optString("sid"));

            bundle.putString("n", group_name);

            bundle.putString("op", op);

            // A false return from onVisit ends the traversal.
            if (!visitor.onVisit(bundle))
                break;
        }

    }
}
