/*
 * Measures elapsed wall-clock time: start() stamps the creation time, record(tag) stores named
 * timestamps, stop() stamps the end, and the span methods subtract these values.
 */
package com.lenovo.leos.cloud.lcp.common.util;

import java.util.HashMap;
import java.util.Map;

public class TimeSpan {
	long startTime = 0l;
	Map<String, Long> records = new HashMap<String, Long>();
	long endTime = 0l;
	
	TimeSpan() {
		startTime = System.currentTimeMillis();
	}
	
	public static TimeSpan start() {
		return new TimeSpan();
	}
	
	public TimeSpan stop() {
		endTime = System.currentTimeMillis();
		return this;
	}
	
	/**
	 * Meaningful only after stop(), since endTime is 0 until then.
	 */
	public long wholeSpan() {
		return endTime - startTime;
	}
	public long span(String record) {
		Long recordTime = records.get(record); 
		if(recordTime != null) {
			return recordTime - startTime;
		}
		// -1 marks an unknown tag; recording the same tag again overwrites its time.
		return -1l;
	}
	public long span(String startRecord, String endRecord) {
		Long startTime = records.get(startRecord), endTime = records.get(endRecord); 
		if(startTime != null && endTime != null) {
			return endTime - startTime;
		}
		return -1l;
	}
	
	public TimeSpan record(String tag) {
		records.put(tag, System.currentTimeMillis());
		return this;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}
	
}
