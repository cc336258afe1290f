/*
 * Parses a restore reply and turns each item of its "data" array into an Event for an
 * EventRestoreVisitor, stopping when the visitor returns false. convertJson2Event copies the JSON
 * fields onto a new Event and builds the attendee and reminder lists through Attendee.parse and
 * Reminder.parse. It maps the account name and type back to a local calendar id through
 * CalendarAccountManager. getResult falls back to 2 when "result" is missing.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.CalendarAccountManager;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainEventRestoreResponse extends BaseCalendarProtocol {
	JSONObject root = null;

	public MainEventRestoreResponse(String jsonResp) throws JSONException {
		root = new JSONObject(jsonResp);
	}

	public int getResult() {
		return root.optInt("result", 2);
	}

	public void tranverseResponse(CalendarDao dao, EventRestoreVisitor visitor) {
		JSONArray dataArray = root.optJSONArray("data");
		if (dataArray == null) {
			return;
		}

		for (int i = 0, size = dataArray.length(); i < size; i++) {
			JSONObject json = dataArray.optJSONObject(i);
			// A slot that is not a JSON object converts to null, so the visitor can receive null.
			if (!visitor.onVisit(convertJson2Event(json))) {
				break;
			}
		}
	}
	
	/**
	 * 
	 * @param event
	 *            the json item to convert into an event.
	 * @return the converted event, or null if the item is null.
	 */
	protected Event convertJson2Event(JSONObject event) {
		if (event == null) {
			return null;
		}
		Event eventVo = new Event();
		eventVo.set_id(event.optLong("cid"));
		eventVo.setSid(event.optLong("sid"));
		eventVo.setTitle(event.optString("title"));
		eventVo.setEventLocation(event.optString("location"));
		eventVo.setDescription(event.optString("desc"));

		// optLong returns 0 for a missing or non-numeric "end", and 0 leaves the event's end time
		// unset instead of writing 0.
		Long endTime = event.optLong("end");
		if (endTime != 0) {
			eventVo.setDtEnd(endTime);
		}
		// Unlike the end time, start is always set, so a missing "start" becomes 0.
		eventVo.setDtStart(event.optLong("start"));
		eventVo.setDuration(event.optString("duration"));
		eventVo.setHasAttendeeData(event.optInt("has_attendee_data"));
		eventVo.setAccessLevel(event.optInt("access_level"));
		eventVo.setAvailability(event.optInt("availability"));
		eventVo.setEventStatus(event.optInt("event_status"));
		eventVo.setOrganizer(event.optString("organizer"));
		eventVo.setEventTimezone(event.optString("tz"));
		eventVo.setAllDay(event.optInt("all_day"));
		eventVo.setAttendees(convertAttendessList(event
				.optJSONArray("attendee")));

		eventVo.setrRule(event.optString("rrule"));
		eventVo.setReminders(convertReminderList(event.optJSONArray("alert_ahead")));
		// The calendar id comes from the account name and type, each of which is an empty string
		// when absent.
		eventVo.setCalendarId(CalendarAccountManager.getCid(event.optString("account_name"),
				event.optString("account_type")));
		return eventVo;
	}

	/**
	 * Always returns a list, empty for a null array; entries that are not objects are dropped.
	 */
	protected List<Attendee> convertAttendessList(JSONArray attendees) {
		List<Attendee> attendeeList = new ArrayList<Attendee>();
		if (attendees == null) {
			return attendeeList;
		}
		for (int i = 0; i < attendees.length(); i++) {
			JSONObject attendee = attendees.optJSONObject(i);
			if (attendee == null) {
				continue;
			}
			attendeeList.add(Attendee.parse(attendee));
		}
		return attendeeList;
	}

    /**
     * Returns an empty list for a null array. Unlike attendees, every slot is handed to
     * Reminder.parse, including slots that are not objects.
     */
    protected List<Reminder> convertReminderList(JSONArray reminders) {
        List<Reminder> reminderList = new ArrayList<Reminder>();
        if (reminders == null) {
            return reminderList;
        }
        for (int i = 0; i < reminders.length(); i++) {
            Reminder reminder = Reminder.parse(reminders.optJSONObject(i));
            reminderList.add(reminder);
        }
        return reminderList;
    }

    @Override
    protected Object getProtocolRoot() {
        return root;
    }

    public interface EventRestoreVisitor {
        boolean onVisit(Event event);
    }
}
