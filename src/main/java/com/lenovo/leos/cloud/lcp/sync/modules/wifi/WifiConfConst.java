/*
 * Constants shared by the wifi sync classes: names of the config file path, its local cache, the
 * cloud download and the last-sync file; the log tag; a 1 MiB size cap checked by loadFrom; the
 * deputy package and its bundled apk; the preference file and its keys; and the cloud metadata
 * keys with the profile key and category.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.wifi;

public interface WifiConfConst {
	static final String CONF_LAST_SYNC_NAME = "wpa_supplicant.lastsync";
	static final String CONF_RELATIVE_PATH = "/misc/wifi/wpa_supplicant.conf";
	static final String CONF_CACHE_NAME = "wpa_supplicant.cache";
	static final String CONF_CLOUD_DL_NAME = "wpa_supplicant.cloud";
	
	static final String LOGTAG = "WIFICONF";
	
	//最大1M
	static final int FILE_MAX_SIZE = 1*1024*1024;
	
	
	static final String DEPUTY_PKG = "com.lenovo.leos.cloud.deputy";
	static final String DEPUTY_APK = "lcpdeputy.apk";
	
	
	static final String PREFERENCE_NAME = "wifi_preference";
	static final String PREF_PERSISTED_TIME = "persistedTimeStamp";
	static final String PREF_VERSION = "confVersion";
	
	/**
	 * Written into upload metadata by buildUploadMeta and read back from the profile's JSON by
	 * MetaJson.
	 */
	static final String META_LAST_MODIFY_TIME = "confMetaLastModify";
	static final String META_VERSION = "confMetaVersion";
	
	
	static final String CONF_META_KEY = "LeSyWifiKey";
	static final String CONF_META_CATEGORY = "LeSyWifiGroup";
	
	
}
