/*
 * Parses a calendar restore reply and turns each item of its "data" array into a Calendar holding
 * only sid and display name. Each Calendar goes to the visitor in array order until the visitor
 * returns false.
 */
package com.lenovo.leos.cloud.sync.calendar.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br>类说明：日历恢复响应协议
 */
public class CalendarRestoreResponse extends BaseCalendarProtocol {

	JSONObject root = null;

	public CalendarRestoreResponse(String jsonResp) throws JSONException {
		root = new JSONObject(jsonResp);

	}

	/**
	 * Returns 2 when "result" is absent or cannot be read as an int.
	 */
	public int getResult() {
		return root.optInt(KEY_RESULT, 2);
	}
	
	public void tranverseResponse(CalendarVisitor visitor) {
		JSONArray data = root.optJSONArray(KEY_DATA);
		// A missing or empty data array visits nothing.
		if (data == null||data.length()<= 0) {
			return;
		}
		for(int i=0 ;i<data.length();i++){
			JSONObject jsono = data.optJSONObject(i);
			// A fresh Calendar is built for each item, so the visitor may keep it. A missing sid
			// becomes 0 and a missing name becomes an empty string.
			Calendar calendar = new Calendar();
			calendar.setSid(jsono.optLong(KEY_SID));
			calendar.setDisplayName(jsono.optString(KEY_NAME));
			if (!visitor.onVisit(calendar)) {
				// terminate visit...
				return;
			}
		}
	}

	public interface CalendarVisitor {
		public boolean onVisit(Calendar calendar);
	}
	
	@Override
	protected Object getProtocolRoot() {
		return root;
	}

}
