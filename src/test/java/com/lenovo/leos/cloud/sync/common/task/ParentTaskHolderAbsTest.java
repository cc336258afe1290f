package com.lenovo.leos.cloud.sync.common.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfoDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParentTaskHolderAbsTest {

    static class Holder extends ParentTaskHolderAbs {
        int backups;

        Holder(Context context) {
            super(context);
        }

        @Override
        protected LCPSyncAPI onStartBackupTask(Context context, Object... objs) {
            backups++;
            return null;
        }

        @Override
        protected LCPSyncAPI onStartRestoreTask(Context context, Object... objs) {
            return null;
        }

        @Override
        protected LCPSyncAPI onStartSyncTask(Context context, Object... objs) {
            return null;
        }

        @Override
        protected String getTaskModule() {
            return "sms";
        }

        @Override
        public int getTaskModuleId() {
            return 1;
        }
    }

    static class Recorder implements ProgressListener {
        final List<Long> progress = new ArrayList<>();
        Bundle finished;

        @Override
        public void onStart(Bundle bundle) {
        }

        @Override
        public void onProgress(long current, long total, Bundle bundle) {
            progress.add(current);
        }

        @Override
        public void onSubProgress(long current, long total, Bundle bundle) {
        }

        @Override
        public void onFinish(Bundle bundle) {
            finished = bundle;
        }
    }

    @Test
    public void startingABackupMarksItRunningAndFinishReportsTypeAndModule() {
        Context context = ApplicationProvider.getApplicationContext();
        Holder holder = new Holder(context);
        Recorder recorder = new Recorder();

        holder.startBackupTask(context, recorder);
        assertEquals(1, holder.backups);
        assertEquals(1, holder.getCurrentStatus().taskStatus);
        assertEquals(1, holder.getCurrentStatus().taskType);
        assertEquals("sms", holder.getCurrentStatus().module);

        holder.progressListener.onFinish(new Bundle());
        assertEquals(2, holder.getCurrentStatus().taskStatus);
        assertNotNull(recorder.finished);
        assertEquals(1, recorder.finished.getInt("taskTypeKey"));
        assertEquals(1, recorder.finished.getInt("taskModIntKey"));
    }

    @Test
    public void onlyRisingProgressReachesTheScreenAndMinusOneRepeatsTheLast() {
        Context context = ApplicationProvider.getApplicationContext();
        Holder holder = new Holder(context);
        Recorder recorder = new Recorder();
        holder.startRestoreTask(context, recorder);
        assertEquals(2, holder.getCurrentStatus().taskType);

        holder.progressListener.onProgress(40, 100, new Bundle());
        holder.progressListener.onProgress(30, 100, new Bundle());
        holder.progressListener.onProgress(-1, 100, new Bundle());
        holder.progressListener.onProgress(55, 100, new Bundle());

        assertEquals(List.of(40L, 40L, 55L), recorder.progress);
        assertEquals(55, holder.getCurrentStatus().progressFactor[0]);
        assertTrue(holder.getCurrentStatus().taskStatus == 1);
    }

    /** The record saved when the task starts is updated with the finish time when it ends. */
    @Test
    public void aFinishedTaskKeepsItsFinishTime() {
        Context context = ApplicationProvider.getApplicationContext();
        ActiveAndroid.dispose();
        ActiveAndroid.initialize(context, false);
        Holder holder = new Holder(context);
        long before = System.currentTimeMillis();
        holder.startBackupTask(context, new Recorder());
        ProgressListener sdkListener = holder.new ParentProgressListener();
        sdkListener.onStart(new Bundle());
        sdkListener.onFinish(new Bundle());

        assertTrue(new TaskInfoDao(context).queryByModule(1).finishTime >= before);
    }
}
