/*
 * Builds an event backup request as a "data" array of add, update or delete items. Add and update
 * items are full event snapshots from toJson, with nested attendee and reminder arrays and the
 * owning calendar id. Delete items carry only sid and op. A JSONException while building an item
 * is logged and that item is dropped, leaving earlier items in place.
 */
package com.lenovo.leos.cloud.sync.calendar.protocol;

import com.lenovo.leos.cloud.sync.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.sync.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br>类说明：日程备份请求协议
 */
public class MainEventBackupRequest extends BaseCalendarProtocol {

	JSONObject root = null;
	JSONArray data = null;

	public MainEventBackupRequest() throws JSONException {
		root = new JSONObject();
		data = new JSONArray();

		// Attaching the array before any put means every item later added to data is serialized
		// under "data".
		root.put(KEY_DATA, data);
	}

    public void addEvent(Event event) {

        if (event != null) {
            try {
                // If toJson throws, data.put is never reached, so a half-built item is never
                // queued.
                data.put(toJson(event, VAL_OP_ADD));
                
            } catch (JSONException e) {
                ReaperUtil.traceThrowableLog(e);
            }
        }
    }
    
    /**
     * The op is passed in so add and update share one serializer, and modifyEvent adds sid
     * afterwards. org.json's put removes a key whose value is a null object, so a nullable field
     * can be absent from the item.
     */
    private JSONObject toJson(Event event, String op) throws JSONException {
        
        JSONObject json = new JSONObject();
        json.put(KEY_CID, event.get_id());
        json.put(KEY_TITLE, event.getTitle());
        json.put(KEY_LOCATION, event.getEventLocation());
        
        json.put(KEY_START, event.getDtStart());
        json.put(KEY_END, event.getDtEnd());
        json.put(KEY_DESC, event.getDescription());
        // A null time zone is sent as "Asia/Shanghai", so the tz key is always present.
        String eventTimezone = event.getEventTimezone();
        if (eventTimezone == null) {
            eventTimezone = "Asia/Shanghai";
        }
        json.put(KEY_TZ,eventTimezone);
        
        json.put(KEY_ALL_DAY, event.getAllDay());
        List<Attendee> attendees = event.getAttendees();
        
        // The attendee key is always written, as an empty array when the event has no attendees.
        JSONArray array  = new JSONArray();
        if(attendees != null && !attendees.isEmpty()){
            for(Attendee attendee : attendees){
                array.put(toJsonAttendee(attendee));
            }
        }
        json.put(KEY_ATTENDEE, array);
        json.put(KEY_RRULE, event.getrRule());
        
        // The alert_ahead key is likewise always an array, holding one object per reminder in list
        // order.
        List<Reminder> reminders = event.getReminders();
        JSONArray reminderArray  = new JSONArray();
        if(reminders != null && !reminders.isEmpty()){
            for(Reminder reminder : reminders){
                reminderArray.put(toJsonReminder(reminder));
            }
        }
        
        json.put(KEY_ALERT_AHEAD, reminderArray);
        
        // The calendar id goes under the "calendar" module key, and the restore side reads it back
        // from there.
        json.put(KEY_MOD_CALENDAR, event.getCalendarId());

        json.put(KEY_OP, op);
        return json;
    }
    
    /**
     * Reminder items use the literal keys "minutes" and "method" rather than constants from
     * CalendarProtocol.
     */
    private JSONObject toJsonReminder(Reminder reminder) throws JSONException {
        
        JSONObject json = new JSONObject();
        json.put(KEY_CID, reminder.get_id());
        json.put("minutes", reminder.getMinute());
        json.put("method", reminder.getMethod());
        
        return json;
    }
    
    
    private JSONObject toJsonAttendee(Attendee attendee) throws JSONException {
        
        JSONObject json = new JSONObject();
        json.put(KEY_CID, attendee.get_id());
        json.put(KEY_NAME, attendee.getAttendeeName());
        json.put(KEY_EMAIL, attendee.getAttendeeEmail());
        json.put(KEY_STATUS, attendee.getAttendeeStatus());
        json.put(KEY_RELATIONSHIP, attendee.getAttendeeRelationship());
        json.put(KEY_TYPE, attendee.getAttendeeType());
  
        return json;
    }
    


	/**
	 * Builds the same snapshot as addEvent, swaps in the update op and adds sid. Nothing is queued
	 * when sid or event is null.
	 */
	public void modifyEvent(Long sid, Event event) {
		if (event != null && sid != null && event != null) {
			try {
                JSONObject json = toJson(event, VAL_OP_UPDATE);
                json.put(KEY_SID, sid);
                data.put(json);
			} catch (JSONException e) {
				ReaperUtil.traceThrowableLog(e);
			}
		}
	}

	/**
	 * A delete carries only sid and op, and a null sid queues nothing.
	 */
	public void deleteEvent(Long sid) {
		if (sid != null) {
			try {
				JSONObject itemJson = new JSONObject();
				itemJson.put(KEY_SID, sid);
				itemJson.put(KEY_OP, VAL_OP_DELETE);
				data.put(itemJson);
			} catch (JSONException e) {
				ReaperUtil.traceThrowableLog(e);
			}
		}
	}

	/**
	 * Counts queued items of every op, so two adds and one delete give 3.
	 */
	public int getBackupReqSize() {
		return data.length();
	}

	@Override
	protected Object getProtocolRoot() {
		return root;
	}

}
