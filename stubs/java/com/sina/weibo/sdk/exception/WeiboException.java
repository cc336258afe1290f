/* Stand-in for the old Weibo SDK (com.sina.weibo.sdk), which no registry serves. */
package com.sina.weibo.sdk.exception;

/** A failure reported by Weibo. */
public class WeiboException extends RuntimeException {
}
