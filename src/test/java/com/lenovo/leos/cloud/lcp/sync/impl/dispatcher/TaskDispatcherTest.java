package com.lenovo.leos.cloud.lcp.sync.impl.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TrackableTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** One running task per module: a second id of the same module is refused until the first ends. */
@RunWith(RobolectricTestRunner.class)
public class TaskDispatcherTest {

    /** Runs until released, reporting start and finish to its listener. */
    static class HeldTask extends TrackableTask {
        final TaskID id;
        final CountDownLatch release = new CountDownLatch(1);
        private boolean cancelled;

        HeldTask(TaskID id) {
            this.id = id;
        }

        @Override
        public void start() {
            super.start();
            progressListener.onStart(getParams());
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            progressListener.onFinish(getParams());
            notifyFinish();
        }

        @Override
        public Bundle getParams() {
            return new Bundle();
        }

        @Override
        public void setResult(int result) {
        }

        @Override
        public int getResult() {
            return cancelled ? 1 : 0;
        }

        @Override
        public void cancel() {
            cancelled = true;
            release.countDown();
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public TaskID getTaskId() {
            return id;
        }
    }

    static class Dispatcher extends TaskDispatcher {
        HeldTask last;

        @Override
        protected Task dispatchTask(TaskID taskId) {
            if (taskId == TaskID.BackupTaskID.DOC) {
                return null;
            }
            last = new HeldTask(taskId);
            return last;
        }

        @Override
        public int getCount(TaskID taskId) {
            return 0;
        }
    }

    static class Events implements ProgressListener {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch finished = new CountDownLatch(1);

        @Override
        public void onStart(Bundle bundle) {
            started.countDown();
        }

        @Override
        public void onProgress(long current, long total, Bundle bundle) {
        }

        @Override
        public void onSubProgress(long current, long total, Bundle bundle) {
        }

        @Override
        public void onFinish(Bundle bundle) {
            finished.countDown();
        }
    }

    @Test
    public void sameModuleIsRefusedWhileRunningAndAcceptedAfterwards() throws Exception {
        stubphone.PhoneStandIns.useTestContext();
        Dispatcher dispatcher = new Dispatcher();
        Events first = new Events();
        dispatcher.dispatch(TaskID.BackupTaskID.SMS, first, null);
        assertTrue(first.started.await(5, TimeUnit.SECONDS));
        assertTrue(dispatcher.getRunningTaskID().contains(TaskID.BackupTaskID.SMS));

        try {
            dispatcher.dispatch(TaskID.RestoreTaskID.SMS, new Events(), null);
            fail("restore of the module being backed up must be refused");
        } catch (DuplicateTaskException expected) {
            // same module value
        }
        try {
            dispatcher.dispatch(TaskID.BackupTaskID.DOC, new Events(), null);
            fail("an id without a task must be refused");
        } catch (UnSupportedTaskTypeException expected) {
            // nothing to run
        }

        dispatcher.cancelTask(TaskID.BackupTaskID.SMS);
        assertTrue(first.finished.await(5, TimeUnit.SECONDS));
        for (int i = 0; i < 50 && !dispatcher.getRunningTaskID().isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(0, dispatcher.getRunningTaskID().size());

        Events second = new Events();
        dispatcher.dispatch(TaskID.RestoreTaskID.SMS, second, null);
        assertTrue(second.started.await(5, TimeUnit.SECONDS));
        dispatcher.last.release.countDown();
        assertTrue(second.finished.await(5, TimeUnit.SECONDS));
    }
}
