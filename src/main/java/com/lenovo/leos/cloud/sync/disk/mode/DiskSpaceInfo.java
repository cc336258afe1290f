/*
 * Plain holder for two int values, used and all, with no check tying one to the other.
 */
package com.lenovo.leos.cloud.sync.disk.mode;

public class DiskSpaceInfo {
	private int mUsed;
	private int mAll;
	
	public void setUsed(int used) {
		mUsed = used;
	}
	
	public int getUsed() {
		return mUsed;
	}
	
	public void setAll(int all) {
		mAll = all;
	}
	
	public int getAll() {
		return mAll;
	}
}
