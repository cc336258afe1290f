package com.lenovo.leos.cloud.sync.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The photo home card: which screen each button opens, and the counts it shows. */
@RunWith(RobolectricTestRunner.class)
public class PhotoMainActivityV2Test {

    private static String next(PhotoMainActivityV2 activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void buttonsOpenTheirScreensAndBackupNeedsStorageRead() {
        PhotoMainActivityV2 activity = Robolectric.buildActivity(PhotoMainActivityV2.class).setup().get();
        shadowOf(activity).getNextStartedActivity();

        // Without storage read, backup and the local count open no backup screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onClickBackup();
        assertNotEquals(PhotosBackupActivity.class.getName(), next(activity));
        activity.onClickLocalNumber();
        assertNotEquals(PhotosBackupActivity.class.getName(), next(activity));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onClickBackup();
        assertEquals(PhotosBackupActivity.class.getName(), next(activity));
        activity.onClickLocalNumber();
        assertEquals(PhotosBackupActivity.class.getName(), next(activity));
        activity.onClickRestore();
        assertEquals(RestoreGridActivity.class.getName(), next(activity));
        activity.onClickCloudNumber();
        assertEquals(CloudGridActivity.class.getName(), next(activity));
    }

    @Test
    public void showsLocalAndCloudPhotoCounts() {
        PhotoMainActivityV2 activity = Robolectric.buildActivity(PhotoMainActivityV2.class).setup().get();
        Map<String, String> counts = new HashMap<>();
        counts.put("PHOTO_LOCAL", "12");
        counts.put("PHOTO_REMOTE", "34");
        activity.onRefreshNumber(0, counts);
        assertEquals("12", ((TextView) activity.findViewById(R.id.number_local)).getText().toString());
        assertEquals("34", ((TextView) activity.findViewById(R.id.number_cloud)).getText().toString());
    }
}
