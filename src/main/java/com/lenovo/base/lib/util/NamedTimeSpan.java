package com.lenovo.base.lib.util;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * A time span utility class that helps to record the start time, stop time, and
 * the time of something you care to track </br>
 * Try the methods like {@link #stamp(String)}, {@link #start()}, {@link #stop()},
 * and you can get the timespan calculated via the consecutive timestamps.
 * 
 */
public class NamedTimeSpan {

	/**
	 * Times come from elapsedRealtime. 0 means start or stop was never called.
	 */
	long startTime;
	Map<String, Long> records;
	long endTime;

	public NamedTimeSpan() {
		startTime = 0;
		records = new HashMap<String, Long>();
		endTime = 0;
	}

	/**
	 * reset the before states.
	 */
	public NamedTimeSpan reset() {
		startTime = 0;
		records.clear();
		endTime = 0;
		return this;
	}

	/**
	 * start the timespan counting. clear the before states.
	 */
	public NamedTimeSpan start() {
		// A second start clears every earlier stamp.
		if (startTime != 0) {
			reset();
		}
		startTime = SystemClock.elapsedRealtime();
		// Reserved keys: stamping "__start_time__" or "__stop_time__" overwrites these records.
		records.put("__start_time__", startTime);
		return this;
	}

	/**
	 * stop counting.
	 */
	public NamedTimeSpan stop() {
		endTime = SystemClock.elapsedRealtime();
		records.put("__stop_time__", endTime);
		return this;
	}

	/**
	 * return the whole timespan between start and stop. if error, the value is not greater than zero.
	 */
	public long wholeSpan() {
		// If stop was never called, endTime is 0 and the result is negative.
		return endTime - startTime;
	}

	/**
	 * an assistant method to get the named timespan with the non-null name. if no the name, returns -1.
	 */
	public long span(String name) {
		Long end = records.get(name);
		if (end != null) {
			// Measured from startTime. Without start(), startTime is 0 and the raw stamp is
			// returned.
			return end - startTime;
		}

		return -1;
	}

	public long span(String start, String end) {
		Long startStamp = records.get(start);
		Long endStamp = records.get(end);
		if (startStamp != null && endStamp != null) {
			return endStamp - startStamp;
		}

		return -1;
	}

	/**
	 * stamp the timestamp with the sepcified name. if existed, update it. if
	 * not, create a new one.
	 * 
	 * @param name
	 *            may not be null.
	 */
	public NamedTimeSpan stamp(String name) {
		records.put(name, SystemClock.elapsedRealtime());
		return this;
	}
}
