/*
 * Shows the photos of the current album from CloudAlbumHolder in a one-page ViewPager that hosts a
 * single LocalPhotosByTimeFragment, and starts a backup of the photos picked there. onCreateBody
 * builds the fragment and pager, wires the top-bar buttons, then display() resets the album's
 * paging fields and hands the album to the fragment. The listener callback refreshCloudSpace
 * stores two tracking events that realBackup later copies into the PhotoSyncStateActivity intent.
 * Until that callback runs, both extras are null. realBackup stops early while a task of
 * getTaskMode() is running. Otherwise it passes the selection on and closes this screen.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v3.PhotoSyncStateActivity;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.photo.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.photo.fragment.LocalPhotosByTimeFragment;
import com.lenovo.leos.cloud.sync.photo.util.PhotoAutoBackupUtils;
import com.lenovo.leos.cloud.sync.photo.util.checksum.AutoImageChecksumFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class LocalPhotosByTimeActivity extends BaseActivity implements
        LocalPhotosByTimeFragment.LocalBackupListener, ISupportPageReport
{
    public static final String TAG = "LocalPhotosByTimeActivity";

    /**
     * Doubles as the built-once flag: initView only creates the fragment and pager while this is
     * null, so a repeat call keeps the existing ones.
     */
    private List<BaseFragment> fragments;
    /**
     * Assigned only in initView; display, onKeyDown, realBackup and the top-bar handlers all
     * dereference it, so initView must run before any of them.
     */
    protected LocalPhotosByTimeFragment photoTimeFragment;

    /**
     * Both stay null until refreshCloudSpace is called.
     */
    private String uiEvent;
    private String taskEvent;

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v5_photo_local_by_time_layout);
        // initView must come first because display() and the click handlers set up here use
        // photoTimeFragment.
        initView();
        initTopBar();
        display();
    }

    public void initView() {
        if(fragments == null){
            fragments = new ArrayList<BaseFragment>();
            photoTimeFragment = new LocalPhotosByTimeFragment();
            Album album = getAlbum();
            // The fragment gets an empty name when there is no current album.
            String albumName = "";
            if(album != null){
                albumName = album.albumName;
            }
            photoTimeFragment.initStatus(this, true, false, pageNameReport(), albumName, -1);
            fragments.add(photoTimeFragment);

            ViewPager viewPager = (ViewPager) findViewById(R.id.photo_view_pager);
            PhotoFragmentPagerAdapter adapter = new PhotoFragmentPagerAdapter(getSupportFragmentManager(), fragments);
            viewPager.setAdapter(adapter);
        }
    }

    protected void initTopBar() {
        setTitle(R.string.backup_photo);
        setOnClickTopLeftlistener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through the top-left button restarts the checksum comparison and marks
                // the local-photo preload entry dirty before closing.
                AutoImageChecksumFactory.getInstance().startChecksumCompare(ApplicationUtil.getAppContext(), true);
                PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_PHOTO");
                finish();
            }
        });
        setOnClickTopRightImagelistener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The top-right image toggles the fragment's checked state.
                photoTimeFragment.toggleChecked();
            }
        });
    }

    private void display() {
        Album album = getAlbum();
        if(album != null) {
            // Replaces the backup_photo title set in initTopBar with the album's own name.
            setTitle(album.albumName);
            clearAlbumInfo(album);
        }
        photoTimeFragment.setAlbum(album);
    }

    /**
     * Resets the album in place before the fragment receives it: offset 0, pendingCount 0 and a
     * new empty image list.
     */
    private void clearAlbumInfo(Album album) {
        album.offset = 0;
        album.pendingCount = 0;
        album.imagesList = new LinkedList<>();
    }

    private Album getAlbum() {
        Album mCurrentAlbum = null;
        // Any exception from the holder is printed and turned into null, which callers treat as
        // having no album.
        try {
            mCurrentAlbum = CloudAlbumHolder.getCurrentAlbum();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  mCurrentAlbum;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the fragment is in selection mode, Back only leaves selection mode and consumes
        // the key instead of closing the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK && photoTimeFragment.getSelectionStatus()) {
            photoTimeFragment.updateSelectionStatus(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds the activity's own fragment list by reference, so the page count follows that list's
     * current size.
     */
    private class PhotoFragmentPagerAdapter extends FragmentStatePagerAdapter{
        private List<BaseFragment> fragments;

        public PhotoFragmentPagerAdapter(FragmentManager fm, List<BaseFragment> fragments){
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the ViewPager treat every page as gone on each data
            // change, so pages are re-instantiated through getItem.
            return POSITION_NONE;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void refreshCloudSpace(ArrayList<ImageChooser> choosers, Album album, int mode, String uiEvent, String taskEvent) {
        this.uiEvent = uiEvent;
        this.taskEvent = taskEvent;
        // Only logs that the call happened; the choosers, album and mode are not used.
        LogUtil.e(TAG, this +" do support refreshCloudSpace");
    }


    @Override
    public void updateTitleStatus(boolean visible, boolean checked, int selectedCount, boolean hasLargePhoto) {

    }

    @Override
    public boolean checkTaskRunning(){
        // First check: a task of this mode held by this app shows onekey_running_msg. Second
        // check: a task with the same mode's status set shows the "by others" message. Either way
        // true tells the caller to abort.
        if (TaskHoldersManager.isTaskRunning(getTaskMode())) {
            ToastUtil.showMessage(LocalPhotosByTimeActivity.this, R.string.onekey_running_msg,Toast.LENGTH_LONG);
            return true;
        }

        if(TaskStatusManager.getTaskStatus(getTaskMode())){
            ToastUtil.showMessage(getBaseContext(), R.string.v54_task_is_running__by_others_tips, Toast.LENGTH_LONG);
            return true;
        }
        return false;
    }

    public void realBackup(int mode) {
        // Any open dialog is dismissed before the running-task check, so it closes even when the
        // backup is refused.
        DialogUtil.dismissDialog();

        if(checkTaskRunning()){
            return ;
        }
        // Clears the previous task holder for this mode before a new backup is started.
        TaskHoldersManager.clearTask(getTaskMode(), true);
        // SHOULD_SHOW_PHOTO_SYNC is saved only when at least one photo is selected and the
        // backup-total flag is false.
        if(photoTimeFragment.getAdapter().getSelectedCount()>0&&!PhotoAutoBackupUtils.getBackupTotalFlag())
        {
            SettingTools.saveBoolean("SHOULD_SHOW_PHOTO_SYNC", true);
        }

        Intent intent = new Intent(LocalPhotosByTimeActivity.this, PhotoSyncStateActivity.class);
        intent.putExtra("data_is_backup", true);
        intent.putExtra("PROBLEM_RESOVLER_TRACK_TYPE", taskEvent);
        intent.putExtra("TRACK_CLICK_EVENT", uiEvent);
        // The cast requires the fragment's backup album to be Serializable at runtime.
        intent.putExtra("extra_key_album",  (Serializable)photoTimeFragment.getBackupAlbum());
        // The chosen images go to the next screen through ChooserUtils rather than inside the
        // intent.
        ChooserUtils.setPassChooser(photoTimeFragment.getBackupChoosers());
        startActivity(intent);
        finish();
    }

    @Override
    public boolean isNeedRemindDataTraffic() {
        return false;
    }

    protected int getTaskMode(){
        // Both running-task checks and clearTask use this mode, so a subclass that overrides it
        // changes all three together.
        return 4;
    }

    @Override
    public String pageNameReport() {
        return "PhotoAlbum_L";
    }

    @Override
    public void onTotalCountChanged() {

    }

    @Override
    public void onAutoBackupEnabled() {

    }
}
