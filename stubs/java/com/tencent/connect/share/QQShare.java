/* Stand-in for the QQ open SDK (com.tencent.connect.share), which no registry serves: the keys and kinds of a share to QQ. */
package com.tencent.connect.share;

/** Bundle keys and values of a share request to QQ. */
public final class QQShare {
    private QQShare() {
    }

    public static final String SHARE_TO_QQ_KEY_TYPE = "share_type";
    public static final String SHARE_TO_QQ_TITLE = "share_title";
    public static final String SHARE_TO_QQ_SUMMARY = "share_summary";
    public static final String SHARE_TO_QQ_TARGET_URL = "share_target_url";
    public static final String SHARE_TO_QQ_IMAGE_URL = "share_image_url";
    public static final String SHARE_TO_QQ_IMAGE_LOCAL_URL = "share_image_local_url";
    public static final String SHARE_TO_QQ_APP_NAME = "share_app_name";
    public static final String SHARE_TO_QQ_EXT_INT = "share_ext_int";

    /** A link with title, summary and picture. */
    public static final int SHARE_TO_QQ_TYPE_DEFAULT = 1;
    /** A sound to play, with a link. */
    public static final int SHARE_TO_QQ_TYPE_AUDIO = 2;
    /** One local picture only. */
    public static final int SHARE_TO_QQ_TYPE_IMAGE = 5;

    /** Flag of SHARE_TO_QQ_EXT_INT: hide the QZone choice in QQ's share screen. */
    public static final int SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE = 0x02;
}
