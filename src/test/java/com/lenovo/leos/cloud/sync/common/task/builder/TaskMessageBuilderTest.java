package com.lenovo.leos.cloud.sync.common.task.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The title of a single-task result dialog: success only when every checked task succeeded, the
 * neutral "finished" title for a mix, its own titles for a slow network and a refused sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskMessageBuilderTest {

    private static TaskInfo task(boolean checked, int result) {
        TaskInfo info = new TaskInfo();
        info.checked = checked;
        info.result = result;
        return info;
    }

    @Test
    public void titleFollowsTheCheckedResults() {
        Context context = RuntimeEnvironment.getApplication();
        TaskMessageBuilder backup = new TaskMessageBuilder(context, 1);
        TaskMessageBuilder restore = new TaskMessageBuilder(context, 2);

        assertEquals(context.getString(R.string.backup_dialog_succsee_title),
                backup.buildResultTitle(task(true, 0), task(false, 2)));
        assertEquals(context.getString(R.string.regain_dialog_succsee_title),
                restore.buildResultTitle(task(true, 0)));
        assertEquals(context.getString(R.string.dialog_backup_finish_title),
                backup.buildResultTitle(task(true, 0), task(true, 2)));
        assertEquals(context.getString(R.string.network_slow_message),
                backup.buildResultTitle(task(false, -3)));
        assertEquals(context.getString(R.string.dialog_authorization_error_title),
                restore.buildResultTitle(task(false, 4)));
        assertNull(backup.buildResultTitle(task(false, 7)));
    }
}
