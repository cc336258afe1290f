package com.lenovo.leos.cloud.sync.settings.share.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The share dialog offers the installed apps it knows that take shared text, and no other app. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {
    @Test
    public void installedMessagingAppIsASmsTarget() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(ShareDialog.getShareInfoList(context).isEmpty());
        stubphone.PhoneApps.install("com.example.notes", "Notes", 1, true);
        stubphone.PhoneApps.install("com.android.mms", "Messaging", 1, true);

        List<ShareInfo> targets = ShareDialog.getShareInfoList(context);
        assertEquals(1, targets.size());
        assertEquals("com.android.mms", targets.get(0).packageName);
        assertEquals(ShareDialog.SHARE_SMS_INDEX, targets.get(0).index);
    }
}
