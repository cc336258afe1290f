/* Stand-in for the old Weibo SDK (com.sina.weibo.sdk), which no registry serves. */
package com.sina.weibo.sdk.utils;

import java.util.UUID;

/** Helpers of the Weibo SDK. */
public final class Utility {
    private Utility() {
    }

    /** A new random id for a piece of a message. */
    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }
}
