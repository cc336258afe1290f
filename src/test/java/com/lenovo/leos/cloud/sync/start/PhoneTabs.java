package com.lenovo.leos.cloud.sync.start;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Tab screens as on a phone: Robolectric's own shadows hand out a tab host outside the window and
 * keep tabs in a list, so a TabActivity's tabs and their content never show. These shadows
 * implement nothing, so the framework's own tab code runs (registered in robolectric.properties).
 */
public final class PhoneTabs {
    private PhoneTabs() {
    }

    @Implements(TabActivity.class)
    public static class Activity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
