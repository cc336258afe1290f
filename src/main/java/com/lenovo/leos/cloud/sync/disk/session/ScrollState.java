package com.lenovo.leos.cloud.sync.disk.session;

//place for view
public class ScrollState {
	/**
	 * A plain holder with no behavior; both fields stay 0 until view code sets them.
	 */
	public int index;
	public int scrollOffset;
}
