package com.lenovo.leos.cloud.sync.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.test.core.app.ApplicationProvider;

import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotifyAcitvityTest {

    @Test
    public void withoutANewVersionTheReminderOpensTheAppOnTheItemItNamed() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), NotifyAcitvity.class)
                .putExtra("notify_Text", "Back up your contacts")
                .putExtra("DEFAULT_ITEM", "contact");
        NotifyAcitvity activity = Robolectric.buildActivity(NotifyAcitvity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(Config.sSPLASH_ACTIVITY.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("contact", SettingTools.readString(activity, "DEFAULT_ITEM", null));
        assertFalse(SettingTools.readBoolean(activity, "show_firstNotify", true));
    }

    @Test
    public void backCancelsTheReminderAndClearsItsRunningFlag() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), NotifyAcitvity.class)
                .putExtra("notify_Text", "Back up your contacts");
        NotifyAcitvity activity = Robolectric.buildActivity(NotifyAcitvity.class, intent).setup().get();
        AppInitWork.getInstance(activity).setNotifyRuning(true);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(AppInitWork.getInstance(activity).isNotifyRuning());
    }
}
