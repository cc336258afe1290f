package com.lenovo.leos.cloud.lcp.common.util;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * A task's finish (waitingForFinish, then stop, as the phone transfer's progress does) leaves the
 * display at 100, the last value its listener sees.
 */
public class SmoothProgressTest {
    @Test
    public void finishEndsTheDisplayAt100() throws Exception {
        final List<Integer> shown = new CopyOnWriteArrayList<Integer>();
        SmoothProgress progress = new SmoothProgress(new SmoothProgress.ProxyListener() {
            @Override
            public void onProgress(int value, int secondary) {
                shown.add(value);
            }
        });
        progress.start();
        Thread.sleep(200);
        progress.waitingForFinish();
        progress.stop();
        Thread.sleep(300);
        assertEquals(Integer.valueOf(100), shown.get(shown.size() - 1));
    }
}
