package com.lenovo.leos.cloud.sync.zuiguide.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.V5SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GuideFlowTest {

    private static GoZuiGuideActivity openGuide(int openType) {
        Intent intent = new Intent().putExtra("open_type", openType);
        // The app's own start-up intents go first.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return Robolectric.buildActivity(GoZuiGuideActivity.class, intent).create().get();
    }

    @Test
    public void guideEntryOpensTheStartDialogOnlyForTypeTwoAndAlwaysFinishes() {
        GoZuiGuideActivity dialog = openGuide(2);
        Intent next = shadowOf(dialog).getNextStartedActivity();
        assertEquals(StartDialogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(StartDialogActivity.OPEN_FROM_SECOND,
                next.getIntExtra(StartDialogActivity.EXTRA_KEY_OPEN_FROM, -1));
        assertTrue(dialog.isFinishing());

        GoZuiGuideActivity none = openGuide(0);
        assertNull(shadowOf(none).getNextStartedActivity());
        assertTrue(none.isFinishing());
    }

    @Test
    public void guideNotificationOfTypeOneOpensTheChoice() {
        assertTrue(openGuide(1).isFinishing());
        android.app.NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(StartSelectActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(StartSelectActivity.OPEN_FROM_SECOND_NOTIFY, tap.getIntExtra(StartSelectActivity.EXTRA_KEY_OPEN_FROM, -1));
    }

    @Test
    public void restoreStatusFromItsNotificationOpensWithoutACachedTransfer() {
        com.lenovo.leos.cloud.sync.zuiguide.activity.util.TransferConfig.setCachdeConfig(null);
        RestoreStatusActivity status = Robolectric.buildActivity(RestoreStatusActivity.class,
                new Intent().putExtra(RestoreStatusActivity.KEY_SOURCE, RestoreStatusActivity.SOURCE_NOTIFICATION)).setup().get();
        assertEquals(android.view.View.VISIBLE, status.findViewById(R.id.btn_hide).getVisibility());
    }

    @Test
    public void nextGoesToTheCodeForAnOldPhoneAndToTheAppForTheCloud() {
        ActivityController<StartSelectActivity> c = Robolectric.buildActivity(StartSelectActivity.class).setup();
        StartSelectActivity old = c.get();
        old.findViewById(R.id.btn_next).performClick();
        Intent code = shadowOf(old).getNextStartedActivity();
        assertEquals(ShowCodeActivity.class.getName(), code.getComponent().getClassName());
        assertEquals(1, code.getIntExtra("comefrom", -1));
        assertTrue(old.isFinishing());

        StartSelectActivity net = Robolectric.buildActivity(StartSelectActivity.class).setup().get();
        net.findViewById(R.id.btn_from_net).performClick();
        net.findViewById(R.id.btn_next).performClick();
        assertEquals(V5SplashActivity.class.getName(),
                shadowOf(net).getNextStartedActivity().getComponent().getClassName());
    }
}
