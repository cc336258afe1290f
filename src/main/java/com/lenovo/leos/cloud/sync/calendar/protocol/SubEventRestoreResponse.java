/*
 * Wraps one JSON reply, parsed once in the constructor; the result code and the data array are
 * both read from that single parsed root, and traversal calls the visitor once per data entry,
 * stopping as soon as the visitor returns false.
 */
package com.lenovo.leos.cloud.sync.calendar.protocol;

import com.lenovo.leos.cloud.sync.calendar.dao.vo.Event;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubEventRestoreResponse extends BaseCalendarProtocol {
	JSONObject root = null;
	
	public SubEventRestoreResponse(String jsonResp) throws JSONException {
		root = new JSONObject(jsonResp);
	}
	
	public int getResult() {
		// A reply with no numeric result field reads as 2.
		return root.optInt("result", 2);
	}
	
	public void tranverseResponse(MainEventRestoreResponse.EventRestoreVisitor visitor) {
		JSONArray data = root.optJSONArray("data");
		// A reply without a data array visits nothing.
		if (data == null) return;
		int len = data.length();
		for(int i = 0; i < len; i++) {
			data.optJSONObject(i);
			Event event = null;
			boolean goon = visitor.onVisit(event);
			if (!goon) return;
		}
	}
	
	
	@Override
	protected Object getProtocolRoot() {
		return root;
	}

}
