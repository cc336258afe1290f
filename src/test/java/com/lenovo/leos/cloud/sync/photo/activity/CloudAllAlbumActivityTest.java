package com.lenovo.leos.cloud.sync.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.view.CustomSelectAlbumDialog;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder;
import com.lenovo.leos.cloud.sync.photo.view.AlbumWindow;
import com.lenovo.leos.cloud.sync.photo.view.EditGridViewAdapter;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Tapping a cloud album: an empty one only says so; one with photos opens its photo list. */
@RunWith(RobolectricTestRunner.class)
public class CloudAllAlbumActivityTest {

    @Test
    public void emptyAlbumOpensNothingAndFullAlbumOpensItsPhotos() throws Exception {
        CloudAllAlbumActivity activity = Robolectric.buildActivity(CloudAllAlbumActivity.class).setup().get();
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        Field f = CloudAllAlbumActivity.class.getDeclaredField("onGridItemClickListener");
        f.setAccessible(true);
        EditGridViewAdapter.OnGridItemClickListener tap = (EditGridViewAdapter.OnGridItemClickListener) f.get(activity);

        Album empty = new Album();
        tap.onClickListener(empty);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.photo_album_nodata), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Album full = new Album();
        full.setImagesCount(3);
        tap.onClickListener(full);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PhotoCloudActivity.class.getName(), started.intent.getComponent().getClassName());
        assertSame(full, CloudAlbumHolder.getCurrentAlbum());
    }

    @Test
    public void theAddAlbumTileIsShownAsTheLastTile() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // As CloudAllAlbumActivity builds it: an empty list, and an operate listener, which adds
        // the add-album tile.
        EditGridViewAdapter adapter = new EditGridViewAdapter(host, new ArrayList<Album>(), null,
                new AlbumWindow.OperateListener() {
                    public void onRenameAlbum() { }
                    public void onDeleteAlbum() { }
                    public void onCreateAlbum() { }
                });

        View tile = adapter.getView(adapter.getCount() - 1, null, null);
        assertEquals(View.VISIBLE, tile.getVisibility());
    }

    /** The album picker dialog opens, showing its loading state while the albums load. */
    @Test
    public void theSelectAlbumDialogOpensWhileItsAlbumsLoad() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CustomSelectAlbumDialog dialog = new CustomSelectAlbumDialog(host);
        dialog.show();
        assertTrue(dialog.isShowing());
    }
}
