package com.lenovo.leos.cloud.sync.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lenovo.leos.cloud.lcp.ResultCode;
import com.lenovo.leos.cloud.lcp.TaskCenterManager;
import com.lenovo.leos.cloud.lcp.common.ProcessListener;
import com.lenovo.leos.cloud.lcp.common.TaskParams;
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.view.CustomSelectAlbumDialog;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder;
import com.lenovo.leos.cloud.sync.photo.view.AlbumWindow;
import com.lenovo.leos.cloud.sync.photo.view.EditGridViewAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
    @SuppressWarnings("unchecked")
    public void hotAlbumBackupKeepsListeningWhenAnotherScreensPreTaskEnds() throws Exception {
        HotPhotoAlbumActivity activity = Robolectric.buildActivity(HotPhotoAlbumActivity.class).setup().get();
        Field f = HotPhotoAlbumActivity.class.getDeclaredField("mProcessListener");
        f.setAccessible(true);
        ProcessListener listener = (ProcessListener) f.get(activity);
        // As doBackup leaves it while its pre-task runs: its params registered.
        TaskParams.Default params = new TaskParams.Default(activity);
        f = HotPhotoAlbumActivity.class.getDeclaredField("params");
        f.setAccessible(true);
        f.set(activity, params);
        TaskCenterManager.registerListener(params, listener);

        TaskInfo other = new TaskInfo();
        other.holderType = MessageCenter.HolderType.DEFAULT;
        other.taskType = TaskHolder.TaskType.SYNC;
        other.status = 4;
        other.extra = "another screen's pre-task";
        other.params = new Bundle();
        other.params.putParcelable("key_task_result", new ResultCode());
        listener.onTaskEvent(other);
        shadowOf(Looper.getMainLooper()).idle();

        f = TaskCenterManager.class.getDeclaredField("listenerMap");
        f.setAccessible(true);
        assertTrue(((Map<String, List<ProcessListener>>) f.get(null)).get(params.keyInMap()).contains(listener));
        TaskCenterManager.unRegisterListener(params, listener);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void localGalleryStopsListeningToBackupsWhenItCloses() throws Exception {
        ActivityController<LocalPhotosSingleActivity> gallery = Robolectric.buildActivity(LocalPhotosSingleActivity.class).setup();
        Field f = LocalGalleryActivity.class.getDeclaredField("processListener");
        f.setAccessible(true);
        ProcessListener listener = (ProcessListener) f.get(gallery.get());
        // As a backup started from it leaves it: registered with its pre-task's params too.
        TaskCenterManager.registerListener(new TaskParams.Default(gallery.get()), listener);

        gallery.pause().stop().destroy();
        f = TaskCenterManager.class.getDeclaredField("listenerMap");
        f.setAccessible(true);
        for (List<ProcessListener> listeners : ((Map<String, List<ProcessListener>>) f.get(null)).values()) {
            assertFalse(listeners.contains(listener));
        }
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
