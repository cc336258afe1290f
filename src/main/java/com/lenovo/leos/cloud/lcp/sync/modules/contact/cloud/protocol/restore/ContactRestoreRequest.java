/*
 * Builds the JSON body for a contact restore request. The constructors set device_id and pid.
 * Contacts go into a "ct" array one raw string at a time, by appending a JSONArray, or by
 * appending list elements, and clearContactArray resets the array to empty. hasRestoreData,
 * queryRestoreSize and debugInfo read the array's size. toString serializes the body, and
 * getRequestBody returns the same mutable object, so changes through it alter this request.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactRestoreRequest extends ContactProtocol {

    JSONObject requestBody = new JSONObject();

    public ContactRestoreRequest() {

    }

    public ContactRestoreRequest(String deviceId, String pid) {
        setDeviceId(deviceId);
        setPid(pid);
    }

    public String debugInfo() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("restore");
        buffer.append(":");
        // For example, three added contacts give "restore:3".
        buffer.append(queryRestoreSize());

        return buffer.toString();
    }

    public ContactRestoreRequest(String deviceId) {
        this(deviceId, "-1");
    }

    public boolean hasRestoreData() {
        // An empty "ct" array counts as no data, so this returns false right after
        // clearContactArray.
        return (requestBody.optJSONArray("ct") != null && requestBody.optJSONArray("ct").length() > 0);
    }

    public int queryRestoreSize() {
        JSONArray contactArray = requestBody.optJSONArray("ct");

        if (contactArray == null) {
            return 0;
        }

        return contactArray.length();
    }

    private void setDeviceId(String deviceId) {
        try {
            requestBody.put("device_id", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setPid(String pid) {
        try {
            requestBody.put("pid", pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addRawContact(String jsonContact) {
        try {
            // The contact is stored as a string value, not parsed, so it is serialized as a quoted
            // JSON string inside "ct".
            getContactArray().put(jsonContact);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private JSONArray getContactArray() throws JSONException {
        JSONArray array = requestBody.optJSONArray("ct");

        if (array == null) {
            array = new JSONArray();

            requestBody.put("ct", array);
        }

        return array;
    }

    public void addContactArray(JSONArray jsonContactArray) {
        JSONArray source = requestBody.optJSONArray("ct");

        try {
            if (source == null) {
                // When no array exists yet, the passed array object itself becomes "ct", so later
                // additions through this request also change the caller's array.
                requestBody.put("ct", jsonContactArray);
            } else {
                // Otherwise the elements are copied in order onto the existing array; e.g. 2
                // existing entries plus 3 new ones give 5.
                for (int i = 0; i < jsonContactArray.length(); i++) {
                    Object o = jsonContactArray.get(i);

                    source.put(o);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends each list element as-is to "ct", creating the array when it is absent. The put that
     * follows is what stores a newly created array in the body.
     */
    public void addContactArray(List jsonContactArrayArray) {
        JSONArray source = requestBody.optJSONArray("ct");

        if (source == null) {
            source = new JSONArray();
        }

        for (int i = 0; i < jsonContactArrayArray.size(); i++) {
            Object o = jsonContactArrayArray.get(i);

            source.put(o);
        }

        try {
            requestBody.put("ct", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clearContactArray() {
        try {
            // Replaces "ct" with an empty array rather than removing it, so size checks read 0.
            requestBody.put("ct", new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toString() {
        return requestBody.toString();
    }

    public JSONObject getRequestBody() {
        return requestBody;
    }
}
