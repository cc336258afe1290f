/*
 * Constants for QQ sharing: the app id given to Tencent.createInstance and a 32768-byte (32 KiB)
 * thumbnail limit.
 */
package com.lenovo.leos.cloud.sync.common.openapi.qq;

public class Constants {
    /**
     * QQ AppId
     */
    public static final String APP_ID = "YOUR_QQ_APP_ID";
    /**
     * 最大缩略图大小
     */
    public static final int MAX_THUMB_IMAGE_SIZE = 32768;

}
