/*
 * Holds Weixin app credentials; the share classes pass APP_ID to the SDK.
 */
package com.lenovo.leos.cloud.sync.settings.share.weixin;

public class Constants {
	
    // Weixin
    public static final String APP_ID = "YOUR_WEIXIN_APP_ID";
    public static final String APP_KEY = "YOUR_WEIXIN_APP_KEY";

}
