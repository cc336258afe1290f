package com.lenovo.lsf.common;

import android.content.SharedPreferences;

/**
 * How long a cached value stays valid: an interval in seconds counted from the moment it was
 * given. It is saved beside the value it guards and restored with it.
 */
public class TimeToLive {
	private static final String KEY_INTERVAL = "TTL";
	private static final String KEY_START = "TTLStart";

	private final int interval;
	private final long start;

	public TimeToLive(int interval) {
		this(interval, System.currentTimeMillis());
	}

	private TimeToLive(int interval, long start) {
		this.interval = interval;
		this.start = start;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() - start >= interval * 1000L;
	}

	public void save(SharedPreferences.Editor editor) {
		editor.putInt(KEY_INTERVAL, interval);
		editor.putLong(KEY_START, start);
	}

	/**
	 * Returns null when nothing was saved, so the value it guards never expires.
	 */
	public static TimeToLive restore(SharedPreferences pref) {
		if (!pref.contains(KEY_INTERVAL)) {
			return null;
		}
		return new TimeToLive(pref.getInt(KEY_INTERVAL, 0), pref.getLong(KEY_START, 0L));
	}
}
