/*
 * Builds a backup request whose root holds one "data" array of operation items. addEvent and
 * modifyEvent serialize an event through toJson and append it tagged "add" or "update", and the
 * update item also carries the server sid. deleteEvent appends only a sid and "delete". toJson is
 * overridable, and an override that returns null makes addEvent and modifyEvent skip the event.
 * Items are appended in call order, and getBackupReqSize counts them.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.CalendarAccountManager;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.utils.CalendarUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainEventBackupRequest extends BaseCalendarProtocol {
	JSONObject root = null;
	/**
	 * Shared with root: it is placed under "data" in the constructor, so later appends change the
	 * request directly.
	 */
	JSONArray data = null;

	public MainEventBackupRequest() throws JSONException {
		root = new JSONObject();
		data = new JSONArray();
		root.put("data", data);
	}

	public void addEvent(Event event) throws JSONException {
		// A null event adds nothing and throws nothing.
		if (event == null) {
			return;
		}

		JSONObject jsonEvent = toJson(event, "add");
		if (jsonEvent != null) {
			data.put(jsonEvent);
		}
	}

	/**
	 * Maps an event to the wire object. Text fields go through CalendarUtil.replaceNullStr, and
	 * attendees and reminders become arrays that are empty rather than absent when their lists are
	 * null or empty. A null rrule becomes an empty string.
	 */
	protected JSONObject toJson(Event event, String op) throws JSONException {
		JSONObject jsonEvent = new JSONObject();
		jsonEvent.put("cid", event.get_id());
		jsonEvent.put("title",
				CalendarUtil.replaceNullStr(event.getTitle()));
		jsonEvent.put("location",
				CalendarUtil.replaceNullStr(event.getEventLocation()));
		jsonEvent.put("start", event.getDtStart());
		jsonEvent.put("end", event.getDtEnd());
		jsonEvent.put("desc",
				CalendarUtil.replaceNullStr(event.getDescription()));
		jsonEvent.put("duration",
				CalendarUtil.replaceNullStr(event.getDuration()));
		jsonEvent.put("has_attendee_data", event.getHasAttendeeData());
		jsonEvent.put("access_level", event.getAccessLevel());
		jsonEvent.put("availability", event.getAvailability());
		jsonEvent.put("event_status", event.getEventStatus());
		jsonEvent.put("organizer",
				CalendarUtil.replaceNullStr(event.getOrganizer()));
		String tz = event.getEventTimezone();
		// A missing timezone is sent as "Asia/Shanghai", so "tz" is never null.
		if(tz == null) {
			tz =   "Asia/Shanghai";
		}
		jsonEvent.put("tz",tz);
		jsonEvent.put("all_day", event.getAllDay());

		List<Attendee> attendeeList = event.getAttendees();
		JSONArray jsonAttendeeList = new JSONArray();
		if (attendeeList != null && !attendeeList.isEmpty()) {

			for (Attendee attendee : attendeeList) {
				jsonAttendeeList.put(toJsonAttendee(attendee));
			}
		}
		jsonEvent.put("attendee", jsonAttendeeList);

		jsonEvent.put("rrule",
				(event.getrRule() == null) ? "" : event.getrRule());

		List<Reminder> reminderList = event.getReminders();
		JSONArray jsonreminderArray = new JSONArray();
		if (reminderList != null && !reminderList.isEmpty()) {
			for (Reminder reminder : reminderList) {
				jsonreminderArray.put(toJsonReminder(reminder));
			}
		}
		jsonEvent.put("alert_ahead", jsonreminderArray);
		jsonEvent.put("op", op);
		
		// The calendar may not be found locally; account fields are then left out.
		Calendar cal = CalendarAccountManager.getCalendar(event.getCalendarId());
		if(cal!=null ) {
			jsonEvent.put("account_name", cal.getAccountName());
			jsonEvent.put("account_type", cal.getAccountType());
		}
		return jsonEvent;
	}

	/**
	 * Reminder items carry their local id as "cid", plus minutes and method.
	 */
	protected JSONObject toJsonReminder(Reminder reminder) throws JSONException {
		JSONObject reminderItem = new JSONObject();
		reminderItem.put("cid", reminder.get_id());
		reminderItem.put("minutes", reminder.getMinute());
		reminderItem.put("method", reminder.getMethod());
		return reminderItem;
	}

	protected JSONObject toJsonAttendee(Attendee attendee) throws JSONException {
		JSONObject jsonAttendee = new JSONObject();
		jsonAttendee.put("cid", attendee.get_id());
		jsonAttendee.put("name",
				CalendarUtil.replaceNullStr(attendee.getAttendeeName()));
		jsonAttendee.put("email",
				CalendarUtil.replaceNullStr(attendee.getAttendeeEmail()));
		jsonAttendee.put("status", attendee.getAttendeeStatus());
		jsonAttendee.put("relationship", attendee.getAttendeeRelationship());
		jsonAttendee.put("type", attendee.getAttendeeType());
		return jsonAttendee;
	}

	/**
	 * Skips both a null sid and a null event. Otherwise the update item is the full toJson output
	 * with "sid" added; for example, sid 42 yields an object with "op" "update" and "sid" 42.
	 */
	public void modifyEvent(Long sid, Event event) throws JSONException {
		if (sid == null) {
			return;
		}
		if (event == null) {
			return;
		}
		if (event == null) {
			return;
		}
		JSONObject jsonEvent = toJson(event, "update");
		if (jsonEvent != null) {
			jsonEvent.put("sid", sid);
			data.put(jsonEvent);
		}
	}

	/**
	 * Delete items hold only "sid" and "op", with no event fields.
	 */
	public void deleteEvent(Long sid) throws JSONException {
		if (sid == null) {
			return;
		}
		JSONObject jsonEvent = new JSONObject();
		jsonEvent.put("sid", sid);
		jsonEvent.put("op", "delete");
		data.put(jsonEvent);
	}

	/**
	 * Counts add, update and delete items together.
	 */
	public int getBackupReqSize() {
		return data.length();
	}

    @Override
    protected Object getProtocolRoot() {
        return root;
    }
}
