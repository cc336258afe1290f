package com.lenovo.base.lib.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;

import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.img.ImageUtil;
import com.lenovo.base.lib.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
    public void aMissingBooleanGivesTheDefault() {
        assertTrue(Util.convertBoolean(null, true));
        assertFalse(Util.convertBoolean("false", true));
    }

    @Test
    public void aParameterWithALonePercentSignIsEncoded() {
        Uri uri = Util.uriEncodeParameter(Uri.parse("http://example.com/p?q=50%25&n=1"), "q");
        assertEquals("50%25", uri.getQueryParameter("q"));
        assertEquals("1", uri.getQueryParameter("n"));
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
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPlainStreamDecodesAtTheTargetSize() throws Exception {
        TheApp.init(RuntimeEnvironment.getApplication());
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "red.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileInputStream in = new FileInputStream(file)) {
            Bitmap decoded = ImageUtil.decodeStream(in, 20, 20);
            assertNotNull(decoded);
            assertEquals(20, decoded.getWidth());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aShapeDrawableIsTrimmedWithItsColour() {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.RED);
        shape.setSize(40, 40);
        Bitmap trimmed = ImageUtil.trim(shape, 20, 20);
        assertEquals(Color.RED, trimmed.getPixel(10, 10));
    }

    @Test
    public void chineseNamesOfSeveralCharactersAreChinese() {
        assertTrue(StringEx.isChinese("\u5f20\u4e09"));
        assertFalse(StringEx.isChinese("Zhang"));
    }
}
