package com.lenovo.leos.cloud.sync.calllog.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionDialogFragment;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.CloudServer;

/** The call-log screen's backup control starts the backup: without the call log it asks for it first. */
@RunWith(RobolectricTestRunner.class)
public class CalllogBackupControlTest {

    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    @Test
    public void backupControlAsksForTheCallLogPermission() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContextUtil.init(context);
        TheApp.init(RuntimeEnvironment.getApplication());
        NormalUserAuth.signIn(context, "erin", "secret");
        CalllogMainActivity activity = Robolectric.buildActivity(CalllogMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(asked(activity));
        activity.findViewById(R.id.sync_image).performClick();
        for (int i = 0; i < 50 && !asked(activity); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(asked(activity));
    }

    private static boolean asked(CalllogMainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PermissionDialogFragment) return true;
        }
        return false;
    }
}
