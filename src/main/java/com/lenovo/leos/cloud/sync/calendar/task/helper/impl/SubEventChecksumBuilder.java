/*
 * Builds the checksum request for sub events. Each loaded event with a non-empty original id gets
 * a checksum code computed from its fields, attendees and reminders, and is sent with its local
 * and server ids. The loop also records server id to local id pairs in TaskCache, which the sync
 * passes later use to turn server ids back into local events. Progress is reported per event, and
 * the loop stops early when the parent task is cancelled.
 */
package com.lenovo.leos.cloud.sync.calendar.task.helper.impl;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.sync.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.sync.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.sync.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;
import com.lenovo.leos.cloud.sync.calendar.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.sync.calendar.task.cache.TaskCache;
import com.lenovo.leos.cloud.sync.calendar.task.helper.ChecksumBuilder;
import com.lenovo.leos.cloud.sync.common.task.StepProgressListener;
import com.lenovo.leos.cloud.sync.common.task.Task;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.contact.util.ChecksumUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubEventChecksumBuilder implements ChecksumBuilder {
	
	private Context context;
	private CalendarDao dao;
	private Task superTask;
	
	private int total ;
	private int cur ;

	public SubEventChecksumBuilder(Context context, Task superTask) {
		this.context = context;
		this.dao = new CalendarDaoImpl(this.context);
		this.superTask = superTask;
	}

	@Override
	public EventChecksumRequest buildChecksumRequest(StepProgressListener stepProgressListener)
			throws Exception {
		EventChecksumRequest checksum = new EventChecksumRequest();
		List<Event> eventList = dao.queryEvents();
		if (eventList != null && eventList.size() > 0) {
			// A null or empty event list skips the loop, so an empty request is returned and no
			// progress is reported.
			total = eventList.size();
			cur = 0;
			for (Event event: eventList) {
				// Progress is reported before the skip and cancel checks, so skipped events still
				// advance it; for example, 4 events report 0, 1, 2 and 3.
				stepProgressListener.onStepProgress(cur++, total, null);
				if (TextUtils.isEmpty(event.getOriginalId())) {
					continue;
				}
				// Breaking leaves the request holding only the events handled so far.
				if (superTask.isCancelled()) {
					break;
				}
				String eventChecksumCode = buildSubEventChecksumCode(event);
				checksum.addSubEventChecksum(event.get_id(), event.getSid(), eventChecksumCode);
				// Only positive server ids are cached; events without one still go into the
				// request with their sid unchanged.
				if (event.getSid() != null && event.getSid() > 0) {
					TaskCache.putEventCid(event.getSid(), event.get_id());
				}
			}
		}
		return checksum;
	}

	private String buildSubEventChecksumCode(Event event) {
		StringBuilder strb = new StringBuilder();
		// Each field is labelled and a null becomes empty text, so a null value and an empty value
		// give the same checksum.
		strb.append("srcid:" + (event.getSrc_sid() == null ? "": event.getSrc_sid()));
		strb.append("srctime:" + (event.getSrc_time() == null ? "": event.getSrc_time()));
		strb.append("title:" + (event.getTitle() == null ? "": event.getTitle()));
		strb.append("location:" + (event.getEventLocation() == null ? "": event.getEventLocation()));
		strb.append("desc:" + (event.getDescription() == null ? "": event.getDescription()));
		strb.append("start:" + (event.getDtStart() == null ? "": event.getDtStart()));
		strb.append("end:" + (event.getDtEnd() == null ? "": event.getDtEnd()));
		List<Attendee> array = event.getAttendees();
		// A null attendee list adds nothing, while an empty list adds attend:[], so the two
		// produce different checksums.
		if (array != null) {
			strb.append(getAttendCheckSumString(array));
		}
		List<Reminder> reminders = event.getReminders();
		if (reminders != null) {
			strb.append(getAlertCheckSumString(reminders));
		}
		
		byte[] bytes;
		try {
			bytes = strb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			ReaperUtil.traceThrowableLog(e);
			// If UTF-8 is reported as unsupported, the platform default charset is used instead.
			bytes = strb.toString().getBytes();
		}
		// The method returns a String, so the two checksum results are joined as text rather than
		// summed.
		return ChecksumUtil.adler32(bytes) + ChecksumUtil.crc32(bytes);
	}
	
	private String getAttendCheckSumString(List<Attendee> array) {
		List<String> list = new ArrayList<String>();
		for (Attendee attendee : array) {
			String s = "n:" + (attendee.getAttendeeName()==null?"":attendee.getAttendeeName())
					+ "e:" + (attendee.getAttendeeEmail()==null?"":attendee.getAttendeeEmail())
					+ "s:" + (attendee.getAttendeeStatus()==null?"":attendee.getAttendeeStatus())
					+ "r:" + (attendee.getAttendeeRelationship()==null?"":attendee.getAttendeeRelationship())
					+ "t:" + (attendee.getAttendeeType()==null?"":attendee.getAttendeeType());
			list.add(s);
		}
		// Sorting makes the result independent of the order attendees were loaded in; the list
		// then prints as [a, b, ...].
		Collections.sort(list);
		return "attend:" + list.toString();
	}

	private String getAlertCheckSumString(List<Reminder> array) {
		List<String> list = new ArrayList<String>();
		for (Reminder reminder : array) {
			String s = "min:" + (reminder.getMinute()==null?"":reminder.getMinute())
					+ "mth:" + (reminder.getMethod()==null?"":reminder.getMethod());
			list.add(s);
		}
		// Sorted for the same reason as attendees, so reminder order does not change the checksum.
		Collections.sort(list);
		return "alert:" + list.toString();
	}

	
}
