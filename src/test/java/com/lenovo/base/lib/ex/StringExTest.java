package com.lenovo.base.lib.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lenovo.base.lib.TheApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StringExTest {

    @Test
    public void literalNullCountsAsEmpty() {
        assertTrue(StringEx.isEmptyOrNull("NULL"));
        assertTrue(StringEx.isEmptyOrNull(""));
        assertFalse(StringEx.isEmptyOrNull("x"));
    }

    @Test
    public void unparsableNumbersGiveZero() {
        assertEquals(0, StringEx.toInteger("99999999999"));
        assertEquals(42, StringEx.toInteger("42"));
        assertEquals(0L, StringEx.toLong("abc"));
    }

    @Test
    public void aThreadThatDiesUncaughtRunsAgain() throws Exception {
        TheApp.init(RuntimeEnvironment.getApplication());
        AtomicInteger runs = new AtomicInteger();
        // Work in run() itself: the JVM clears a plain thread's Runnable once the thread has ended.
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (runs.incrementAndGet() == 1) {
                    throw new IllegalStateException("first run");
                }
            }
        };
        TheApp.bindUncaughtExceptionHandler(thread);
        thread.start();
        for (int i = 0; i < 50 && runs.get() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, runs.get());
    }

    @Test
    public void chineseNamesOfSeveralCharactersAreChinese() {
        assertTrue(StringEx.isChinese("\u5f20\u4e09"));
        assertFalse(StringEx.isChinese("Zhang"));
    }
}
