/*
 * Parses the server's reply to a calendar backup and walks its "data" array in order. Each item's
 * cid, sid and op go to a visitor, which can stop the walk by returning false.
 */
package com.lenovo.leos.cloud.sync.calendar.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br>类说明：日历备份响应协议
 */
public class CalendarBackupResponse extends BaseCalendarProtocol {

	JSONObject root = null;

	public CalendarBackupResponse(String jsonResp) throws JSONException {
		root = new JSONObject(jsonResp);

	}

	/**
	 * Returns 2 when "result" is missing or cannot be read as an int.
	 */
	public int getResult() {
		return root.optInt(KEY_RESULT, 2);
	}
	
	/**
	 * A missing data array visits nothing. A missing cid or sid arrives as 0, not null, and a
	 * missing op arrives as an empty string.
	 */
	public void tranverseResponse(CalendarBackupVisitor visitor) {
		JSONArray data = root.optJSONArray(KEY_DATA);
		if (data == null) {
			return;
		}
		int len = data.length();
		for (int i = 0; i < len; i++) {
			JSONObject json = data.optJSONObject(i);
			Long cid = json.optLong(KEY_CID);
			Long sid = json.optLong(KEY_SID);
			String op = json.optString(KEY_OP);
			if (!visitor.onVisit(cid, sid, op)) {
				// terminate visit
				return;
			}
		}
	}

	public interface CalendarBackupVisitor {
		public boolean onVisit(Long cid, Long sid, String op);
	}

	@Override
	protected Object getProtocolRoot() {
		return root;
	}

}
