/*
 * Fixed set of app states. Each carries an integer code from -1 to 13, returned by value(), so a
 * state can be stored as a number.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

public enum AppStatus {

	NOT_EXISTS(-1),
	EXISTS(0),
	BACKUPED(1),
	NEW_VERSION(2),
	NOT_INSTALL(3),
	INSTALLED(4),
	NOT_COMPATIBLE(5),
	LOCAL_NOT_INSTALL(6),
	NOT_COMPATIBLE_NEW(7),
	LOCAL_NEW_APP(8),
	CLOUD_RECOMMEND_APP(9),	
	WAIT_DOWNLOAD(10),
	DOWNLOADING(11),
	INSTALLING(12),		
	PAUSING(13);	

    private int value;

    AppStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
