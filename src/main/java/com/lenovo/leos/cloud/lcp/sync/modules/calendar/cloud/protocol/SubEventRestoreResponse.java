/*
 * Parses a restore reply's JSON root, held by the parent class, into Event objects and hands them
 * one at a time to a visitor until the visitor stops the walk. It overrides the parent's result
 * default and its per-item conversion. The conversion copies the event fields and uses TaskCache
 * to link each event to the local event cached under its source sid.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubEventRestoreResponse extends MainEventRestoreResponse {

	public SubEventRestoreResponse(String jsonData) throws JSONException {
		super(jsonData);
	}
	
	@Override
	public int getResult() {
		// optInt returns 2 when the result field is missing or is not a number.
		return root.optInt("result", 2);
	}

	public void tranverseResponse(EventRestoreVisitor visitor) {
		JSONArray data = root.optJSONArray("data");
		if (data != null) {
			int len = data.length();
			for(int i = 0; i < len; i++) {
				JSONObject event = data.optJSONObject(i);
				// An item that is not a JSON object, or whose state is not update, reaches the
				// visitor as null. A false return from the visitor ends the loop early.
				if (!visitor.onVisit(convertJson2Event(event))) {
					//visitor kill iterator
					break;
				}
			}
		}
	}
	
	@Override
	protected Event convertJson2Event(JSONObject jo) {
		if (jo != null && "update".equals(jo.optString("state"))) {
			Event e = new Event();
			e.setSid(jo.optLong("sid"));
			e.setSrc_sid(jo.optLong("src_sid"));
			e.setSrc_time(jo.optString("src_time"));
			e.setTitle(jo.optString("title"));
			e.setEventLocation(jo.optString("location"));
			e.setDescription(jo.optString("desc"));
			// optLong yields 0 for a missing end, and in that case the end time is left unset
			// instead of being set to zero.
			Long end = jo.optLong("end");
			if (end != 0) {
				e.setDtEnd(end);
			}
			e.setDtStart(jo.optLong("start"));
			e.setDuration(jo.optString("duration"));
			e.setHasAttendeeData(jo.optInt("has_attendee_data"));
			e.setAccessLevel(jo.optInt("access_level"));
			e.setAvailability(jo.optInt("availability"));
			e.setEventStatus(jo.optInt("event_status"));
			e.setOrganizer(jo.optString("organizer"));
			
			e.setEventTimezone(jo.optString("tz")); 
			e.setAllDay(jo.optInt("all_day"));
			JSONArray attendees = jo.optJSONArray("attendee");
			e.setAttendees(convertAttendessList(attendees));
			JSONArray alerts = jo.optJSONArray("alert_ahead");
			e.setReminders(convertReminderList(alerts));
			e.setCalendarId(jo.optLong("calendar"));
			// The original id is the local event id that TaskCache holds for this source sid,
			// stored as text.
			e.setOriginalId(""+TaskCache.getEventCid(Long.parseLong(jo.optString("src_sid"))));
			return e;
		}
		return null;
	}

	@Override
	protected Object getProtocolRoot() {
		return root;
	}
}
