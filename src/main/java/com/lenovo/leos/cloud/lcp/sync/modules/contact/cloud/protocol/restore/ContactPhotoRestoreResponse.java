/*
 * Parses a server reply to a photo restore request and hands each returned portrait to a visitor
 * as a Contact. The constructor parses the whole string up front and throws JSONException on
 * malformed text. getResult and getError read status fields. traversePortraits walks the "pt"
 * array and wraps each sid and img pair in a Contact that holds a single IMAGE field.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPhotoRestoreResponse extends ContactProtocol {

    JSONObject root = null;

    public ContactPhotoRestoreResponse(String response) throws JSONException {
        root = new JSONObject(response);
    }

    public int getResult() {
        int result = -1; //return a fail result by default.

        if (root != null && root.has("result")) {
            // The result is -1 only when "result" is absent; a value that optInt cannot convert
            // reads as 0.
            result = root.optInt("result");
        }

        return result;
    }

    public String getError() {
        if (root == null)
            return null;

        // optString returns an empty string, not null, when "error" is absent.
        return root.optString("error");
    }

    public void traversePortraits(String accountId, Visitor visitor) {
        JSONArray portraitArray = root.optJSONArray("pt");

        if (portraitArray == null)
            return;

        int length = portraitArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject o = portraitArray.optJSONObject(i);

            Contact contact = buildContact(o.optString("sid"), o.optString("img"));

            Bundle bundle = new Bundle();
            // The Contact is stored as a Serializable under "ct", the key visitors read it from.
            bundle.putSerializable("ct", contact);

            // A false return from the visitor stops the walk and skips the remaining portraits.
            if (!visitor.onVisit(bundle))
                break;
        }

    }

    private Contact buildContact(String sourceId, String portrait) {
        Contact ct = new Contact();
        ct.sourceid = sourceId;
        ct.fields.add(buildContactField(portrait));

        return ct;
    }

    private Field buildContactField(String portrait) {
        Field f = Field.newInstance("IMAGE");
        f.value = portrait;

        return f;
    }
}
