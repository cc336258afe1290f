/*
 * Wraps a JSON reply listing contacts prepared for an operation. It exposes the result code, error
 * text and count, and hands each entry of the "ct" array to a visitor as a Bundle. The constructor
 * parses the whole text at once, so malformed JSON fails there and the getters only read the
 * parsed root.
 */
package com.lenovo.leos.cloud.sync.contact.protocol.v2;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response format:
 * {"result":0, "error":null, "count":n,
 *  "ct":[{"sid":..., "op":..., "name":..., "phone":..., "email":..., "delete":...}, ...]}
 */
public class ContactPrepareOperationResponse extends ContactProtocol {
    JSONObject root = null;

    public ContactPrepareOperationResponse(String jsonResponse) throws JSONException {
        root = new JSONObject(jsonResponse);
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    /**
     * Returns -1 when the "result" key is absent, so a missing code can be told apart from a
     * present 0.
     */
    @Override
    public int getResult() {
        if (null == root || !root.has("result")) {
            return -1;
        }
        return root.optInt("result");
    }

    public String getError() {
        if (null == root) {
            return null;
        }
        return root.optString("error");
    }

    public int getCount() {
        return root.optInt("count");
    }

    /**
     * A missing "ct" array means no visits, and a visitor returning false stops the loop early.
     * Absent fields in an entry become empty strings or 0 through the org.json opt getters.
     */
    public void traversePrepareContact(ContactProtocol.Visitor callback) {
        JSONArray ets = root.optJSONArray("ct");
        if (null == ets)
            return;
        int length = ets.length();
        for (int i = 0; i < length; i++) {
            JSONObject et = ets.optJSONObject(i);
            String sid = et.optString("sid");
            String name = et.optString("name");
            int op = et.optInt("op");
            int delete = et.optInt("delete");
            String phone = et.optString("phone");
            String email = et.optString("email");
            Bundle bundle = new Bundle();
            bundle.putString("sid", sid);
            bundle.putString("name", name);
            bundle.putString("phone", phone);
            bundle.putInt("delete", delete);
            bundle.putInt("op", op);
            bundle.putString("email", email);
            if (!callback.onVisit(bundle)) {
                break;
            }
        }
    }


}
