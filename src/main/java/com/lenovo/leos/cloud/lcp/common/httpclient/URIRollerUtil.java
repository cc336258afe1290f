/*
 * Remembers, per thread, the URI most recently rolled onto a request, so code running later on the
 * same thread can read it back.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import android.text.TextUtils;

import java.net.URI;

/**
 * Util operation  class base on the  URIRoller
 */
public class URIRollerUtil {
    private static final ThreadLocal<URI> lastRollUri = new ThreadLocal<URI>();

    public static void setCurrentRolledUri(URI uri) {
        lastRollUri.set(uri);
    }

    /**
     * Null or empty strings are ignored, and a malformed one only prints a stack trace, keeping
     * the thread's previous value.
     */
    public static void setCurrentRolledUri(String uri) {
        if (!TextUtils.isEmpty(uri))
            try {
                lastRollUri.set(URI.create(uri));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }

    public static URI currentRolledUri() {
        return lastRollUri.get();
    }

}
