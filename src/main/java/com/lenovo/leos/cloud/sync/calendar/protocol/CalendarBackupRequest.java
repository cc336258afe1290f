/*
 * Builds a calendar backup request as a JSON object whose "calendar" key holds an array of
 * operation items. Callers append add, update or delete items in any order, check the count with
 * getBackupReqSize, then serialize through the base class toString or toBytes.
 */
package com.lenovo.leos.cloud.sync.calendar.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br>类说明：日历备份请求协议
 */
public class CalendarBackupRequest extends BaseCalendarProtocol {

	JSONObject root = null;
	JSONArray data = null;

	/**
	 * The array is attached to root before any item is added, so later puts on data show up in the
	 * serialized root without being put again.
	 */
	public CalendarBackupRequest() throws JSONException {
		root = new JSONObject();
		data = new JSONArray();
		root.put(KEY_MOD_CALENDAR, data);
	}

	/**
	 * A null calendar adds nothing. If a JSONException is thrown, it is logged and the item is
	 * dropped before data.put, so the request size does not grow.
	 */
	public void addCalendar(Calendar calendar) {
		if (calendar != null) {
			try {
				JSONObject itemJson = new JSONObject();
				itemJson.put(KEY_CID, calendar.get_id());
				itemJson.put(KEY_CALENDAR_NAME, calendar.getDisplayName());
				itemJson.put(KEY_OP, KEY_CALENDAR_OP_ADD);
				data.put(itemJson);
			} catch (JSONException e) {
				ReaperUtil.traceThrowableLog(e);
			}
		}
	}

	/**
	 * Queues an update carrying both the local id (cid) and the caller's sid. Nothing is queued
	 * unless both the calendar and the sid are non-null.
	 */
	public void modifyCalendar(Long sid, Calendar calendar) {
		if (calendar != null && sid != null) {
			try {
				JSONObject itemJson = new JSONObject();
				itemJson.put(KEY_CID, calendar.get_id());
				itemJson.put(KEY_SID, sid);
				itemJson.put(KEY_CALENDAR_NAME, calendar.getDisplayName());
				itemJson.put(KEY_OP, KEY_CALENDAR_OP_UPDATE);
				data.put(itemJson);
			} catch (JSONException e) {
				ReaperUtil.traceThrowableLog(e);
			}
		}
	}
	
	/**
	 * A delete item carries only sid and op. A null sid adds nothing.
	 */
	public void deleteCalendar(Long sid) {
		if (sid != null) {
			try {
				JSONObject itemJson = new JSONObject();
				itemJson.put(KEY_SID, sid);
				itemJson.put(KEY_OP, KEY_CALENDAR_OP_DELETE);
				data.put(itemJson);
			} catch (JSONException e) {
				ReaperUtil.traceThrowableLog(e);
			}
		}
	}
	
	/**
	 * Counts queued items of every op. For example, one add and one delete give 2, and 0 means
	 * nothing was queued.
	 */
	public int getBackupReqSize() {
		return data.length();
	}

	@Override
	protected Object getProtocolRoot() {
		return root;
	}
}
