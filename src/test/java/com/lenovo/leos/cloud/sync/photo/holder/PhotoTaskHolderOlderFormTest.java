package com.lenovo.leos.cloud.sync.photo.holder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The older restore screen counts the photos still to restore as total - added - failed from the
 * progress bundle, reading the failed count under its older name.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTaskHolderOlderFormTest {

    private int[] factor;
    private Bundle seen;

    private final ProgressListener older = new ProgressListener() {
        @Override
        public void onProgress(int status, int[] progressFactor, Bundle bundle) {
            factor = progressFactor;
            seen = bundle;
        }

        @Override
        public void onFinish(Bundle bundle) {
        }

        @Override
        public void onTransferProgress(int status, int[] progressFactor, Bundle bundle) {
        }
    };

    private static Bundle engineProgress() {
        Bundle b = new Bundle();
        b.putInt("countOfTotal", 10);
        b.putInt("countOfAdd", 6);
        b.putInt("countOfFailed", 1);
        b.putLong("real_flow", 2048L);
        return b;
    }

    @Test
    public void olderHolderReportsProgressInOlderKeys() {
        PhotoTaskHolder holder = new PhotoTaskHolder();
        holder.registerListener(older);
        holder.onProgressAction(0, new int[] { 40, 100 }, engineProgress());

        assertArrayEquals(new int[] { 40, 100 }, factor);
        int pending = seen.getInt("countOfTotal") - seen.getInt("countOfAdd") - (Integer) seen.get("failedCount");
        assertEquals(3, pending);
        assertEquals(2048L, seen.getLong("flow"));
        // what a screen coming back replays
        assertEquals(1, holder.getCurrentStatus().bundle.getInt("failedCount"));
    }

    @Test
    public void halfSentPhotoReportsHalfItsBytes() {
        ImageInfo photo = new ImageInfo();
        photo._id = 7;
        photo.size = 250;
        Bundle b = new Bundle();
        b.putParcelable("currentImage", photo);
        new PhotoTaskHolder().holderProgressListener.onSubProgress(50, 100, b);
        SerializableMap sent = (SerializableMap) b.getSerializable("imageProgressMap");
        assertEquals(125L, sent.getMap().get(7L).curSize);
    }

    @Test
    public void sharedHolderKeepsEngineKeys() {
        Bundle b = engineProgress();
        PhotoTaskHolder.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .onProgressAction(0, new int[] { 40, 100 }, b);
        assertNull(b.get("failedCount"));
    }
}
