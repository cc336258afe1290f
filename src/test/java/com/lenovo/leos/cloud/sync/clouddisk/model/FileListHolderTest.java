package com.lenovo.leos.cloud.sync.clouddisk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.clouddisk.view.LcgFilesAdapter;
import com.lenovo.leos.cloud.sync.common.widget.BottomBarItem;
import com.lenovo.leos.cloud.sync.common.widget.BottomTabBar;
import com.lenovo.leos.cloud.sync.common.widget.BottomToolBar;
import com.lenovo.leos.cloud.sync.common.widget.FmGridView;
import com.lenovo.leos.cloud.sync.common.widget.FmSearchView;
import com.syteza.filemanager.sync.LcgFile;
import com.syteza.filemanager.sync.impl.LcgFileImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A cloud disk listing's row: a folder's row shows (its size line alone hidden), a file's row shows its size;
 * and the listing's bottom bar.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListHolderTest {
    @Test
    public void folderAndFileRowsShowTheirNamesAndTheFileItsSize() {
        Context context = RuntimeEnvironment.getApplication();
        List<LcgFile> listed = LcgFileImpl.Companion.parseHttpJson("{\"result\":true,\"data\":["
                + "{\"fileId\":\"2\",\"parentFileId\":\"-1\",\"fileName\":\"work\",\"fileType\":0},"
                + "{\"fileId\":\"3\",\"parentFileId\":\"-1\",\"fileName\":\"a.txt\",\"fileType\":4,\"fileSize\":5}]}");
        View row = LayoutInflater.from(context).inflate(R.layout.fragment_cloud_scan_list_item, null, false);
        FileListHolder holder = new FileListHolder(new FmGridView(context), row, context);

        holder.bindFileInfo(listed.get(0), 0, false);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("work", holder.getFileName().getText().toString());
        assertEquals(View.GONE, holder.getFileInfo().getVisibility());

        holder.bindFileInfo(listed.get(1), 1, false);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("a.txt", holder.getFileName().getText().toString());
        assertEquals(View.VISIBLE, holder.getFileInfo().getVisibility());
        assertEquals("5B", holder.getFileInfo().getText().toString());
    }

    @Test
    public void aFileOnTheServerShowsTheOnServerIcon() {
        Context context = RuntimeEnvironment.getApplication();
        List<LcgFile> listed = LcgFileImpl.Companion.parseHttpJson("{\"result\":true,\"data\":["
                + "{\"fileId\":\"3\",\"parentFileId\":\"-1\",\"fileName\":\"a.txt\",\"fileType\":4,\"fileSize\":5}]}");
        listed.get(0).setStatus(LcgFile.FileStatus.ON_SERVER);
        View row = LayoutInflater.from(context).inflate(R.layout.fragment_cloud_scan_list_item, null, false);
        FileListHolder holder = new FileListHolder(new FmGridView(context), row, context);

        holder.bindFileInfo(listed.get(0), 0, false);
        assertEquals(View.VISIBLE, holder.getFileStatusView().findViewById(R.id.file_list_on_server).getVisibility());
    }

    @Test
    public void aClearedSearchKeepsHiddenFilesHidden() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        List<LcgFile> listed = LcgFileImpl.Companion.parseHttpJson("{\"result\":true,\"data\":["
                + "{\"fileId\":\"2\",\"parentFileId\":\"-1\",\"fileName\":\".notes\",\"fileType\":4,\"fileSize\":3},"
                + "{\"fileId\":\"3\",\"parentFileId\":\"-1\",\"fileName\":\"a.txt\",\"fileType\":4,\"fileSize\":5}]}");
        LcgFilesAdapter adapter = new LcgFilesAdapter(new FmGridView(context));
        adapter.updateFiles(listed.toArray(new LcgFile[0]));
        assertEquals(1, adapter.getCount());

        AtomicBoolean done = new AtomicBoolean();
        adapter.getFilter().filter("", count -> done.set(true));
        for (int i = 0; i < 100 && !done.get(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, done.get());
        assertEquals(1, adapter.getCount());
        assertEquals("a.txt", ((LcgFile) adapter.getItem(0)).getName());
    }

    /** A search closed before its results came does not refuse the next search. */
    @Test
    public void aSearchClosedBeforeItsResultsLetsTheNextSearchGo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FmSearchView searchView = new FmSearchView(activity);
        final List<String> submitted = new ArrayList<>();
        searchView.setOnQueryTextListener(new FmSearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) { submitted.add(query); return true; }
            public boolean onQueryTextChange(String newText) { return false; }
        });
        searchView.setManualMode();
        searchView.setIconified(false);
        searchView.setQuery("a", false);
        searchView.findViewById(R.id.cancel_btn).performClick();
        searchView.setIconified(true);
        searchView.setSearchDone();
        searchView.setIconified(false);
        searchView.setQuery("b", false);
        searchView.findViewById(R.id.cancel_btn).performClick();
        assertEquals(Arrays.asList("a", "b"), submitted);
    }

    /** An item added already selected by a plain addView becomes the bar's selection, and the one before is let go. */
    @Test
    public void aSelectedItemAddedToTheBottomBarTakesOverTheSelection() {
        Context context = RuntimeEnvironment.getApplication();
        BottomTabBar bar = new BottomTabBar(context);
        BottomBarItem first = new BottomBarItem(context);
        first.setId(View.generateViewId());
        bar.addView(first);
        bar.setSelection(first.getId());
        BottomBarItem second = new BottomBarItem(context);
        second.setId(View.generateViewId());
        second.setSelected(true);
        bar.addView(second);
        assertEquals(second.getId(), bar.getSelectedItemId());
        assertFalse(first.isFocused());
    }

    /** A tap on the second item of a bar placed 300 px from its parent's left selects that item. */
    @Test
    public void aTapOnABottomBarPlacedAwayFromTheLeftSelectsTheItemUnderIt() {
        Context context = RuntimeEnvironment.getApplication();
        BottomTabBar bar = new BottomTabBar(context);
        BottomBarItem first = new BottomBarItem(context);
        first.setId(View.generateViewId());
        bar.addView(first);
        BottomBarItem second = new BottomBarItem(context);
        second.setId(View.generateViewId());
        bar.addView(second);
        assertEquals(second.getId(), tapRightHalf(bar));
    }

    /** The same tap on the cloud disk's tool bar picks its second item. */
    @Test
    public void aTapOnAToolBarPlacedAwayFromTheLeftPicksTheItemUnderIt() {
        Context context = RuntimeEnvironment.getApplication();
        BottomToolBar bar = new BottomToolBar(context);
        BottomBarItem first = new BottomBarItem(context);
        first.setId(View.generateViewId());
        bar.addView(first);
        BottomBarItem second = new BottomBarItem(context);
        second.setId(View.generateViewId());
        bar.addView(second);
        assertEquals(second.getId(), tapRightHalf(bar));
    }

    /** Places the bar 400 px wide at 300 px from its parent's left, taps at 300 px inside it and gives the id it reports. */
    private static int tapRightHalf(BottomTabBar bar) {
        FrameLayout parent = new FrameLayout(bar.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(400, 100);
        params.leftMargin = 300;
        parent.addView(bar, params);
        parent.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 800, 200);
        assertEquals(300, bar.getLeft());
        final int[] picked = {View.NO_ID};
        bar.setOnSelectoinChangeListener((tab, id) -> picked[0] = id);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 300, 50, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        return picked[0];
    }
}
