package com.lenovo.leos.cloud.lcp.sync.modules.common.auto;

/**
 * The switch of the calendar auto sync that unlock broadcasts start (SignalChangedReceiver). It
 * is off until the host app turns it on.
 */
public final class CalendarAutoSyncController {

	public static volatile boolean IsAutoSyncSwitchOn = false;

	private CalendarAutoSyncController() {
	}
}
