package com.lenovo.leos.cloud.sync.start;

import android.webkit.CookieSyncManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieSyncManager;

/**
 * The cookie sync manager as on a phone: there a screen's WebView allows CookieSyncManager.getInstance()
 * without an earlier createInstance(); Robolectric's own shadow refuses it, so web screens could not
 * resume. Registered in robolectric.properties.
 */
@Implements(CookieSyncManager.class)
public class PhoneCookies extends ShadowCookieSyncManager {
    @Implementation
    protected static CookieSyncManager getInstance() {
        return CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
    }
}
