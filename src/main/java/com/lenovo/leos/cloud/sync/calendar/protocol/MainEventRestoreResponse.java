/*
 * Parses an event restore reply and rebuilds each item of its "data" array into an Event. It reads
 * the keys MainEventBackupRequest writes, plus sid. Nested attendee and alert_ahead arrays become
 * lists through Attendee.parse and Reminder.parse. Events go to the visitor one at a time in array
 * order until it returns false.
 */
package com.lenovo.leos.cloud.sync.calendar.protocol;

import com.lenovo.leos.cloud.sync.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.sync.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br>类说明：主日程恢复响应的协议
 */
public class MainEventRestoreResponse extends BaseCalendarProtocol {
	
	JSONObject root = null;
	
	public MainEventRestoreResponse(String jsonResp) throws JSONException{
	     root = new JSONObject(jsonResp);
	    
	}
    
    /**
     * Returns 2 when "result" is absent or cannot be read as an int.
     */
    public int getResult(){
        return root.optInt(KEY_RESULT,2);
    }
    
    public void tranverseResponse(EventRestoreVisitor visitor){
        JSONArray data = root.optJSONArray(KEY_DATA);
        if (data == null) {
            return;
        }
        int len = data.length();
        for(int i=0 ; i< len; i++){
            JSONObject json = data.optJSONObject(i);
            Event event  = convertJson2Event(json);
            if (!visitor.onVisit(event)){
                // terminate visit
                return;
            }
        }
        
    }
    
    /**
     * A null item yields a null Event, which is still handed to the visitor. Missing numbers
     * become 0 and missing text becomes an empty string, so an absent tz is read as "" rather than
     * the default the backup side sends.
     */
    private Event convertJson2Event(JSONObject json){

        Event event = null;

        if(json != null){
            event = new Event();
            event.set_id(json.optLong(KEY_CID));
            event.setSid(json.optLong(KEY_SID));
            event.setTitle(json.optString(KEY_TITLE));
            event.setEventLocation(json.optString(KEY_LOCATION));
            event.setDescription(json.optString(KEY_DESC));

            event.setDtStart(json.optLong(KEY_START));
            event.setDtEnd(json.optLong(KEY_END));
            event.setEventTimezone(json.optString(KEY_TZ));
            event.setAllDay(json.optInt(KEY_ALL_DAY));
            event.setAttendees(convertAttendessList(json.optJSONArray(KEY_ATTENDEE)));
            
            event.setrRule(json.optString(KEY_RRULE));
            event.setReminders(convertReminderList(json.optJSONArray(KEY_ALERT_AHEAD)));
            
            // The calendar id is read from the "calendar" key, matching where toJson writes it.
            event.setCalendarId(json.optLong(KEY_MOD_CALENDAR));

        }
        return event;
    }
    
    /**
     * Always returns a list, which is empty when the array is absent. Entries that are not objects
     * are skipped.
     */
    private List<Attendee> convertAttendessList(JSONArray json){
        
        List<Attendee> allAttendees = new ArrayList<Attendee>();
        if(json != null){
            for(int i =0; i<json.length(); i++){
                JSONObject j = json.optJSONObject(i);
                if(j != null){
                    Attendee reminder = Attendee.parse(j);
                    allAttendees.add(reminder);
                }
            }
        }
        return allAttendees;
    }
    
    /**
     * Always returns a list. Every index is passed on, and Reminder.parse receives null for an
     * entry that is not an object.
     */
    private List<Reminder> convertReminderList(JSONArray json){
        
        List<Reminder> allReminders= new ArrayList<Reminder>();
        if(json != null){
            for(int i =0; i<json.length(); i++){
                JSONObject j = json.optJSONObject(i);
                Reminder reminder = Reminder.parse(j);
                allReminders.add(reminder);
            }
        }
        return allReminders;
    }

    
    /**
     * Return false to stop the walk after the current event.
     */
    public interface EventRestoreVisitor {
		
		public boolean onVisit(Event event);
	}
    
	@Override
	protected Object getProtocolRoot() {
		return root;
	}
}
