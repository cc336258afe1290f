/*
 * Plain holder for an app's version code and version name, with no behavior beyond getters and
 * setters.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.app;

public class CommonAppInfo {

	public CommonAppInfo() {
	}

	/**
	 * Stays -1 until a caller sets a version code.
	 */
	int iVersionCode = -1;
	public int getiVersionCode() {
		return iVersionCode;
	}

	public void setiVersionCode(int iVersionCode) {
		this.iVersionCode = iVersionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	String versionName;
}
