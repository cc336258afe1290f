/*
 * Builds backup items for events that point to another event through an original id. It reuses the
 * parent request's "data" array and its add, update and delete flow, but replaces toJson. The
 * override links each item to its source event: it reads the source's server sid from
 * PrivateDBHelper for the current user, and the source's start time from CalendarDao, both keyed
 * by the original id. When no sid is stored, toJson returns null and the parent's addEvent or
 * modifyEvent drops the event.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.utils.CalendarUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日程备份、更新、删除请求
 */
public class SubEventBackupRequest extends MainEventBackupRequest {
    Context context = ContextUtil.getContext();
    /**
     * Used to read the source event's start time.
     */
    CalendarDao calendarDao = new CalendarDaoImpl();

    public SubEventBackupRequest() throws JSONException {
        super();
    }

    @Override
    protected JSONObject toJson(Event event, String op) throws JSONException {
        JSONObject jsonEvent = new JSONObject();
        jsonEvent.put("cid", event.get_id());
        // Every item carries "state" "update", whatever op is given.
        jsonEvent.put("state", "update");
        // getOriginalId must hold a decimal number; otherwise Long.parseLong throws
        // NumberFormatException, and the exception escapes toJson.
        Long sid = PrivateDBHelper.getEventSID(LSFUtil.getUserName(), Long.parseLong(event.getOriginalId()));
        if (sid == null) {
            return null;
        }
        Event targetE = calendarDao.queryEventById(Long.parseLong(event.getOriginalId()));
        jsonEvent.put("src_sid", sid);
        // A source event that is not found locally sends 0 as its start time.
        jsonEvent.put("src_time", targetE == null ? 0L : targetE.getDtStart().longValue());
        jsonEvent.put("title", CalendarUtil.replaceNullStr(event.getTitle()));
        jsonEvent.put("location", CalendarUtil.replaceNullStr(event.getEventLocation()));
        jsonEvent.put("start", event.getDtStart());
        jsonEvent.put("end", event.getDtEnd());
        jsonEvent.put("desc", CalendarUtil.replaceNullStr(event.getDescription()));
        jsonEvent.put("duration", CalendarUtil.replaceNullStr(event.getDuration()));
        jsonEvent.put("has_attendee_data", event.getHasAttendeeData());
        jsonEvent.put("access_level", event.getAccessLevel());
        jsonEvent.put("availability", event.getAvailability());
        jsonEvent.put("event_status", event.getEventStatus());
        jsonEvent.put("organizer", CalendarUtil.replaceNullStr(event.getOrganizer()));

        // Same timezone fallback as the parent.
        String tz = event.getEventTimezone();
        if (tz == null) {
            tz = "Asia/Shanghai";
        }
        jsonEvent.put("tz", tz);
        jsonEvent.put("all_day", event.getAllDay());

        List<Attendee> attendeeList = event.getAttendees();
        JSONArray jsonAttendeeList = new JSONArray();
        if (attendeeList != null && !attendeeList.isEmpty()) {

            for (Attendee attendee : attendeeList) {
                jsonAttendeeList.put(toJsonAttendee(attendee));
            }
        }
        jsonEvent.put("attendee", jsonAttendeeList);

        jsonEvent.put("rrule", (event.getrRule() == null) ? "" : event.getrRule());

        List<Reminder> reminderList = event.getReminders();
        JSONArray jsonreminderArray = new JSONArray();
        if (reminderList != null && !reminderList.isEmpty()) {
            for (Reminder reminder : reminderList) {
                jsonreminderArray.put(toJsonReminder(reminder));
            }
        }
        jsonEvent.put("alert_ahead", jsonreminderArray);
        // Unlike the parent, this adds no account name or type.
        jsonEvent.put("op", op);
        return jsonEvent;
    }

    @Override
    public void addEvent(Event event) throws JSONException {
        super.addEvent(event);
    }

    @Override
    public void modifyEvent(Long sid, Event event) throws JSONException {
        super.modifyEvent(sid, event);
    }

    @Override
    public void deleteEvent(Long sid) throws JSONException {
        super.deleteEvent(sid);
    }
}
