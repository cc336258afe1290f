package com.lenovo.leos.cloud.sync.contact.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.contact.activity.v5.ContactListActivity;
import com.lenovo.leos.cloud.sync.common.view.v4.SyncTipWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The merge tip opens the screen that its type and the button pressed call for, then closes. */
@RunWith(RobolectricTestRunner.class)
public class ContactMergeTipActivityTest {

    private Intent clickOn(int type, int buttonId) {
        Intent start = new Intent().putExtra(ContactMergeTipActivity.EXTRA_MERGE_TYPE, type);
        ActivityController<ContactMergeTipActivity> c =
                Robolectric.buildActivity(ContactMergeTipActivity.class, start).setup();
        ContactMergeTipActivity tip = c.get();
        // Drops what the screen started on its own while opening; only the click's screen counts.
        while (shadowOf(tip).getNextStartedActivity() != null) { }
        tip.findViewById(buttonId).performClick();
        assertTrue(tip.isFinishing());
        return shadowOf(tip).getNextStartedActivity();
    }

    @Test
    public void eachTypeOpensItsScreen() {
        assertEquals(ContactMergeDetailActivity.class.getName(),
                clickOn(SyncTipWindow.AUTO_SIM_MERGE, R.id.btn_positive).getComponent().getClassName());
        assertEquals(KeepCleanTipActivity.class.getName(),
                clickOn(SyncTipWindow.AUTO_SIM_MERGE, R.id.btn_negative).getComponent().getClassName());
        assertEquals(KeepCleanTipActivity.class.getName(),
                clickOn(SyncTipWindow.NO_AUTO_SIM_MERGE, R.id.btn_positive).getComponent().getClassName());
    }

    @Test
    public void unknownTypeOnlyCloses() {
        assertNull(clickOn(0, R.id.btn_positive));
    }

    @Test
    public void recreatedContactListStillReachesItsPages() throws Exception {
        ActivityController<ContactListActivity> c = Robolectric.buildActivity(ContactListActivity.class).setup();
        c.recreate();
        java.lang.reflect.Field actions = ContactListActivity.class.getDeclaredField("actions");
        actions.setAccessible(true);
        java.util.List<?> registered = (java.util.List<?>) actions.get(c.get());
        assertFalse(registered == null || registered.isEmpty());
    }
}
