/*
 * Builds the JSON body of a group restore request. The constructors set device_id and pid, with
 * "-1" as the pid when only a device id is given. addGroup appends numeric group source ids to a
 * "cg" array created on first use, and toString serializes the body. getRestoreGroupSize goes
 * through the same accessor, so calling it leaves an empty "cg" array in the body.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupRestoreRequest extends ContactProtocol {

    JSONObject requestBody = new JSONObject();

    public GroupRestoreRequest() {

    }

    public GroupRestoreRequest(String deviceId, String pid) {
        setDeviceId(deviceId);
        setPid(pid);
    }

    public GroupRestoreRequest(String deviceId) {
        this(deviceId, "-1");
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

    public void addGroup(String sourceId) {
        try {
            // A non-numeric or null id throws NumberFormatException, which is caught and printed,
            // leaving the array unchanged.
            getGroupArray().put(Long.valueOf(sourceId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getRestoreGroupSize() {
        try {
            return getGroupArray().length();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Returns the stored array itself, so puts on it change the request body.
     */
    private JSONArray getGroupArray() throws JSONException {
        JSONArray array = requestBody.optJSONArray("cg");

        if (array == null) {
            array = new JSONArray();

            requestBody.put("cg", array);
        }

        return array;
    }

    public String toString() {
        return requestBody.toString();
    }
}
