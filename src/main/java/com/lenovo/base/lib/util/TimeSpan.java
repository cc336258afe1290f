package com.lenovo.base.lib.util;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class that helps to count the time length. It handles the cases for
 * pieces timespan counting.
 */
public class TimeSpan {

	/**
	 * startTime 0 means not started. spanLimit defaults to 0.
	 */
	long startTime;
	List<Long> records;
	long spanLimit;
	boolean expired;

	public TimeSpan() {
		startTime = 0;
		records = new ArrayList<Long>();
		expired = false;
	}

	public TimeSpan(long limit) {
		this();
		setLimit(limit);
	}

	/**
	 * start the timespan counting.
	 */
	public synchronized TimeSpan start() {
		startTime = SystemClock.elapsedRealtime();
		return this;
	}

	/**
	 * if the timespan is already started, it will record the timestamp
	 * afterwards. otherwise, start the timespan counting.
	 */
	public synchronized void record() {
		// The first call only starts timing and records nothing, so totalCost stays -1 until a
		// later record.
		if (startTime == 0) {
			this.start();
		} else {
			records.add(SystemClock.elapsedRealtime());
		}
	}

	public void setLimit(long limit) {
		spanLimit = limit;
	}

	/**
	 * returns true if the current timespan has expired the limit.
	 */
	public boolean hasExpired() {

		// Expiry is sticky: once set, it stays true even after start() is called again.
		if (expired) {
			return expired;
		}

		// Example: limit 5000, start at 1000 and record at 7000 gives 6000 > 5000, so expired.
		// With no records, totalCost is -1, and a non-negative limit never expires.
		if (totalCost() > spanLimit) {
			expired = true;
			return true;
		}

		return false;
	}

	/**
	 * return the timespan between start and the last record. if there is no
	 * record, returns -1.
	 */
	public long totalCost() {
		if (records.size() > 0) {
			return records.get(records.size() - 1) - startTime;
		}

		return (-1l);
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		if (records.size() > 0) {
			return records.get(records.size() - 1);
		}

		return (-1l);
	}

	/**
	 * return the timestamp.
	 */
	public long getTime(int which) {
		if (which >= 0 && which < records.size()) {
			return records.get(which);
		}

		return -1l;
	}

	public int getRecordCount() {
		return records.size();
	}

	/**
	 * The span between the last two records, or from start to the only record.
	 */
	public synchronized long getLastSpan() {
		if (records.size() > 1) {
			return records.get(records.size() - 1)
					- records.get(records.size() - 2);
		} else if (records.size() == 1) {
			return records.get(0) - startTime;
		}

		return -1;
	}

}
