/*
 * Watches for missing heartbeats. A thread launched by start() keeps comparing the time since the
 * last checkin() with timeoutThreshold. The first time the threshold is exceeded, it calls the
 * listener once and ends. The loop polls with Thread.yield rather than sleeping, and stop() only
 * clears the working flag, so the loop exits on its next pass.
 */
package com.lenovo.leos.cloud.lcp.common.util;

public final class TimeoutGuard implements Runnable {
	
	private final static String TAG = "TimeoutGuard";

	private final String name;
	private volatile boolean working = true;
	private volatile long timeoutThreshold; // timeout for ms
	private volatile long lastCheckin;
	private volatile Thread guardThread;
	private volatile TimeoutCallBackListener timeoutListener;

	public TimeoutGuard(String name) {
		this.name = name;
	}

	public synchronized void start() {
		if (guardThread != null) {
			return;
		}
		// Resetting the checkin first makes the first check measure from start rather than from 0.
		checkin();
		guardThread = new Thread(this);
		guardThread.start();
	}

	public synchronized void stop() {
		working = false;
		guardThread = null;
	}

	public void checkin() {
		lastCheckin = System.currentTimeMillis();
	}

	@Override
	public void run() {

		while (working) {
			if (System.currentTimeMillis() - lastCheckin > timeoutThreshold) {
				LogUtil.devDebug(TAG, "TimeoutGard-" + name + " : timeout ocurrs." + "timeoutListener.warning="+timeoutListener);
				if (timeoutListener != null) {
					try {
						timeoutListener.warning(this);
					} catch (Exception e) {
						LogUtil.e(TAG, " timeoutListener.warning Exception ", e);
					}
				}
				break;
			}
			Thread.yield();
		}
	}
	public long getTimeoutThreshold() {
		return timeoutThreshold;
	}
	public void setTimeoutThreshold(long timeoutThreshold) {
		this.timeoutThreshold = timeoutThreshold;
	}

	public String getName() {
		return name;
	}
	public long getLastCheckin() {
		return lastCheckin;
	}
	public void setTimeoutListener(TimeoutCallBackListener timeoutListener) {
		this.timeoutListener = timeoutListener;
	}

	public   interface TimeoutCallBackListener {
		/**
		 * warning when timeout.
		 * 
		 * @param timeoutGuard
		 *            the caller
		 */
		public void warning(TimeoutGuard timeoutGuard);
	}

}
