/*
 * Shared names: default log tag, private cache folder, and base package.
 */
package com.lenovo.base.lib;

public interface LibConfig {

	public static final String DEF_TAG = "LeSyncLog";
	public static final String PRIVATE_FOLDER = ".LeSync_cache"; 
	
	public static final String BASE_PACKAGE_NAME = "com.lenovo.base";
}
