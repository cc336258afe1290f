/*
 * Builds the JSON body of a request that asks for contact photos to be restored. The constructors
 * store a device id and a pid, addPortrait appends numeric source ids to a "pt" array created on
 * first use, and toString serializes the whole body. getPortraitSize and clearPortraits also go
 * through getPortraitArray, so both leave an empty "pt" array in place afterwards.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPhotoRestoreRequest extends ContactProtocol {

    JSONObject requestBody = new JSONObject();

    public ContactPhotoRestoreRequest() {

    }

    public ContactPhotoRestoreRequest(String deviceId, String pid) {
        setDeviceId(deviceId);
        setPid(pid);
    }

    public ContactPhotoRestoreRequest(String deviceId) {
        // Uses "-1" as the pid when only a device id is given.
        this(deviceId, "-1");
    }

    public boolean hasRestoreData() {
        // getPortraitSize and clearPortraits create an empty "pt" array, so after either call this
        // returns true even if no portrait was added.
        return requestBody.opt("pt") != null;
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

    public void addPortrait(String sourceId) {
        try {
            // Stores the id as a number, e.g. "123" becomes 123. Long.valueOf throws
            // NumberFormatException for a non-numeric or null id; the exception is caught and
            // printed, so that id is skipped.
            getPortraitArray().put(Long.valueOf(sourceId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getPortraitSize() {
        try {
            return getPortraitArray().length();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void clearPortraits() {
        try {
            requestBody.remove("pt");

            // recreate an empty portrait array
            getPortraitArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live "pt" array, creating and storing an empty one on first use so that later
     * puts change the request body.
     */
    private JSONArray getPortraitArray() throws JSONException {
        JSONArray array = requestBody.optJSONArray("pt");

        if (array == null) {
            array = new JSONArray();

            requestBody.put("pt", array);
        }

        return array;
    }

    public String toString() {
        return requestBody.toString();
    }
}
