/* Stand-in for the old Weibo SDK (com.sina.weibo.sdk), which no registry serves. */
package com.sina.weibo.sdk.api;

/** A message to post on Weibo. */
public class WeiboMultiMessage {
    public BaseMediaObject mediaObject;
}
