/*
 * Builds the event checksum request from local events and covers only events whose original id is
 * empty. Each of those events gets a checksum code taken from its text fields, times, recurrence
 * rule, the recorded sid of its calendar, and sorted attendee and reminder summaries. Because the
 * calendar sid is part of the code, a change to that recorded mapping changes the code of every
 * event in the calendar. The sid-to-local-id pairs of events are cached in TaskCache for later
 * steps.
 */
package com.lenovo.leos.cloud.sync.calendar.task.helper.impl;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.sync.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.sync.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.sync.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.sync.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;
import com.lenovo.leos.cloud.sync.calendar.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.sync.calendar.task.cache.TaskCache;
import com.lenovo.leos.cloud.sync.calendar.task.helper.ChecksumBuilder;
import com.lenovo.leos.cloud.sync.common.task.StepProgressListener;
import com.lenovo.leos.cloud.sync.common.task.Task;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.util.ChecksumUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainEventChecksumBuilder implements ChecksumBuilder {

    private Context context;
    private CalendarDao dao;
    private int total;
    private int cur;
    private Task superTask;
    private String currentUser;

    public MainEventChecksumBuilder(Context context, Task superTask) {
        this.context = context;
        dao = new CalendarDaoImpl(this.context);
        this.superTask = superTask;
        currentUser = Utility.getUserName(context);
    }

    public EventChecksumRequest buildChecksumRequest(StepProgressListener stepProgressListener) throws Exception {
        EventChecksumRequest checksum = new EventChecksumRequest();
        List<Event> eventList = dao.queryEvents();
        if (eventList != null && eventList.size() > 0) {
            total = eventList.size();
            cur = 0;
            for (Event event : eventList) {
                // Progress counts every event, including those with an original id that are
                // skipped below.
                stepProgressListener.onStepProgress(cur++, total, null);
                // Only main events (without an original event) are checksummed
                if (TextUtils.isEmpty(event.getOriginalId())) {
                    // Cancellation is checked only for events being checksummed, and breaking
                    // returns the request holding only the events handled so far.
                    if (superTask.isCancelled()) {
                        break;
                    }
                    String eventChecksumCode = buildEventChecksumCode(event);
                    checksum.addMainEventChecksum(event.get_id(), event.getSid(), eventChecksumCode);
                    // Only events with a positive sid are cached in TaskCache.
                    if (event.getSid() != null && event.getSid() > 0) {
                        TaskCache.putEventCid(event.getSid(), event.get_id());
                    }
                }
            }
        }
        return checksum;
    }

    /**
     * Builds a labelled string of the event's fields, with null fields written as empty text, then
     * encodes and checksums it. Example: an event titled "Gym" with no other fields starts with
     * "title:Gymlocation:desc:start:end:rrul:calendar:", followed by the calendar's recorded sid.
     */
    private String buildEventChecksumCode(Event event) {
        StringBuilder strb = new StringBuilder();
        strb.append("title:" + (event.getTitle() == null ? "" : event.getTitle()));
        strb.append("location:" + (event.getEventLocation()==null ? "" : event.getEventLocation()));
        strb.append("desc:" + (event.getDescription() == null ? "" : event.getDescription()));
        strb.append("start:" + ( event.getDtStart()==null ? "" : event.getDtStart()) );
        strb.append("end:" + ( event.getDtEnd()==null ? "" : event.getDtEnd()) );
        strb.append("rrul:" + (event.getrRule() == null ? "" : event.getrRule()));
        Long calendarSid = PrivateDBHelper.getCalendarSID(context, currentUser, event.getCalendarId());
        // If getCalendarSID returns null, string concatenation appends the text "null".
        strb.append("calendar:" + calendarSid);

        List<Attendee> array = event.getAttendees();
        if (array != null) {
            strb.append(getAttendCheckSumString(array));
        }
        List<Reminder> reminders = event.getReminders();
        if (reminders != null) {
            strb.append(getAlertCheckSumString(reminders));
        }

        byte[] bytes = null;
        try {
            // UTF-8 keeps the bytes, and so the checksum, the same whatever the platform default
            // charset is; the fallback runs only if UTF-8 is unsupported.
            bytes = strb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            ReaperUtil.traceThrowableLog(e);
            bytes = strb.toString().getBytes();
        }
        // The code is the Adler-32 result followed by the CRC-32 result, both taken over the same
        // bytes and concatenated as a String.
        return ChecksumUtil.adler32(bytes) + ChecksumUtil.crc32(bytes);
    }

    /**
     * The per-attendee strings are sorted so the code does not depend on attendee order;
     * list.toString renders them as "[a, b]".
     */
    private String getAttendCheckSumString(List<Attendee> array) {
        List<String> list = new ArrayList<String>();
        for (Attendee attendee : array) {
            String s = "n:" + (attendee.getAttendeeName()==null ? "" : attendee.getAttendeeName())
                    + "e:" + (attendee.getAttendeeEmail()==null ? "" : attendee.getAttendeeEmail())
                    + "s:" + (attendee.getAttendeeStatus()==null ? "" : attendee.getAttendeeStatus())
                    + "r:" + (attendee.getAttendeeRelationship() == null ? "" : attendee.getAttendeeRelationship())
                    + "t:" + (attendee.getAttendeeType() == null ? "" : attendee.getAttendeeType());
            list.add(s);
        }
        Collections.sort(list);
        return "attend:" + list.toString();
    }

    /**
     * Reminders are sorted as strings, not numbers, so minutes 10 and 5 with method 1 give
     * "alert:[min:10mth:1, min:5mth:1]".
     */
    private String getAlertCheckSumString(List<Reminder> array) {
        List<String> list = new ArrayList<String>();
        for (Reminder reminder : array) {
            String s = "min:" + (reminder.getMinute() == null ? "" : reminder.getMinute())
                    + "mth:" + (reminder.getMethod() == null ? "" : reminder.getMethod());
            list.add(s);
        }
        Collections.sort(list);
        return "alert:" + list.toString();
    }

}
