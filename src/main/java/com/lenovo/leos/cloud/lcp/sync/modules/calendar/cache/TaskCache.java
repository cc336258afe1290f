/*
 * Static in-process maps from sid to cid, one for calendars and one for events. Each is filled and
 * read through its own put/get pair, and clear empties both together.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache;

import java.util.Hashtable;
import java.util.Map;

/**
 * <p> 任务缓存. </p>
 */
public final class TaskCache {
	private TaskCache() {}
	
	/**
	 * Hashtable synchronizes each call and throws NullPointerException on a null key or value, so
	 * the put and get methods reject a null sid, and put also rejects a null cid.
	 */
	private static Map<Long, Long> calendarSid2cid; 
	
	private static Map<Long, Long> eventSid2cid;
	
	static {
		calendarSid2cid = new Hashtable<Long, Long>();
		eventSid2cid = new Hashtable<Long, Long>();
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
