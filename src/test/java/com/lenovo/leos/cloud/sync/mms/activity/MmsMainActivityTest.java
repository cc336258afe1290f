package com.lenovo.leos.cloud.sync.mms.activity;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A tap on a box screen's backup button goes on to the login and the task, not to "task running". */
@RunWith(RobolectricTestRunner.class)
public class MmsMainActivityTest {

    @Test
    public void backupTapIsNotTakenForARunningTask() {
        OperationEnableTimer.clearEnable();
        MmsMainActivity activity = Robolectric.buildActivity(MmsMainActivity.class).setup().get();
        activity.findViewById(R.id.backupBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(activity.getString(R.string.task_state_runing_message), ShadowToast.getTextOfLatestToast());
    }
}
