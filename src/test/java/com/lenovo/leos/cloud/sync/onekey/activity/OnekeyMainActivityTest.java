package com.lenovo.leos.cloud.sync.onekey.activity;

import static org.junit.Assert.assertTrue;

import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.onekey.holder.OnekeyHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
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
}
