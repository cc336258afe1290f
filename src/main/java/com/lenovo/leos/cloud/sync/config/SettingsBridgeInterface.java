/*
 * Declares a callback that starts a background backup of all settings, given a toast text.
 */
package com.lenovo.leos.cloud.sync.config;

import android.content.Context;

public interface SettingsBridgeInterface {
    void asyncBackAllSettings(final Context ctx, String toast);
}
