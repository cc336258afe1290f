/*
 * Constants for WeChat sharing: the app id registered with the SDK and the 32768-byte limit passed
 * when compressing image bitmaps.
 */
package com.lenovo.leos.cloud.sync.common.openapi.wechat;

public class Constants {
    /**
     * 微信AppKey
     */
    public static final String APP_KEY = "YOUR_WECHAT_APP_ID";
    /**
     * 最大缩略图大小
     */
    public static final int MAX_THUMB_IMAGE_SIZE = 32768;

}
