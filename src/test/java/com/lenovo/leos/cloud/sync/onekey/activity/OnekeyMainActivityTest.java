package com.lenovo.leos.cloud.sync.onekey.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.compnent.MultiDirectionSlidingDrawer;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.onekey.holder.OnekeyHolder;
import com.lenovo.leos.cloud.sync.onekey.holder.OnekeyTaskStatus;
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.MessageBuilderFactory;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    @Test
    public void aRunningBackupOpenedInANewScreenShowsTheBackupTitle() {
        TaskHoldersManager.init(1, 5);
        OnekeyTaskStatus status = (OnekeyTaskStatus) TaskHoldersManager.getCurrentHolder().getCurrentStatus();
        status.taskType = 1;
        status.taskStatus = 1;

        OnekeyMainActivity activity = Robolectric.buildActivity(OnekeyMainActivity.class).setup().get();

        TextView title = (TextView) activity.findViewById(R.id.mainTopBar).findViewById(R.id.titleView);
        assertEquals(activity.getString(R.string.main_backup_onekey), title.getText().toString());
    }

    @Test
    public void aPhotoRestoreCountsAddedPhotosWithoutTheOnesAlreadyThere() {
        // The photo download counts a photo already on the phone both as added and as fast.
        Bundle result = new Bundle();
        result.putInt("result", 0);
        result.putInt("countOfAdd", 5);
        result.putInt("countOfFast", 2);
        String message = MessageBuilderFactory.getMessageBuilder(RuntimeEnvironment.getApplication(),
                TaskManager.TASK_MOD_PHOTO, TaskManager.TASK_TYPE_RESTORE).buildResultMessage(result);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.onekey_result_add) + " 3", message);
    }
}
