/*
 * Keeps process-wide maps from server ids to client ids for calendars and events; the calendar
 * task adapter empties both at the end of every run.
 */
package com.lenovo.leos.cloud.sync.calendar.task.cache;

import java.util.Hashtable;
import java.util.Map;

public final class TaskCache {

	/**
	 * Hashtable synchronizes each call and rejects null keys and values.
	 */
	private static Map<Long, Long> calendarSid2cid = new Hashtable<Long, Long>();
	private static Map<Long, Long> eventSid2cid = new Hashtable<Long, Long>();

	private TaskCache() {
	}

	public static void putCalendarCid(Long sid, Long cid) {
		calendarSid2cid.put(sid, cid);
	}

	public static Long getCalendarCid(Long sid) {
		return calendarSid2cid.get(sid);
	}

	public static void putEventCid(Long sid, Long cid) {
		eventSid2cid.put(sid, cid);
	}

	public static Long getEventCid(Long sid) {
		return eventSid2cid.get(sid);
	}

	public static void clear() {
		calendarSid2cid.clear();
		eventSid2cid.clear();
	}
}
