/*
 * Collects calendar add, update and delete operations as JSON objects in one array, stored under
 * the "calendar" key of a root object that getProtocolRoot hands to the base protocol. The array
 * is attached to root in the constructor, so every later append already shows up in the root
 * without putting it in again.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarBackupRequest extends BaseCalendarProtocol {
	  JSONObject root = null;
	  JSONArray data = null;
	  
	  public CalendarBackupRequest() throws JSONException {
	        root = new JSONObject();
	        data = new JSONArray();
	        root.put(KEY_MOD_CALENDAR, data);
	  }
	  
	  /**
	   * A null calendar is ignored. An add entry carries the local id and the account fields, but
	   * no server id.
	   */
	  public void addCalendar(Calendar calendar) throws JSONException {
		  if(calendar != null){
			  JSONObject itemJson = new JSONObject();
			  itemJson.put(KEY_CID, calendar.get_id());
			  itemJson.put(KEY_CALENDAR_NAME, calendar.getAccountName());
			  itemJson.put(KEY_CALENDAR_ACCOUNT_TYPE, calendar.getAccountType());
			  itemJson.put(KEY_OP, KEY_CALENDAR_OP_ADD);
			  data.put(itemJson);
		  }
	  }
	  
	public void modifyCalendar(Long sid, Calendar calendar)
			throws JSONException {
		if(calendar != null && sid != null){
			JSONObject itemJson = new JSONObject();
			itemJson.put(KEY_CID, calendar.get_id());
			itemJson.put(KEY_SID, sid);
			itemJson.put(KEY_CALENDAR_NAME, calendar.getAccountName());
			itemJson.put(KEY_CALENDAR_ACCOUNT_TYPE, calendar.getAccountType());
			itemJson.put(KEY_OP, KEY_CALENDAR_OP_UPDATE);
			data.put(itemJson);
		}
	}
	  
	  /**
	   * A delete entry carries only the server id and the op; a null id adds nothing.
	   */
	  public void deleteCalendar(Long sid) throws JSONException {
		  if(sid != null){
			  JSONObject itemJson = new JSONObject();
			  itemJson.put(KEY_SID, sid);
			  itemJson.put(KEY_OP, KEY_CALENDAR_OP_DELETE);
			  data.put(itemJson);
		  }
	  }
	  
	  /**
	   * Counts queued operations of every kind together: for example, two adds and one delete give
	   * 3.
	   */
	  public int getBackupReqSize() {
			return data.length();
	  }
	  
	  @Override
	  protected Object getProtocolRoot() {
	        return this.root;
	  }
}
