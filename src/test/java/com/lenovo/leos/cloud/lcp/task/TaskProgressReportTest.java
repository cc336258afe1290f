package com.lenovo.leos.cloud.lcp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProcessListener;
import com.lenovo.leos.cloud.lcp.ResultCode;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.msgcenter.vo.TaskMessage;
import com.lenovo.leos.cloud.lcp.task.filetasks.FileBackupTask;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A task reports each progress step to its message center, always ends with a last progress
 * report, and ends with a result code: 0 on success, the code of the exception that stopped it,
 * or the cancel code without running at all.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskProgressReportTest {

    /** The message center a task holder would give the task; it keeps what it is sent. */
    private static class Center implements MessageCenter {
        final List<TaskMessage> sent = new ArrayList<TaskMessage>();

        public int sendMsg(TaskMessage message) {
            sent.add(message);
            return 0;
        }

        public int removeMsg(TaskMessage message) {
            return sent.remove(message) ? 1 : 0;
        }

        public int cancelAllPendingMsg(int taskType) {
            return 0;
        }

        public void registerListener(HolderType holderType, TaskHolder.TaskType taskType, ProcessListener l) {
        }

        public void unRegisterListener(HolderType holderType, TaskHolder.TaskType taskType) {
        }

        /** The sub-progress values, in the order sent. */
        List<Integer> steps() {
            final List<Integer> steps = new ArrayList<Integer>();
            for (TaskMessage m : sent) {
                m.notify(new ProcessListener() {
                    public void onStart(Bundle bundle) {
                    }

                    public void onProcess(int taskId, Bundle bundle) {
                    }

                    public void onSubProcess(int taskId, int subTaskId, Bundle bundle) {
                        steps.add(taskId);
                    }

                    public void onFinish(Bundle bundle) {
                    }

                    public void onTaskEvent(TaskInfo taskInfo) {
                    }
                });
            }
            return steps;
        }
    }

    /** A task whose body reports the given steps and then fails with the given exception, if any. */
    private static class StepsTask extends BaseTask {
        private final int[] steps;
        private final Exception failure;
        boolean ran;

        StepsTask(Exception failure, int... steps) {
            this.steps = steps;
            this.failure = failure;
        }

        @Override
        public void onInterceptExecTask() {
        }

        public void resolveTrackType(TrackEvent event) {
        }

        public void trackEventStart(TrackEvent event) {
        }

        public void trackEventEnd(TrackEvent event) {
        }

        public String getExtra() {
            return "steps";
        }

        public String getUUID() {
            return "steps-task";
        }

        public boolean needPersisted() {
            return false;
        }

        public boolean isAuto() {
            return false;
        }

        public void onMobileConnected() {
        }

        public void onDisconnected() {
        }

        public void onWait() {
        }

        public void onNotify() {
        }

        @Override
        public void onTaskExecute() throws Exception {
            ran = true;
            for (int step : steps) {
                notifyProcess(step);
            }
            if (failure != null) {
                throw failure;
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        Field app = ContextUtil.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, RuntimeEnvironment.getApplication());
    }

    private static Center attach(BaseTask task) {
        Center center = new Center();
        task.type(MessageCenter.HolderType.PHOTO);
        task.setTaskType(TaskHolder.TaskType.BACK);
        task.attach(center);
        return center;
    }

    @Test
    public void successfulTaskReportsItsStepsAndFinishesAtFull() {
        StepsTask task = new StepsTask(null, 10, 55);
        Center center = attach(task);

        task.execute();

        assertEquals(0, task.getResult());
        List<Integer> steps = center.steps();
        assertEquals(Integer.valueOf(10), steps.get(steps.size() - 3));
        assertEquals(Integer.valueOf(55), steps.get(steps.size() - 2));
        assertEquals(Integer.valueOf(100), steps.get(steps.size() - 1));
    }

    @Test
    public void failureKeepsLastProgressAndReportsTheExceptionCode() {
        StepsTask network = new StepsTask(new IOException("reset"), 30);
        Center center = attach(network);
        network.execute();
        List<Integer> steps = center.steps();
        assertEquals(Integer.valueOf(30), steps.get(steps.size() - 1));
        assertEquals(ResultCode.RESULT_ERROR_NETWORK, network.getResult());

        StepsTask missing = new StepsTask(new FileNotFoundException("/sdcard/a.jpg"), 30);
        attach(missing);
        missing.execute();
        assertEquals(ResultCode.RESULT_ERROR_FILE_NOT_FOUND, missing.getResult());

        StepsTask answer = new StepsTask(new JSONException("not json"), 30);
        attach(answer);
        answer.execute();
        assertEquals(ResultCode.RESULT_ERROR_JSON_FORMAT_ERROR, answer.getResult());
        assertFalse(answer.isSuccess());
    }

    @Test
    public void businessOrUnexpectedFailureIsNotReportedAsSuccess() {
        StepsTask refused = new StepsTask(new BusinessException("imageSize <= 0", 25), 30);
        attach(refused);
        refused.execute();
        assertEquals(25, refused.getResult());

        StepsTask broken = new StepsTask(new IllegalStateException("broken"), 30);
        attach(broken);
        broken.execute();
        assertEquals(ResultCode.RESULT_ERROR, broken.getResult());
        assertFalse(broken.isSuccess());
    }

    @Test
    public void cancelledTaskDoesNotRun() {
        StepsTask task = new StepsTask(null, 10);
        attach(task);
        task.cancel();

        task.execute();

        assertFalse(task.ran);
        assertEquals(-2, task.getResult());
    }

    @Test
    public void fileBackupRestoredFromARecordWithoutItsDestinationIsIntercepted() {
        StepsTask record = new StepsTask(null) {
            public String getExtra() {
                return "file:///sdcard/Download/a.txt@*@@*@/sdcard/Download@*@SKIP";
            }
        };
        attach(record);
        BaseTask task = FileBackupTask.Companion.create(RuntimeEnvironment.getApplication(), record);
        attach(task);

        task.execute();

        assertEquals(-1, task.getResult());
        assertEquals("steps-task", task.getUUID());
    }
}
