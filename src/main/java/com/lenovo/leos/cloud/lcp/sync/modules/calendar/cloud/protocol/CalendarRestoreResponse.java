/*
 * Wraps a JSON restore response and hands each entry of its data array, turned into a Calendar, to
 * a caller's visitor until the visitor declines to continue. The constructor throws JSONException
 * if the text does not parse.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarRestoreResponse extends BaseCalendarProtocol {
    JSONObject root = null;
	
	public CalendarRestoreResponse(String jsonResp) throws JSONException {
		root = new JSONObject(jsonResp);
    }
	
    /**
     * 
     * @return int 错误码/0:成功/-1:失败
     */
    public int getResult() {
	    // Returns 2 when the result field is missing or is not a number, so callers can tell that
	    // case apart from 0 and -1.
	    return root.optInt(KEY_RESULT, 2);
    }
    
    /**
     * 遍历恢复的反馈
     * @param visitor
     */
    public void tranverseResponse(CalendarVisitor visitor) {
	    // A missing or empty data array means onVisit is never called.
	    JSONArray data = root.optJSONArray(KEY_DATA);
	    if(data != null && data.length() > 0) {
		    for (int i=0; i < data.length(); i++) {
		    	JSONObject jsono = data.optJSONObject(i);
		    	Calendar calendar = new Calendar();
				calendar.setSid(jsono.optLong(KEY_SID));
				calendar.setAccountName(jsono.optString(KEY_NAME));
				calendar.setName(jsono.optString(KEY_NAME));
				calendar.setDisplayName(jsono.optString(KEY_NAME));
				String type = jsono.optString(KEY_TYPE);
				// An empty type leaves the Calendar's account type as it was when constructed.
				if(!TextUtils.isEmpty(type)) {
					calendar.setAccountType(type);
				}
				// When onVisit returns false the method returns at once, and later entries are
				// never converted.
				if(!visitor.onVisit(calendar)) {
					return;
				}
		    }
	    }
    }

	@Override
	protected Object getProtocolRoot() {
		return root;
	}
	
	//=================================================================
	
	public interface CalendarVisitor {
		/**
		 * 
		 * @param calendar
		 * @return 是否继续下一个事件的遍历
		 */
		public boolean onVisit(Calendar calendar);
	}
}
