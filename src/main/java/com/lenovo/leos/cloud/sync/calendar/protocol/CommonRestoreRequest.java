/*
 * Builds a restore request whose "sid" key holds a plain array of ids. Callers add ids one at a
 * time and check the count before serializing.
 */
package com.lenovo.leos.cloud.sync.calendar.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br>类说明：通用恢复请求协议
 */
public class CommonRestoreRequest extends BaseCalendarProtocol {

	JSONObject root = null;
	JSONArray data = null;

	public CommonRestoreRequest() throws JSONException {
		root = new JSONObject();
		data = new JSONArray();
		// The array is attached up front, so ids added later appear in the serialized root.
		root.put(KEY_SID, data);
	}

	/**
	 * Ids keep call order, and duplicates are not filtered.
	 */
	public void addSID(Long sid) {
		data.put(sid);
	}
	
	
	public int getRestoreReqSize() {
		return data.length();
	}

	@Override
	protected Object getProtocolRoot() {
		return root;
	}
}
