package com.lenovo.leos.cloud.sync.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import androidx.test.core.app.ApplicationProvider;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.view.SyncSettingDialog;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactSyncTaskHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test {

    @Test
    public void theTabsTurnThePagerToTheirPages() {
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        activity.findViewById(R.id.navigationContact).performClick();
        assertEquals(MainActivity2.CONTACT_PAGER, pager.getCurrentItem());
        activity.findViewById(R.id.navigationSms).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity2.SMS_PAGER, pager.getCurrentItem());
    }

    @Test
    public void theContactSyncModuleRunsOnTheContactSyncHolder() {
        TaskHoldersManager.init(1, 11);
        assertTrue(TaskHoldersManager.getCurrentHolder() instanceof ContactSyncTaskHolder);
        TaskHoldersManager.init(1, 9);
        assertNull(TaskHoldersManager.getCurrent());
    }

    @Test
    public void aCombinedContactBackupOpensTheContactPage() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        SettingTools.saveBoolean(app, "backupContact", true);
        Intent intent = new Intent(app, MainActivity2.class).putExtra("backupContact", true);
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class, intent).setup().get();
        // onResume hands the check to a worker thread, which posts it back; it drops the intent.
        for (int i = 0; i < 500 && activity.getIntent() != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertNull(activity.getIntent());
        assertEquals(MainActivity2.CONTACT_PAGER, pager.getCurrentItem());
    }

    @Test
    public void theAutoSyncSettingDialogKeepsTheStoredChoices() {
        // The screen shows this dialog until its OK is tapped; opening it again keeps the choices.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingTools.saveBoolean(activity, "CONTACT_IS_AUTO_SYNC", false);
        SettingTools.saveBoolean(activity, "CALLLOG_IS_AUTO_SYNC", true);
        SyncSettingDialog dialog = new SyncSettingDialog(activity, R.style.install_dialog);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SettingTools.readBoolean(activity, "CONTACT_IS_AUTO_SYNC", true));
        assertTrue(SettingTools.readBoolean(activity, "SMS_IS_AUTO_SYNC", false));
        assertTrue(SettingTools.readBoolean(activity, "CALLLOG_IS_AUTO_SYNC", false));
    }

    @Test
    public void onlyTheAppsOwnExitClosesItsOtherScreens() {
        Activity other = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        // The same action sent outside the app, as another installed app would, leaves it open.
        ApplicationProvider.getApplicationContext().sendBroadcast(new Intent("finish"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(other.isFinishing());
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        main.onBackPressed();
        main.onClickEvent(ShadowDialog.getLatestDialog().findViewById(R.id.ll_exit));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
    }
}
