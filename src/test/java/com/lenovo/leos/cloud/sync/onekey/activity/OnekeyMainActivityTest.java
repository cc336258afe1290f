package com.lenovo.leos.cloud.sync.onekey.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.compnent.MultiDirectionSlidingDrawer;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.onekey.holder.OnekeyHolder;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnekeyMainActivityTest {

    @After
    public void clear() {
        TaskHoldersManager.clearCurrentTask();
    }

    @Test
    public void theOneKeyScreensModuleRunsOnTheOneKeyHolder() {
        // OnekeyMainActivity starts its backup and restore as module 5.
        TaskHoldersManager.init(1, 5);
        assertTrue(TaskHoldersManager.getCurrentHolder() instanceof OnekeyHolder);
        TaskHoldersManager.init(2, 5);
        assertTrue(TaskHoldersManager.getCurrentHolder() instanceof OnekeyHolder);
    }

    @Test
    public void theFinishedPanelStaysOpenWhenSlidOpenAndHidesWhenSlidClosed() {
        OnekeyMainActivity activity = Robolectric.buildActivity(OnekeyMainActivity.class).setup().get();
        MultiDirectionSlidingDrawer drawer = (MultiDirectionSlidingDrawer) activity.findViewById(R.id.one_key_cloud_drawer);
        View finished = activity.findViewById(R.id.one_key_cloud_finished_view);
        finished.setVisibility(View.VISIBLE);

        drawer.getHandle().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(drawer.isOpened());
        assertEquals(View.VISIBLE, drawer.getVisibility());
        assertEquals(View.VISIBLE, finished.getVisibility());

        drawer.getHandle().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, drawer.getVisibility());
        assertEquals(View.GONE, finished.getVisibility());
    }
}
