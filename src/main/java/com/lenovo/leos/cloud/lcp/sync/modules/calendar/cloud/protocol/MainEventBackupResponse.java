/*
 * Parses a backup reply and feeds the cid, sid and op of each "data" item to an EventBackupVisitor
 * in order, stopping when the visitor returns false; getResult falls back to 2 when "result" is
 * missing.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainEventBackupResponse extends BaseCalendarProtocol {
	JSONObject root = null;

	public MainEventBackupResponse(String jsonResp) throws JSONException {
		root = new JSONObject(jsonResp);
	}

	public int getResult() {
		return root.optInt("result", 2);
	}

	public void tranverseResponse(EventBackupVisitor visitor) {
		JSONArray dataArray = root.optJSONArray("data");
		if (dataArray == null) {
			return;
		}
		long cid, sid;
		for (int i = 0, size = dataArray.length(); i < size; i++) {
			JSONObject item = dataArray.optJSONObject(i);
			// Missing ids arrive as 0, and a missing op arrives as an empty string.
			cid = item.optLong("cid");
			sid = item.optLong("sid");
			String op = item.optString("op");
			if (!visitor.onVisit(cid, sid, op)) {
				break;
			}
		}
	}
	
	public interface EventBackupVisitor {
		boolean onVisit(Long cid, Long sid, String op);
	}

    @Override
    protected Object getProtocolRoot() {
        return root;
    }
}
