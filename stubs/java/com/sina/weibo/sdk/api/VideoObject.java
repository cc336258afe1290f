/* Stand-in for the old Weibo SDK (com.sina.weibo.sdk), which no registry serves. */
package com.sina.weibo.sdk.api;

/** A video of a Weibo post, by url. */
public class VideoObject extends BaseMediaObject {
    public String dataUrl;
    public String dataHdUrl;
}
