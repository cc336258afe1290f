/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): the user's tracker settings (no member is used). */
package com.lenovo.lps.reaper.sdk.core;

public class UserConfig {
}
