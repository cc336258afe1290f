package com.lenovo.leos.cloud.sync.app.content;

/**
 * App presence states, each with a fixed integer code from -1 (NOT_EXISTS) to 5, read through
 * value().
 */
public enum Status {

	NOT_EXISTS(-1), EXISTS(0), BACKUPED(1), NEW_VERSION(2), NOT_INSTALL(3), INSTALLED(4), NOT_COMPATIBLE(5);
	
	private int value;
	
	private Status(int value) {
		this.value = value;
	}
	
	public int value() {
		return this.value;
	}
}
