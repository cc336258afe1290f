package com.lenovo.base.lib.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Permission checks and the request round trip through PermissionMRequestActivity. */
@RunWith(RobolectricTestRunner.class)
public class PermissionMTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final List<String> answers = new ArrayList<>();
    private final PermissionM.PermissionCallBack callBack = new PermissionM.PermissionCallBack() {
        @Override
        public void onGranted() {
            answers.add("granted");
        }

        @Override
        public void onDenied() {
            answers.add("denied");
        }
    };

    private PermissionMRequestActivity startRequest(String... permissions) {
        PermissionM.checkGranted_OrRequest(app, callBack, permissions);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionMRequestActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionMRequestActivity.class, started).setup().get();
    }

    @Test
    public void grantedPermissionsAnswerAtOnceWithoutAsking() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);

        PermissionM.checkGranted_OrRequest(app, callBack, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);

        assertEquals(List.of("granted"), answers);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, PermissionM.getNoGranted(app, new String[]{Manifest.permission.READ_CONTACTS}).length);
    }

    @Test
    public void userGrantInTheRequestActivityReachesTheCallerOnce() {
        PermissionMRequestActivity activity = startRequest(Manifest.permission.READ_SMS);
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);

        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_SMS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("granted"), answers);
        assertTrue(activity.isFinishing());
        // A later answer for the same request is not delivered again.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PermissionM.SECURITY_RESULT_ACTION)
                .putExtra("sucess", true).putExtra("code", activity.getIntent().getIntExtra("code", 0)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
    }

    @Test
    public void refusalOfAPermissionOutsideTheKnownGroupsIsReportedDenied() {
        PermissionMRequestActivity activity = startRequest(Manifest.permission.ACCESS_FINE_LOCATION);

        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("denied"), answers);
    }
}
