package com.lenovo.leos.cloud.sync.UIv5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.activity.GuideAutoBackupActivity;
import com.lenovo.leos.cloud.sync.common.upgrade.SelfUpgradeInfo;
import com.lenovo.lsf.lenovoid.ui.PsLoginActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The start chain: privacy consent on the splash, sign-in, the first-login guide, the main screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartChainTest {

    @After
    public void tearDown() {
        stubserver.CloudServer.stop();
    }

    @Test
    public void signInFromTheSplashLeadsToTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        stubserver.CloudServer.start();
        stubphone.PhoneStandIns.register();
        Activity splash = Robolectric.buildActivity(V5SplashActivity.class, new Intent()).setup().visible().get();
        settle();
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.login_layout).getVisibility());
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Privacy dialog positive button");
        assertEquals(View.VISIBLE, splash.findViewById(R.id.login_layout).getVisibility());

        splash.findViewById(R.id.login_btn).performClick();
        settle();
        Intent login = next(app, PsLoginActivity.class.getName());
        ActivityController<PsLoginActivity> page = Robolectric.buildActivity(PsLoginActivity.class, login).setup();
        List<View> views = views(page.get().getWindow().getDecorView());
        int field = 0;
        for (View v : views) if (v instanceof EditText) ((EditText) v).setText(field++ == 0 ? "user@example.com" : "secret1");
        click(page.get().getWindow().getDecorView(), "Sign in");
        page.pause().stop().destroy();
        // the verify query and the first-login data load run off the main thread
        for (int i = 0; i < 15 && !splash.isFinishing(); i++) settle();
        assertTrue(splash.isFinishing());

        Activity guide = Robolectric.buildActivity(GuideAutoBackupActivity.class,
                next(app, GuideAutoBackupActivity.class.getName())).setup().get();
        settle();
        guide.onBackPressed();
        settle();
        Activity main = Robolectric.buildActivity(MainV5Activity.class, next(app, MainV5Activity.class.getName()))
                .setup().visible().get();
        TextView userName = main.findViewById(R.id.tv_userName);
        // the account's profile loads off the main thread
        for (int i = 0; i < 5 && !"user@example.com".contentEquals(userName.getText()); i++) settle();
        assertEquals("user@example.com", userName.getText().toString());
    }

    @Test
    public void anUpgradeHandedToTheRunningMainScreenIsOffered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainV5Activity> main = Robolectric.buildActivity(MainV5Activity.class).setup();
        Intent upgrade = new Intent();
        new SelfUpgradeInfo(new JSONObject("{\"upgrade\":true,\"verc\":\"2000000000\"}")).attach(upgrade);
        main.newIntent(upgrade);
        settle();
        boolean offered = false;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            offered |= "com.lenovo.leos.cloud.sync.SELF_UPDATE_DIALOG".equals(i.getAction());
        }
        assertTrue(offered);
    }

    private static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(3000, TimeUnit.MILLISECONDS);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(3000, TimeUnit.MILLISECONDS);
    }

    private static Intent next(Application app, String className) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && className.equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError("not started: " + className);
    }

    private static void click(View root, String text) throws InterruptedException {
        View v = find(root, text);
        assertNotNull(text, v);
        v.performClick();
        settle();
    }

    private static View find(View root, String text) {
        for (View v : views(root)) {
            if (v instanceof TextView && v.isShown() && v.isClickable() && text.contentEquals(((TextView) v).getText())) return v;
        }
        return null;
    }

    private static List<View> views(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
