/* Stand-in for the old Weibo SDK (com.sina.weibo.sdk), which no registry serves. */
package com.sina.weibo.sdk.api;

/** A sound of a Weibo post, by url. */
public class MusicObject extends BaseMediaObject {
    public String dataUrl;
    public String dataHdUrl;
}
