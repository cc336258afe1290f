/*
 * Builds a checksum request as one JSON object with up to three lazily created arrays, "calendar",
 * "event" and "partevent", plus an optional "version" number. Each add method fetches or creates
 * its array through the matching get...Node method and appends an item that leaves out null or
 * empty fields. Calling any get...Node or size method creates an empty array under its key as a
 * side effect, so hasExistSubEventNode is the way to test for "partevent" without adding it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventChecksumRequest extends BaseCalendarProtocol {
	JSONObject root = null;
	
	public EventChecksumRequest() {
		root = new JSONObject();
	}
	
	//===========================calendar==============================
	public void addCalendarChecksum(Long cid, Long sid, String checksum, String type)
			throws JSONException {
		getCalendarNode().put(createCalendarChecksum(cid, sid, checksum, type));
	}

	/**
	 * Creates and stores the array on first use, so later calls return the same instance and items
	 * appended to it land in the request.
	 */
	public JSONArray getCalendarNode() throws JSONException {
		JSONArray data = root.optJSONArray("calendar");
		if (data == null) {
			data = new JSONArray();
			root.put("calendar", data);
		}
		return data;
	}
	
	private JSONObject createCalendarChecksum(Long cid, Long sid,
			String checksum, String type) throws JSONException {
		JSONObject checksumItem = new JSONObject();
		if (cid != null) {
			checksumItem.put("cid", cid);
		}
		if (sid != null) {
			checksumItem.put("sid", sid);
		}
		if (!TextUtils.isEmpty(checksum)) {
			// Calendar checksums go under "name", unlike event items, which use "checksum".
			checksumItem.put("name", checksum);
		}
		if (!TextUtils.isEmpty(type)) {
			checksumItem.put("type", type);
		}
		return checksumItem;
	}

	public int getCalendarChecksumSize() throws JSONException {
		return getCalendarNode().length();
	}
	
	//=============================event===============================
	public void addMainEventChecksum(Long cid, Long sid, String checksum) throws JSONException {
		getMainEventNode().put(createEventChecksum(cid, sid, checksum));
	}

	public JSONArray getMainEventNode() throws JSONException {
		JSONArray data = root.optJSONArray("event");
		if (data == null) {
			data = new JSONArray();
			root.put("event", data);
		}
		return data;
	}
	
	public void addVersionChecksum(int version) throws JSONException {
		// Overwrites any earlier version value; the root keeps only one.
		root.put("version", version);
	}
	
	private JSONObject createEventChecksum(Long cid, Long sid, String checksum)
			throws JSONException {
		JSONObject checksumItem = new JSONObject();
		if (cid != null) {
			checksumItem.put("cid", cid);
		}
		if (sid != null) {
			checksumItem.put("sid", sid);
		}
		if (!TextUtils.isEmpty(checksum)) {
			checksumItem.put("checksum", checksum);
		}
		return checksumItem;
	}
	
	public int getMainEventChecksumSize() throws JSONException {
		return getMainEventNode().length();
	}
	
	public void addSubEventChecksum(Long cid, Long sid, String checksum) throws JSONException {
		getSubEventNode().put(createEventChecksum(cid, sid, checksum));
	}

	public JSONArray getSubEventNode() throws JSONException {
		JSONArray data = root.optJSONArray("partevent");
		if (data == null) {
			data = new JSONArray();
			root.put("partevent", data);
		}
		return data;
	}
	
	public int getSubEventChecksumSize() throws JSONException {
		return getSubEventNode().length();
	}
	
	/**
	 * Reads without creating, unlike getSubEventChecksumSize, which would add an empty "partevent"
	 * array.
	 */
	public boolean hasExistSubEventNode() {
		return (root.optJSONArray("partevent") != null);
	}

    @Override
    protected Object getProtocolRoot() {
        return root;
    }
}
