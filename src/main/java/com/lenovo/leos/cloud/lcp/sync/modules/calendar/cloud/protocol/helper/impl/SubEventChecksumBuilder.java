/*
 * Builds the checksum request for events that carry an original event id; events without one are
 * skipped. All local events are loaded, and each qualifying event gets a checksum over its own
 * fields, its parent's sid and start time, its attendees and its reminders. The checksum is added
 * to the request with the event's cid and sid. Each positive sid is also cached in TaskCache as
 * sid to cid for the later sync steps that resolve sids. Progress is reported once per event,
 * cancellation ends the loop early, and a stored version number is always added last.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.ChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class SubEventChecksumBuilder implements ChecksumBuilder{
	private Context context = ContextUtil.getContext();
	/**
	 * Used to load the full event list; calendarDao below is used only to look up parent events.
	 */
	private CalendarDao dao = new CalendarDaoImpl();
	
	private Task superTask;
	/**
	 * Progress counters that are reset on each build that finds at least one event.
	 */
	private int total;
	private int cur;
	private CalendarDao calendarDao;
	
	public SubEventChecksumBuilder(Task superTask) {
		this.superTask = superTask;
		calendarDao = new CalendarDaoImpl();
	}
	@Override
	public EventChecksumRequest buildChecksumRequest(StepProgressListener stepProgressListener) throws JSONException {
		// Passing null makes the two-argument overload create a fresh request.
		return buildChecksumRequest(stepProgressListener, null);
	}
	
	@Override
	public EventChecksumRequest buildChecksumRequest(StepProgressListener stepProgressListener, EventChecksumRequest requestBean) throws JSONException {
		// A non-null request lets the caller add sub-event checksums to a request that already
		// holds other data.
		if(requestBean==null){
			requestBean = new EventChecksumRequest();
		}
		
		requestBean.getSubEventNode();
		
		List<Event> events = dao.queryEvents();
		
		// With a null or empty list no checksums are added, but the version is still appended
		// below.
		if (events != null && events.size() > 0) {
			total = events.size();
			cur = 0;
			for (Event event : events) {
				// Progress is reported before the skip and cancel checks, so skipped events still
				// advance it; cur is post-incremented, so with 5 events the reports run from 0/5
				// to 4/5.
				stepProgressListener.onStepProgress(cur++, total, null);// 进度加一
				
				// 仅对有原始日程项的子事件进行校验集备份
				if (TextUtils.isEmpty(event.getOriginalId())) {
					continue;
				}
				// The break keeps the checksums already added, and the version is still appended
				// afterwards.
				if (superTask.isCancelled()) { // 判断是否被取消了
					break;
				}

				String checksumStr = buildSubEventChecksumCode(event);// 根据事件内容生成校验码
				requestBean.addSubEventChecksum(event.get_id(), event.getSid(),
						checksumStr);

				// Only positive sids are cached; events not yet known to the server are left out
				// of TaskCache.
				if (event.getSid() != null && event.getSid() > 0)
					TaskCache.putEventCid(event.getSid(), event.get_id());

			}
		}
		
		
		if(!requestBean.hasExistSubEventNode() && requestBean.getSubEventChecksumSize()==0){
		}
		
		// The version is read from the "version" setting and defaults to 0 when it is unset.
		requestBean.addVersionChecksum(SettingTools.readInt("version", 0));
		
		return requestBean;
	}
	
	
	/**
	 *  参数校验集：重复日程项：srcid（原始日程项SID）、srctime（原始日程项开始时间）、
	 *  			title、location、desc、start、end、duration、access_level、availability、has_attendee_data、
	 *  			eventStatus、organizer
	 * 				参与者：name、email、status、relationship、type
	 *  			提醒：minutes、method
	 */
	@SuppressWarnings("unused")
	private String buildSubEventChecksumCode(Event event) {
		// The order, labels and defaults of the appended fields determine the checksum, so
		// changing any of them changes the code produced for every sub-event.
		StringBuilder sbApartChecksum = new StringBuilder();
		
		//将原始日程项cid转成sid，拼接到校验串中
		Long pSid = PrivateDBHelper.getEventSID(LSFUtil.getUserName(), Long.parseLong(event.getOriginalId()));
		// The original id must parse as a long, or a NumberFormatException escapes the whole
		// build; the parent row is looked up by that local cid.
		Event pEvent = calendarDao.queryEventById(Long.parseLong(event.getOriginalId()));
		// An unmapped parent yields "srcid:" with an empty value, so the string stays stable until
		// a sid is assigned.
		sbApartChecksum.append("srcid:" + (pSid != null?pSid:""));
		//拼接原始日程项的开始时间
		sbApartChecksum.append("srctime:" + (pEvent!=null && pEvent.getDtStart()!=null?pEvent.getDtStart():""));
		sbApartChecksum.append("title:" + (event.getTitle() != null?event.getTitle():""));
		sbApartChecksum.append("location:" + (event.getEventLocation() != null?event.getEventLocation():""));
		sbApartChecksum.append("desc:" + (event.getDescription() != null?event.getDescription():""));
		sbApartChecksum.append("start:" + (event.getDtStart() != null?event.getDtStart():""));
		sbApartChecksum.append("end:" + (event.getDtEnd() != null?event.getDtEnd():""));
		sbApartChecksum.append("duration:" + (event.getDuration() != null?event.getDuration():""));
		// Null numeric fields take defaults (0 for access level and availability, 1 for attendee
		// data and status), so a null value checksums the same as that default.
		sbApartChecksum.append("access_level:" + (event.getAccessLevel() != null?event.getAccessLevel():0));
		sbApartChecksum.append("availability:" + (event.getAvailability() != null?event.getAvailability():0));
		sbApartChecksum.append("has_attendee_data:" + (event.getHasAttendeeData() != null?event.getHasAttendeeData():1));
		sbApartChecksum.append("eventStatus:" + (event.getEventStatus() != null?event.getEventStatus():1));
		sbApartChecksum.append("organizer:" + (event.getOrganizer() != null?event.getOrganizer():""));
		
		List<Attendee> attendees = event.getAttendees();
		// A null list adds nothing, while an empty list adds "attend:[]", so the two give
		// different checksums.
		if(attendees != null){
			sbApartChecksum.append(this.getAttendCheckSumString(attendees));
		}
		List<Reminder> alerts = event.getReminders();
		if(alerts != null){
			sbApartChecksum.append(this.getAlertCheckSumString(alerts));
		}

		byte[] data = null;
		try {
			// Falls back to the platform default charset only if UTF-8 is reported as unsupported.
			data = sbApartChecksum.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			data = sbApartChecksum.toString().getBytes();
		}
		// The code is built from both the Adler-32 and the CRC-32 of the same bytes.
		String checksumCode = ChecksumUtil.adler32(data) + ChecksumUtil.crc32(data);
		
		return checksumCode;
	}

	/**
	 * Each attendee becomes one string of name, email, status, relationship and type, and the
	 * strings are sorted, so attendees listed as [B, A] or [A, B] give the same result.
	 */
	private String getAttendCheckSumString(List<Attendee> attendees) {
		List<String> arr = new ArrayList<String>();
		StringBuilder sbAttend = new StringBuilder();
		for (Attendee attendee: attendees) {
			sbAttend.append("n:" + (attendee.getAttendeeName() != null?attendee.getAttendeeName():""));
			sbAttend.append("e:" + (attendee.getAttendeeEmail() != null?attendee.getAttendeeEmail():""));
			sbAttend.append("s:" + (attendee.getAttendeeStatus() != null?attendee.getAttendeeStatus():""));
			sbAttend.append("r:" + (attendee.getAttendeeRelationship() != null?attendee.getAttendeeRelationship():""));
			sbAttend.append("t:" + (attendee.getAttendeeType() != null?attendee.getAttendeeType():""));
			arr.add(sbAttend.toString());
			// A new builder for each attendee keeps entries from running into one another.
			sbAttend = new StringBuilder();
		}
		Collections.sort(arr);
		// List.toString joins the sorted entries as "[x, y]".
		return "attend:" + arr.toString();
	}

	/**
	 * Reminders are handled the same way: minutes and method per entry, then sorted so their order
	 * does not matter.
	 */
	private String getAlertCheckSumString(List<Reminder> alerts) {
		List<String> arr = new ArrayList<String>();
		StringBuilder sbAlert = new StringBuilder();
		for (Reminder alert: alerts) {
			sbAlert.append("min:" + (alert.getMinute() != null?alert.getMinute():""));
			sbAlert.append("mth:" + (alert.getMethod() != null?alert.getMethod():""));
			arr.add(sbAlert.toString());
			sbAlert = new StringBuilder();
		}
		Collections.sort(arr);
		return "alert:" + arr.toString();
	}

}
