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
    public void aLoginRelaunchedByTheRegistrationResultIsReportedOnceSignedIn() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        com.lenovo.leos.cloud.lcp.LcpConfigHub.init().setLenovoPsService(new com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1());
        stubserver.CloudServer.start();
        try {
            ActivityController<GuideActivity> c = Robolectric.buildActivity(GuideActivity.class).setup();
            GuideActivity guide = c.get();
            guide.findViewById(R.id.register).performClick();
            Intent register = shadowOf(guide).getNextStartedActivityForResult().intent;
            c.pause().stop();
            // As on a phone: the result comes first, then the resume that follows it.
            shadowOf(guide).receiveResult(register, 61, new Intent().putExtra("current_account", "sara"));
            c.restart().resume();
            Intent login = shadowOf(guide).getNextStartedActivityForResult().intent;
            assertEquals("com.lenovo.lsf.action.USERLOGIN", login.getAction());
            c.pause().stop();
            assertNull(com.lenovo.lsf.lenovoid.userauth.NormalUserAuth.signIn(context, "sara", "secret"));
            shadowOf(guide).receiveResult(login, android.app.Activity.RESULT_OK, null);
            c.restart().resume();
            boolean success = false;
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                success |= "com.syteza.setupwizard.action.CLOUD_SUCCESS".equals(sent.getAction());
            }
            assertTrue(success);
        } finally {
            stubserver.CloudServer.stop();
        }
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
