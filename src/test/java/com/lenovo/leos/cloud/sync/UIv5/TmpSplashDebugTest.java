package com.lenovo.leos.cloud.sync.UIv5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lenovo.base.lib.permission.PermissionM;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TmpSplashDebugTest {
    @After public void tearDown() { org.koin.core.context.ContextFunctionsKt.stopKoin(); }

    static void collect(View v, java.util.List<View> out) { out.add(v); if (v instanceof android.view.ViewGroup) { android.view.ViewGroup g = (android.view.ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out); } }

    static void settle() { shadowOf(Looper.getMainLooper()).idleFor(3000, TimeUnit.MILLISECONDS); }
    static void texts(android.app.Activity a) { java.util.List<View> vs = new java.util.ArrayList<>(); collect(a.getWindow().getDecorView(), vs); System.out.println("DBG SCREEN " + a.getClass().getName()); for (View v : vs) if (v instanceof android.widget.TextView && v.isShown() && ((android.widget.TextView) v).getText().length() > 0) System.out.println("DBG   " + ((android.widget.TextView) v).getText()); }
    static android.app.Activity open(Intent i) throws Exception { android.app.Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(android.app.Activity.class), i).setup().visible().get(); settle(); texts(a); return a; }

    @Test public void debug() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        stubserver.CloudServer.start();
        stubphone.PhoneStandIns.register();
        V5SplashActivity a = Robolectric.buildActivity(V5SplashActivity.class, new Intent()).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(3000, TimeUnit.MILLISECONDS);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DBG dialog=" + d);
        if (d instanceof android.app.AlertDialog) { ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); }
        else if (d instanceof androidx.appcompat.app.AlertDialog) { ((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); }
        else if (d != null) { java.util.List<View> vs = new java.util.ArrayList<>(); collect(d.getWindow().getDecorView(), vs); for (View v : vs) { if (v instanceof android.widget.TextView) if ("Privacy dialog positive button".contentEquals(((android.widget.TextView) v).getText())) v.performClick(); } }
        shadowOf(Looper.getMainLooper()).idleFor(3000, TimeUnit.MILLISECONDS);
        System.out.println("DBG enable=" + OperationEnableTimer.isEnable() + " accountSupport=" + PermissionM.isAccountSupport(a) + " login=" + LsfWrapper.isUserLogin(a));
        View b = a.findViewById(R.id.login_btn);
        System.out.println("DBG btn clickable=" + b.isClickable() + " hasListener=" + b.hasOnClickListeners() + " vis=" + b.getVisibility());
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(3000, TimeUnit.MILLISECONDS);
        Intent n; Intent login = null; while ((n = shadowOf(app).getNextStartedActivity()) != null) { System.out.println("DBG appNext=" + n); if (n.getComponent() != null) login = n; }
        org.robolectric.android.controller.ActivityController<com.lenovo.lsf.lenovoid.ui.PsLoginActivity> lc = Robolectric.buildActivity(com.lenovo.lsf.lenovoid.ui.PsLoginActivity.class, login).setup().visible();
        java.util.List<View> vs = new java.util.ArrayList<>(); collect(lc.get().getWindow().getDecorView(), vs);
        int k = 0; View signIn = null;
        for (View v : vs) { if (v instanceof android.widget.EditText) ((android.widget.EditText) v).setText(k++ == 0 ? "user@example.com" : "secret1"); else if (v instanceof android.widget.Button) signIn = v; }
        signIn.performClick();
        for (View v : vs) if (v instanceof android.widget.TextView) System.out.println("DBG login text " + ((android.widget.TextView) v).getText());
        System.out.println("DBG loginFinishing=" + lc.get().isFinishing());
        lc.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idleFor(5000, TimeUnit.MILLISECONDS);
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idleFor(5000, TimeUnit.MILLISECONDS);
        Intent guide = null; while ((n = shadowOf(app).getNextStartedActivity()) != null) { System.out.println("DBG after login started=" + n); if (n.getComponent() != null) guide = n; }
        android.app.Activity g = open(guide);
        g.findViewById(R.id.auto_backup).performClick();
        settle();
        Intent main = null; while ((n = shadowOf(app).getNextStartedActivity()) != null) { System.out.println("DBG after guide started=" + n); if (n.getComponent() != null) main = n; }
        android.app.Activity m = open(main);
        Thread.sleep(2000); settle(); Thread.sleep(2000); settle();
        texts(m);
        android.view.View root = m.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(720, 1280, android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bmp));
        try (java.io.FileOutputStream o = new java.io.FileOutputStream("/tmp/start-main.png")) { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
        while ((n = shadowOf(app).getNextStartedActivity()) != null) System.out.println("DBG from main started=" + n);
        System.out.println("DBG login=" + LsfWrapper.isUserLogin(a));
        System.out.println("DBG actNext=" + shadowOf(a).getNextStartedActivity());
        System.out.println("DBG perms=" + shadowOf(a).getLastRequestedPermission());
        System.out.println("DBG finishing=" + a.isFinishing());
    }
}
