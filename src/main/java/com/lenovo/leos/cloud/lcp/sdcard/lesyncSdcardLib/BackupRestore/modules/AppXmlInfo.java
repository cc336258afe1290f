package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

/**
 * Holds one app record, plus the tag and attribute names that AppXmlComposer writes. Both fields
 * are written as attribute values exactly as stored.
 */
public class AppXmlInfo {
    private String mAppName;
    private String mAppIsExternal;
    public static final String ROOT = "App";
    public static final String RECORD = "record";
    public static final String APP_NAME = "app_name";
    public static final String APP_IS_EXTERNAL = "app_is_external";
    /**
     * Constructor of AppXmlInfo.
     */
    public AppXmlInfo(){
	
    }
    /**
     * Either argument may be null; AppXmlComposer then omits that attribute.
     */
    public AppXmlInfo(String appName, String appIsExternal) {
		mAppName = appName;
		mAppIsExternal = appIsExternal;
	}
    /**
     * Get app name.
     * @return the app name.
     */
    public final String getName() {
		return mAppName;
	}

    /**
     * Set app name.
     * @param appName the app name.
     */
    public final void setName(String appName) {
		mAppName = appName;
	}

    /**
     * Get whether the app is external.
     * @return the external flag.
     */
    public final String getAppIsExternal() {
		return mAppIsExternal;
	}

    /**
     * Set whether the app is external.
     * @param appIsExternal the external flag.
     */
    public final void setAppIsExternal(String appIsExternal) {
		mAppIsExternal = appIsExternal;
	}
}
