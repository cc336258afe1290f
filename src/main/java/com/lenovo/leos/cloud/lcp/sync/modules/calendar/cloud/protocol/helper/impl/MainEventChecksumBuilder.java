/*
 * Builds the checksum request that opens a calendar sync by fingerprinting local events. It reads
 * all events through the DAO and skips those in third-party calendars or with an original id. It
 * hashes each remaining event's fields, attendees and reminders, then adds the local id, sid and
 * checksum to the request. An event that duplicates an earlier one in the same calendar is left
 * out and deleted locally after the scan. Positive sids are cached in TaskCache so later steps can
 * map a server sid back to a local id.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.ChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.CalendarAccountManager;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class MainEventChecksumBuilder implements ChecksumBuilder {
	
	
	private Task superTask;
	private CalendarDao dao = new CalendarDaoImpl();
	
	/**
	 * Progress counters are held on the instance and are reset only when a build finds at least
	 * one event.
	 */
	private int total;
	private int cur;
	
	public MainEventChecksumBuilder(Task superTask) {
		this.superTask = superTask;
	}
	
	@Override
	public EventChecksumRequest buildChecksumRequest(StepProgressListener progressListener) throws JSONException {
		return buildChecksumRequest(progressListener, null);
	}

	@Override
	public EventChecksumRequest buildChecksumRequest(StepProgressListener progressListener,
			EventChecksumRequest checksumRequest) throws JSONException {
		if (checksumRequest == null) {
			checksumRequest = new EventChecksumRequest();
		}
		
		// The returned node is discarded; the call is made only for its effect on the request.
		checksumRequest.getMainEventNode();

		List<Event> events = dao.queryEvents();
		if(events!=null && events.size()>0){
			
			
			total = events.size();
			cur = 0;
			Set<String> checkSumSet = new HashSet<String>(); 
			List<Long> deleteids=new ArrayList<Long>();
			for (Event event : events) {
				// Progress is reported before any skip test, so skipped events still advance cur
				// from 0 to total-1.
				progressListener.onStepProgress(cur++, total, null);
				if (CalendarAccountManager.isThirdPartyCalendar(event.getCalendarId()) ) {
					continue;
				}
				// Events with a non-empty original id are left out of the main-event checksums.
				if(!TextUtils.isEmpty(event.getOriginalId())){
					continue;
				}
				// Cancellation is checked only after the skip tests. Breaking out still runs the
				// deletion below for duplicates found so far.
				if (superTask.isCancelled()) {
					break;
				}
				
				
				String checkSumCode = buildEventChecksumCode(event);
				if(!TextUtils.isEmpty(checkSumCode)){
					// An event whose checksum matches an earlier one in the same calendar is queued
					// for local deletion and left out of the request; the first occurrence is kept.
					String dedupKey = event.getCalendarId() + ":" + checkSumCode;
					if(checkSumSet.contains(dedupKey)){
						deleteids.add(event.get_id());
						
						
						continue;
						
					}else{
						checkSumSet.add(dedupKey);
					}
				}
				checksumRequest.addMainEventChecksum(event.get_id(), event.getSid(), checkSumCode);
				
				// Only positive sids are cached. An event with a null or non-positive sid is still
				// sent, but it cannot later be found by sid.
				if(event.getSid() !=null && event.getSid() > 0){
					TaskCache.putEventCid(event.getSid() , event.get_id());
				}
				

			}
			// Duplicates are removed from the local database only after the scan, and none of them
			// appear in the request.
			if(!deleteids.isEmpty()){
				for(Long deleteid : deleteids){
					dao.deleteEventById(deleteid);
					
				}
			}
		}

		// The stored version defaults to 0 and is added even when there are no events.
		checksumRequest.addVersionChecksum(SettingTools.readInt("version", 0));
		return checksumRequest;
	}

	/**
	 * Joins labelled field values into one string, replacing each null with a fixed default, then
	 * hashes the UTF-8 bytes. As a result, a null title and an empty title both give "title:" and
	 * hash the same.
	 */
	private String buildEventChecksumCode(Event event) {
		StringBuilder sb = new StringBuilder();
		sb.append("title:" + (null == event.getTitle() ? "" : event.getTitle()));
		sb.append("location:" + (null == event.getEventLocation() ? "" : event.getEventLocation()));
		sb.append("desc:" + (null == event.getDescription() ? "" : event.getDescription()));
		sb.append("start:" + (null == event.getDtStart() ? "" : event.getDtStart()));
		sb.append("end:" + (null == event.getDtEnd() ? "" : event.getDtEnd()));
		sb.append("duration:" + (null == event.getDuration() ? "" : event.getDuration()));
		sb.append("access_level:" + (null == event.getAccessLevel() ? 0 : event.getAccessLevel()));
		sb.append("availability:" + (null == event.getAvailability() ? 0 : event.getAvailability()));
		// A null has_attendee_data or eventStatus counts as 1, while the other null ints count as
		// 0. So a null here collides with an explicit 1.
		sb.append("has_attendee_data:" + (null == event.getHasAttendeeData() ? 1 : event.getHasAttendeeData()));
		sb.append("eventStatus:" + (null == event.getEventStatus() ? 1 : event.getEventStatus()));
		sb.append("organizer:" + (null == event.getOrganizer() ? "" : event.getOrganizer()));
		sb.append("rrul:" + (null == event.getrRule() ? "" : event.getrRule()));

		List<Attendee> attends = event.getAttendees();
		if (null != attends) {
			sb.append(getAttendCheckSumString(attends));
		}

		List<Reminder> reminders = event.getReminders();
		if (null != reminders) {
			sb.append(getAlertCheckSumString(reminders));
		}

		byte[] temp = null;
		try {
			temp = sb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// impossible
			temp = sb.toString().getBytes();
		}

		// The code is the Adler-32 result followed directly by the CRC-32 result as text, with no
		// separator.
		return  "" +ChecksumUtil.adler32(temp)+ChecksumUtil.crc32(temp);
	}

	private String getAttendCheckSumString(List<Attendee> attLst) {
		List<String> tmplst = new ArrayList<String>();
		for (Attendee attend : attLst) {
			tmplst.add(new StringBuilder()
					.append("n:")
					.append(null == attend.getAttendeeName() ? "" : attend.getAttendeeName()).append("e:")
					.append(null == attend.getAttendeeEmail() ? "" : attend.getAttendeeEmail()).append("s:")
					.append(null == attend.getAttendeeStatus() ? "" : attend.getAttendeeStatus()).append("r:")
					.append(null == attend.getAttendeeRelationship() ? "" : attend.getAttendeeRelationship()).append("t:")
					.append(null == attend.getAttendeeType() ? "" : attend.getAttendeeType()).toString());
		}
		// Sorting makes the text independent of attendee order, so the same attendees listed in
		// another order give the same checksum.
		Collections.sort(tmplst);
		StringBuilder sb = new StringBuilder("attend:");
		sb.append(tmplst.toString());
		return sb.toString();
	}

	private String getAlertCheckSumString(List<Reminder> reminders) {
		List<String> tmplst = new ArrayList<String>();
		for (Reminder reminder : reminders) {
			tmplst.add(new StringBuilder()
					.append("min:")
					.append(null == reminder.getMinute() ? "" : reminder.getMinute()).append("mth:")
					.append(null == reminder.getMethod() ? "" : reminder.getMethod()).toString());
		}
		// Reminders are sorted for the same reason, so reminder order does not change the
		// checksum.
		Collections.sort(tmplst);
		StringBuilder sb = new StringBuilder("alert:");
		sb.append(tmplst.toString());
		return sb.toString();
	}
}
