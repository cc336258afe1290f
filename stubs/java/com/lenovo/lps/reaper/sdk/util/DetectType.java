/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): the kinds of URL detection, each its own report target. */
package com.lenovo.lps.reaper.sdk.util;

public enum DetectType implements DetectCallback {
    Domain, Http
}
