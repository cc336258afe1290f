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
        else if (d != null) { java.util.List<View> vs = new java.util.ArrayList<>(); collect(d.getWindow().getDecorView(), vs); for (View v : vs) { if (v instanceof android.widget.TextView) System.out.println("DBG dtext " + ((android.widget.TextView) v).getText() + " id=" + v.getId() + " click=" + v.isClickable()); } }
        shadowOf(Looper.getMainLooper()).idleFor(3000, TimeUnit.MILLISECONDS);
        System.out.println("DBG enable=" + OperationEnableTimer.isEnable() + " accountSupport=" + PermissionM.isAccountSupport(a) + " login=" + LsfWrapper.isUserLogin(a));
        View b = a.findViewById(R.id.login_btn);
        System.out.println("DBG btn clickable=" + b.isClickable() + " hasListener=" + b.hasOnClickListeners() + " vis=" + b.getVisibility());
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(3000, TimeUnit.MILLISECONDS);
        System.out.println("DBG appNext=" + shadowOf(app).getNextStartedActivity());
        System.out.println("DBG actNext=" + shadowOf(a).getNextStartedActivity());
        System.out.println("DBG perms=" + shadowOf(a).getLastRequestedPermission());
        System.out.println("DBG finishing=" + a.isFinishing());
    }
}
