package com.lenovo.base.lib.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.android.controller.ActivityController;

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

    @Test
    public void refusalLeavesTimeToGrantInSettingsBeforeAnswering() {
        PermissionM.checkGranted_OrRequest(app, callBack, Manifest.permission.READ_SMS);
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<PermissionMRequestActivity> controller =
                Robolectric.buildActivity(PermissionMRequestActivity.class, started).setup();
        PermissionMRequestActivity activity = controller.get();

        // The system permission dialog covers the activity; the refusal arrives before it resumes.
        controller.pause();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_SMS},
                new int[]{PackageManager.PERMISSION_DENIED});
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        assertTrue(answers.isEmpty());

        // Settings comes to the front, the user grants there and comes back.
        controller.pause();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("granted"), answers);
        assertTrue(activity.isFinishing());
    }
}
