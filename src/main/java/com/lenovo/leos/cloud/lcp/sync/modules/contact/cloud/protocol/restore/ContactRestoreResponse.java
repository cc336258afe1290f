/*
 * Reads a contact restore reply through the root JSON that CommonSyncResponse parses.
 * traverseContact turns each "ct" entry into a Contact with a source id, a starred flag, an op,
 * fields built from "fs", and one GROUP field per name in "cg". It passes each Contact to a
 * visitor together with the entry's index and the array length, so the visitor can track progress.
 * debugInfo counts the entries by op for logging.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactRestoreResponse extends CommonSyncResponse {

    /**
     * Bundle key for the zero-based index of the current contact in "ct".
     */
    public static final String KEY_CURRENT = "cur";

    /**
     * Bundle key for the number of entries in "ct".
     */
    public static final String KEY_TOTAL = "total";

    public ContactRestoreResponse(String response) throws JSONException {
        super(response);
    }

    public String debugInfo() {
        StringBuilder buffer = new StringBuilder();
        //server restore
        int sr_del = 0;
        int sr_add = 0;
        int sr_diff = 0;

        // With no "ct" array, debugInfo returns an empty string.
        JSONArray contactArray = root.optJSONArray("ct");

        if (contactArray != null) {
            int length = contactArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject o = contactArray.optJSONObject(i);
                String op = o.optString("op");

                // Any op other than "add" or "update", including a missing one, is counted as a
                // deletion; e.g. ops "add", "update" and "" give "r_del:1 r_add:1 r_diff:1 ".
                if ("add".equals(op)) {
                    sr_add++;
                } else if ("update".equals(op)) {
                    sr_diff++;
                } else {
                    sr_del++;
                }
            }

            buffer.append("r_del:");
            buffer.append(sr_del);
            buffer.append(" ");
            buffer.append("r_add:");
            buffer.append(sr_add);
            buffer.append(" ");
            buffer.append("r_diff:");
            buffer.append(sr_diff);
            buffer.append(" ");
        }

        return buffer.toString();
    }

    @Override
    public void traverseContact(Visitor visitor) {
        JSONArray contactArray = root.optJSONArray("ct");

        if (contactArray == null) {
            return;
        }

        int length = contactArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject o = contactArray.optJSONObject(i);

            Contact contact = buildContactObject(o);

            Bundle bundle = new Bundle();
            bundle.putSerializable("ct", contact);
            // cur is zero-based, so 5 entries give cur 0 to 4, each with total 5.
            bundle.putInt(KEY_CURRENT, i);
            bundle.putInt(KEY_TOTAL, length);

            // A false return from the visitor stops the walk early.
            if (!visitor.onVisit(bundle)) {
                break;
            }
        }
    }

    private Contact buildContactObject(JSONObject contactElement) {
        String sourceId = contactElement.optString("sid");
        // optBoolean reads false when "st" is missing, so such contacts get starred 0.
        boolean star = contactElement.optBoolean("st");

        JSONArray field = contactElement.optJSONArray("fs");
        String op = contactElement.optString("op");
        JSONArray groupField = contactElement.optJSONArray("cg");

        Contact contact = new Contact();
        contact.sourceid = sourceId;
        contact.starred = star ? 1 : 0;
        contact.op = op;
        buildContactFields(contact, field);
        buildContactGroupFields(contact, groupField);

        return contact;
    }

    private void buildContactFields(Contact contact, JSONArray fieldArray) {
        if (fieldArray == null)
            return;

        int length = fieldArray.length();
        for (int j = 0; j < length; j++) {
            JSONObject o = fieldArray.optJSONObject(j);
            // A null from Field.newInstance is logged as an unknown server field and skipped, so
            // the rest of the contact still loads.
            Field contactField = Field.newInstance(o);
            if (contactField == null) {
                LogUtil.d("ContactRestoreResponse", "Unknown server field:" + o);
            } else {
                contact.fields.add(contactField);
            }
        }
    }

    private void buildContactGroupFields(Contact contact, JSONArray fieldArray) {
        if (fieldArray == null)
            return;

        int length = fieldArray.length();
        for (int j = 0; j < length; j++) {
            // Each group name in "cg" becomes its own GROUP field, kept in array order.
            Field contactField = Field.newInstance("GROUP");
            contactField.value = fieldArray.optString(j);

            contact.fields.add(contactField);
        }
    }
}
