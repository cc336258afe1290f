/*
 * Holds one contact export document as a single JSON object, and the same class both builds it and
 * reads it back. On the writing side, addGroup and addContact append entries to the "cg" and "ct"
 * arrays, which are created on first use, and three setters stamp the root with a total, a time
 * and a category. toString and toBytes then serialise the whole object. On the reading side, the
 * String constructor parses a document and the traverse methods walk the same arrays with a
 * Visitor, passing each element as a Bundle.
 */
package com.lenovo.leos.cloud.sync.contact.sdcard.vo;

import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.Protocol;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.Visitor;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactExportResult implements Protocol, Serializable {

    public static final String KEY_TOTAL = "local_number";
    public static final String LOCAL_TIME = "local_time";
    public static final String LOCAL_CATOGARY = "local_catogary";
    private static final long serialVersionUID = -4694600122848726703L;

    /**
     * The only state: every reader and writer below works on this object, and clearData swaps it
     * for an empty one.
     */
    JSONObject resultBody = null;

    public ContactExportResult(){
        resultBody = new JSONObject();
    }

    /**
     * Throws JSONException when content is not a JSON object, so a malformed document fails here
     * rather than during traversal.
     */
    public ContactExportResult(String content) throws JSONException {
        resultBody = new JSONObject(content);
    }

    /**
     * Passes each group title to the visitor under key "n"; a missing "cg" array means no visits,
     * and a visitor returning false stops the walk early.
     */
    public void traverseGroups(Visitor visitor) {
        JSONArray groups = resultBody.optJSONArray("cg");
        if(groups!=null) {
            int len = groups.length();
            for (int i = 0; i < len; i++) {
                String title = groups.optJSONObject(i).optString("n");
                Bundle b = new Bundle();
                b.putString("n", title);
                if (!visitor.onVisit(b)) {
                    return;
                }
            }
        }
    }

    public void traverseContacts(Visitor visitor) {
        JSONArray contacts = resultBody.optJSONArray("ct");
        // The total defaults to 1 when the root lacks it, and the same value rides in every
        // contact bundle so the visitor can report progress such as 3 of 1 or 3 of 40.
        int total = resultBody.optInt(KEY_TOTAL, 1);
        if (contacts != null) {
            int len = contacts.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsoncontact = contacts.optJSONObject(i);
                Contact c = buildContactObject(jsoncontact);
                Bundle b = new Bundle();
                b.putSerializable("ct", c);
                b.putInt(KEY_TOTAL,total);
                if (!visitor.onVisit(b)) {
                    return;
                }
            }
        }
    }

    /**
     * Turns one "ct" element into a Contact: "st" sets the starred flag, "fs" supplies fields and
     * each "cg" name becomes a GROUP field.
     */
    private Contact buildContactObject(JSONObject jsoncontact) {

        // optBoolean yields false when "st" is missing, so such contacts come out unstarred (0).
        boolean stared = jsoncontact.optBoolean("st");
        JSONArray fields = jsoncontact.optJSONArray("fs");
        JSONArray groups = jsoncontact.optJSONArray("cg");

        Contact c = new Contact();
        c.starred = stared ? 1 : 0;

        buildContactFields(c, fields);

        buildContactGroupFields(c, groups);
        return c;
    }

    private void buildContactFields(Contact c, JSONArray jsonFields) {
        if (jsonFields != null) {
            int length = jsonFields.length();
            for (int i = 0; i < length; i++) {
                JSONObject jsonfield = jsonFields.optJSONObject(i);

                // A null from the factory means the entry was not recognised; it is logged and
                // skipped so the rest of the contact still loads.
                Field field = Field.newInstance(jsonfield);
                if (field != null) {
                    c.fields.add(field);
                } else {
                    Log.d("ContactRestoreResponse", "Unknown server field:" + jsonfield);
                }
            }
        }
    }

    private void buildContactGroupFields(Contact c, JSONArray jsonGroups) {
        if (jsonGroups != null) {
            int length = jsonGroups.length();
            for (int i = 0; i < length; i++) {
                // Each group name is stored as its own GROUP field, e.g. ["Family","Work"] adds
                // two fields with those values.
                Field f = Field.newInstance("GROUP");
                f.value = jsonGroups.optString(i);

                c.fields.add(f);
            }
        }
    }

    /**
     * Only the title is written, with no server id and the operation "add".
     */
    public void addGroup(Group group) {
        addOp(null, group.title, "add");
    }

    /**
     * A JSONException is printed and swallowed, so a failed entry is silently left out of the
     * array.
     */
    private void addOp(Long sid, String title, String operatin) {
        try {
            JSONArray groups = getGroupArray();

            JSONObject g = new JSONObject();
            if (sid != null)
                g.put("sid", sid);
            g.put("n", title);
            g.put("op", operatin);
            groups.put(g);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the new array to the root before returning it, so later calls append to the same
     * array that gets serialised.
     */
    private JSONArray getGroupArray() throws JSONException {
        JSONArray groups = resultBody.optJSONArray("cg");
        if (groups == null) {
            groups = new JSONArray();
            resultBody.put("cg", groups);
        }
        return groups;
    }

    /**
     * Appends an "add" entry with no server id; JSON failures are printed and the entry is
     * dropped.
     */
    public void addContact(boolean starred, List<Field> fields,
                           List<Group> groups) {
        try {
            buildOperatin(starred, fields, groups, null, "add");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void buildOperatin(boolean starred, List<Field> fields,
                               List<Group> groups, String sid, String operation)
            throws JSONException {
        JSONArray contacts = getContactArray();

        JSONObject op = new JSONObject();
        op.put("op", operation);
        // "cg" is written only when there is at least one group, and it holds titles, not group
        // objects.
        if (groups != null && groups.size() > 0) {

            List<String> groupNames = new ArrayList<String>();
            for (Group g : groups) {
                groupNames.add(g.title);
            }
            op.put("cg", new JSONArray(groupNames));

        }
        if (fields != null) {
            op.put("fs", buildFieldArray(fields));
        }

        // The id is parsed with Long.valueOf, so a non-numeric sid throws NumberFormatException;
        // addContact always passes null here.
        if (sid != null)
            op.put("sid", Long.valueOf(sid));
        op.put("st", starred);

        contacts.put(op);
    }

    private JSONArray buildFieldArray(List<Field> fields) throws JSONException {
        JSONArray ret = new JSONArray();
        for (Field field : fields) {
            ret.put(toJSONObj(field));
        }
        return ret;
    }

    /**
     * Each field becomes a three-key object: mimetype under "t", flag under "f" and value under
     * "v".
     */
    private JSONObject toJSONObj(Field field) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("t", field.mimetype);
        obj.put("f", field.flag);
        obj.put("v", field.value);
        return obj;
    }

    /**
     * Unlike getGroupArray, a failure to attach the array is rethrown unchecked, so the
     * buildOperatin caller never sees it as a JSONException.
     */
    private JSONArray getContactArray() {
        JSONArray contacts = resultBody.optJSONArray("ct");
        if (contacts == null) {
            contacts = new JSONArray();
            try {
                resultBody.put("ct", contacts);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new IllegalStateException(e);
            }
        }
        return contacts;
    }

    @Override
    public String toString() {
        return resultBody.toString();
    }

    public void clearData() {
        // Any array fetched before this call stays tied to the old object, so appends through it
        // no longer reach the output.
        resultBody = new JSONObject();
    }

    @Override
    public byte[] toBytes() {
        String s = toString();
        try {
            // Every Java platform must support UTF-8, so the catch is not expected to run.
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // export return total
    public void setTotal(int total) {
        try {
            resultBody.put(KEY_TOTAL,total);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * The time is written as a number under local_time at the document root, beside the "cg" and
     * "ct" arrays.
     */
    public void putTimeToJSONroot(long time) {
        try {
            resultBody.put(LOCAL_TIME,time);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Stored at the root under local_catogary; a later call replaces the earlier value.
     */
    public void putCatogaryToJSONroot(String catogary) {
        try {
            resultBody.put(LOCAL_CATOGARY,catogary);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }
}
