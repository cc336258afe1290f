/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): event priority. */
package com.lenovo.lps.reaper.sdk.util;

public enum Priority {
    LV0, LV1
}
