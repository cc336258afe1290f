package com.lenovo.leos.cloud.sync.start;

import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Tab screens as on a phone: Robolectric's own shadows hand out a tab host outside the window and
 * keep tabs in a list, so a TabActivity's tabs and their content never show. These shadows
 * implement nothing, so the framework's own tab code runs (registered in robolectric.properties).
 * Only the activities of intent tabs are made through Robolectric, whose activity thread can't.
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

    @Implements(LocalActivityManager.class)
    public static class Children {
        private final Map<String, android.app.Activity> started = new HashMap<>();
        private android.app.Activity current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            current = started.get(id);
            if (current == null) {
                Class<? extends android.app.Activity> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(android.app.Activity.class);
                current = Robolectric.buildActivity(type, intent).setup().get();
                started.put(id, current);
            }
            return current.getWindow();
        }

        @Implementation
        protected android.app.Activity getCurrentActivity() {
            return current;
        }

        @Implementation
        protected android.app.Activity getActivity(String id) {
            return started.get(id);
        }
    }
}
