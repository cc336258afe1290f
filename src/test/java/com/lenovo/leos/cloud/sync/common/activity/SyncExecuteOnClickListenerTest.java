package com.lenovo.leos.cloud.sync.common.activity;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncExecuteOnClickListenerTest {

    @Test
    public void aSecondTapWithinTheGuardStartsNoSecondTask() {
        OperationEnableTimer.clearEnable();
        final List<int[]> started = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                started.add(new int[]{msg.what, msg.arg1});
            }
        };
        SyncExecuteOnClickListener listener = new SyncExecuteOnClickListener(handler);
        listener.setModuleValue(1);
        View button = new View(ApplicationProvider.getApplicationContext());
        button.setId(42);

        listener.onClick(button);
        listener.onClick(button);
        ShadowLooper.idleMainLooper();
        assertEquals(1, started.size());
        assertEquals(42, started.get(0)[0]);
        assertEquals(1, started.get(0)[1]);

        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        listener.onClick(button);
        ShadowLooper.idleMainLooper();
        assertEquals(2, started.size());
    }
}
