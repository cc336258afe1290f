package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.FileBaseBreakpointSupport;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.WriteOdometer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An upload sends a file segment by segment and saves its odometer after each one, so that an
 * interrupted upload resumes where it stopped and reports the bytes already sent.
 */
@RunWith(RobolectricTestRunner.class)
public class FileInputPipeResumeTest {
    private static final int SEGMENT = 64 * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static class Recorder implements ProgressListener {
        final List<long[]> progress = new ArrayList<long[]>();
        int starts;
        int finishes;

        @Override
        public void onStart(Bundle bundle) {
            starts++;
        }

        @Override
        public void onProgress(long current, long total, Bundle bundle) {
            progress.add(new long[] {current, total});
        }

        @Override
        public void onSubProgress(long current, long total, Bundle bundle) {
        }

        @Override
        public void onFinish(Bundle bundle) {
            finishes++;
        }
    }

    /**
     * Sends up to maxSegments segments the way a write task does: acquire, read, finish, persist.
     */
    private static int send(FileInputPipe pipe, WriteOdometer odometer, ByteArrayOutputStream sent,
                            byte[][] server, int maxSegments) throws Exception {
        int count = 0;
        long[] seg;
        while (count < maxSegments && (seg = odometer.acquire()) != null) {
            byte[] buf = new byte[(int) seg[1]];
            int len = pipe.read(buf, seg[0], buf.length);
            server[(int) (seg[0] / SEGMENT)] = java.util.Arrays.copyOf(buf, len);
            sent.write(buf, 0, len);
            odometer.finish(seg[0]);
            pipe.persistOdometer(odometer);
            count++;
        }
        if (odometer.isAllFinish()) {
            pipe.removeOdometer();
        }
        return count;
    }

    @Test
    public void interruptedUploadResumesFromItsBreakpoint() throws Exception {
        byte[] content = new byte[SEGMENT * 3 + 100];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        File file = tmp.newFile("photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        File breakpoint = new File(tmp.getRoot(), "photo.break");
        byte[][] server = new byte[4][];

        FileInputPipe first = new FileInputPipe(file, "image/jpeg", new FileBaseBreakpointSupport(breakpoint));
        Recorder firstListener = new Recorder();
        first.setProgressListener(firstListener);
        assertEquals(null, first.loadOdometer());
        WriteOdometer odometer = WriteOdometer.newInstance("object-1", 1, content.length, SEGMENT, SEGMENT);
        assertEquals(2, send(first, odometer, new ByteArrayOutputStream(), server, 2));
        assertTrue(breakpoint.exists());
        assertEquals(1, firstListener.starts);
        assertEquals(0, firstListener.finishes);

        // the app restarts: a new pipe finds the saved odometer and its target object
        FileInputPipe second = new FileInputPipe(file, "image/jpeg", new FileBaseBreakpointSupport(breakpoint));
        Recorder secondListener = new Recorder();
        second.setProgressListener(secondListener);
        WriteOdometer resumed = second.loadOdometer();
        assertNotNull(resumed);
        assertEquals("object-1", resumed.getTarget());
        assertFalse(resumed.isAllFinish());
        assertEquals(2, send(second, resumed, new ByteArrayOutputStream(), server, 10));

        assertTrue(resumed.isAllFinish());
        assertFalse(breakpoint.exists());
        assertEquals(2L * SEGMENT, secondListener.progress.get(0)[0]);
        assertEquals(content.length, secondListener.progress.get(0)[1]);
        assertEquals(1, secondListener.finishes);
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (byte[] part : server) {
            whole.write(part);
        }
        assertArrayEquals(content, whole.toByteArray());
    }
}
