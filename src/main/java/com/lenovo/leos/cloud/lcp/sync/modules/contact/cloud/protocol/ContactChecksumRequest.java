/*
 * Builds the JSON body of a checksum request: a device id plus arrays of groups under "cg",
 * contacts under "ct" and portraits under "pt". Each array is created on first access by its
 * getter and reused by every later add, so all entries of one kind share one array. The static
 * factories create their array up front, so a request with nothing added still carries the empty
 * key; the contact factory also sets the "mc" merge flag to true. JSONException from a put is
 * printed and swallowed, so a failed add simply leaves that entry out of the body returned by
 * toString.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactChecksumRequest extends ContactProtocol {

	JSONObject requestBody = new JSONObject();

	public ContactChecksumRequest(String deviceId) {
		this.setDeviceId(deviceId);
	}

	/**
	 * Used only by the contact factory, which is the one kind of request that sets the merge flag
	 * at creation.
	 */
	private ContactChecksumRequest(String deviceId, boolean bMergeAccounts) {
		this.setDeviceId(deviceId);
		this.setMergeFlag(bMergeAccounts);
	}

	public static ContactChecksumRequest newGroupChecksumRequest(
			String deviceId) {
		ContactChecksumRequest r = new ContactChecksumRequest(deviceId);
		r.initGroupArray();
		return r;

	}

	public static ContactChecksumRequest newContactChecksumRequest(
			String deviceId) {
		ContactChecksumRequest r = new ContactChecksumRequest(deviceId, true);
		r.initContactArray();
		return r;
	}

	public static ContactChecksumRequest newPortraitChecksumRequest(
			String deviceId) {
		ContactChecksumRequest r = new ContactChecksumRequest(deviceId);
		r.initPortaitArray();
		return r;
	}

	/**
	 * Public, so a caller can change "mc" after creation; a later call overwrites the earlier
	 * value.
	 */
	public void setMergeFlag(boolean b) {
		try {
			requestBody.put("mc", b);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setDeviceId(String deviceId) {
		try {
			requestBody.put("device_id", deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The sid is written only when it is non-empty and all digits, parsed to a number: "42"
	 * becomes 42, while "4a" or null leaves "sid" out. A digit string too long for a long throws
	 * NumberFormatException, which the JSONException catch does not handle.
	 */
	public void addGroup(int cid, String sid, String name) {
		try {
			JSONArray cgArray = getGroupArray();

			JSONObject contactGroupObject = new JSONObject();

			contactGroupObject.put("cid", cid);
			if (!TextUtils.isEmpty(sid) && TextUtils.isDigitsOnly(sid))
				contactGroupObject.put("sid", Long.valueOf(sid).longValue());
			contactGroupObject.put("n", name);
			cgArray.put(contactGroupObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passing a null sid means the group object carries only "cid" and "n".
	 */
	public void addGroup(int cid, String name) {
		this.addGroup(cid, null, name);
	}

	/**
	 * Here the sid is only null-checked before parsing, so a non-numeric sid throws
	 * NumberFormatException. The broad catch absorbs it before the object is appended, so that
	 * contact is dropped from the request.
	 */
	public void addContact(int cid, String sid, String adler, String crc) {
		try {
			JSONArray ctArray = getContactArray();

			JSONObject contactObject = new JSONObject();

			contactObject.put("cid", cid);
			if (sid != null)
				contactObject.put("sid", Long.valueOf(sid));
			contactObject.put("crc", crc);
			contactObject.put("adler", adler);

			ctArray.put(contactObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return requestBody.toString();
	}

	/**
	 * Called by the group factory only to make "cg" exist.
	 */
	private JSONArray initGroupArray() {
		try {
			return getGroupArray();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Get-or-create: the first call stores a new array under "cg", and later calls return that
	 * same array.
	 */
	private JSONArray getGroupArray() throws JSONException {
		JSONArray cgArray = requestBody
				.optJSONArray("cg");
		if (cgArray == null) {
			cgArray = new JSONArray();
			requestBody.put("cg", cgArray);
		}
		return cgArray;
	}

	/**
	 * Ensures "ct" exists even when no contacts are added.
	 */
	private void initContactArray() {
		try {
			getContactArray();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private JSONArray getContactArray() throws JSONException {
		JSONArray ctArray = requestBody.optJSONArray("ct");
		if (ctArray == null) {
			ctArray = new JSONArray();
			requestBody.put("ct", ctArray);
		}
		return ctArray;
	}

	/**
	 * The sid is parsed before any JSON work, so a null or non-numeric sid throws
	 * NumberFormatException out of this method and nothing is appended.
	 */
	public void addPortrait(String sid, int length) {
		try {
			long contactSid = Long.valueOf(sid);

			JSONArray ctArray = getPortraitArray();

			JSONObject contactPortraitObject = new JSONObject();

			contactPortraitObject.put("sid", contactSid);
			contactPortraitObject.put("len", length);

			ctArray.put(contactPortraitObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initPortaitArray() {
		try {
			getPortraitArray();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same get-or-create pattern as the other arrays, keyed "pt".
	 */
	private JSONArray getPortraitArray() throws JSONException {
		JSONArray ctArray = requestBody
				.optJSONArray("pt");
		if (ctArray == null) {
			ctArray = new JSONArray();
			requestBody.put("pt", ctArray);
		}
		return ctArray;
	}

}
