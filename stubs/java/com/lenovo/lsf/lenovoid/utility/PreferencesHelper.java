/* Stand-in for the account SDK's sign-in service (not served by any registry): its private preferences. */
package com.lenovo.lsf.lenovoid.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {
    private static final String NAME = "lenovoid_preferences";
    private final SharedPreferences prefs;

    public PreferencesHelper(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(Context context, String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(Context context, String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
