package com.lenovo.leos.cloud.sync.common.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JobTest {

    private static void awaitUi(List<?> results, int size) throws InterruptedException {
        for (int i = 0; i < 200 && results.size() < size; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void ioResultReachesUiStepOnMainThread() throws Exception {
        final List<String> results = new ArrayList<>();
        final boolean[] ioOnMain = {true};
        new Job().addFirstSetp(new IoJobStep<Integer, Integer>() {
            @Override
            public Integer execute(Integer param) {
                ioOnMain[0] = Looper.myLooper() == Looper.getMainLooper();
                return param * 2;
            }
        }, 21).addNextStep(new UiJobStep<Integer, Void>() {
            @Override
            public Void execute(Integer param) {
                results.add(param + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@other"));
                return null;
            }
        }).beginJob();
        awaitUi(results, 1);
        assertFalse(ioOnMain[0]);
        assertEquals("42@main", results.get(0));
    }

    @Test
    public void canceledJobSkipsLaterSteps() throws Exception {
        final CountDownLatch inIo = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final List<String> results = new ArrayList<>();
        Job job = new Job().addFirstSetp(new IoJobStep<Void, String>() {
            @Override
            public String execute(Void param) {
                inIo.countDown();
                try {
                    release.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                return "done";
            }
        }, null).addNextStep(new UiJobStep<String, Void>() {
            @Override
            public Void execute(String param) {
                results.add(param);
                return null;
            }
        });
        job.beginJob();
        assertTrue(inIo.await(2, TimeUnit.SECONDS));
        job.cancelJob();
        release.countDown();
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertTrue(results.isEmpty());
    }

    @Test
    public void queuedStepsRunLowestPriorityFirst() throws Exception {
        PriorityThreadPoolExecutor executor = new PriorityThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardOldestPolicy());
        final CountDownLatch gate = new CountDownLatch(1);
        final List<Integer> order = new ArrayList<>();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    gate.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        });
        for (final int p : new int[]{5, 1, 3}) {
            executor.submit(new PriorityRunnable() {
                @Override
                public int getPriority() {
                    return p;
                }

                @Override
                public void run() {
                    synchronized (order) {
                        order.add(p);
                    }
                }
            });
        }
        gate.countDown();
        executor.shutdown();
        assertTrue(executor.awaitTermination(2, TimeUnit.SECONDS));
        assertEquals(List.of(1, 3, 5), order);
    }
}
