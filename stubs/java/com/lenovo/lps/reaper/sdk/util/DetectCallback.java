/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): what a URL detection reports to. */
package com.lenovo.lps.reaper.sdk.util;

public interface DetectCallback {
}
