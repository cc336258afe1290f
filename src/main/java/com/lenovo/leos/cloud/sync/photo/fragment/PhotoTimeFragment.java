/*
 * Lists local photos grouped by date so the user can pick images and either back them up to a
 * cloud photo album or upload them to a cloud-disk folder, depending on isDiskUpload. display()
 * loads the timeline album list through PreloadTask off the UI thread. queryAlbumsCallBack then
 * builds or reuses a SelectablePhotoListAdapter on the UI thread and expands every group. Each
 * check or image click goes through updateOperationState, which slides the album bar in or out,
 * relabels the button and syncs the host's check-all state. The button then runs DoBackUpTask
 * (photo mode) or a network and quota check followed by startDiskUploadReal (disk mode).
 */
package com.lenovo.leos.cloud.sync.photo.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.ex.AsyncTaskEx;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudImageManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.LocalAlbumHolder;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.pipeline.IoJobStep;
import com.lenovo.leos.cloud.sync.common.pipeline.Job;
import com.lenovo.leos.cloud.sync.common.pipeline.UiJobStep;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.LenovoExpandableListAdapter;
import com.lenovo.leos.cloud.sync.disk.activity.DiskSelectCloudDirActivity;
import com.lenovo.leos.cloud.sync.disk.manager.impl.CloudDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.mode.FileItem;
import com.lenovo.leos.cloud.sync.disk.mode.YPUserInfo;
import com.lenovo.leos.cloud.sync.disk.task.DiskTaskHolder;
import com.lenovo.leos.cloud.sync.disk.util.DiskReaperUtil;
import com.lenovo.leos.cloud.sync.disk.util.DiskStorageUtil;
import com.lenovo.leos.cloud.sync.photo.activity.LocalPhotosSingleActivity;
import com.lenovo.leos.cloud.sync.photo.activity.PhotoSelectAlbumActivity;
import com.lenovo.leos.cloud.sync.photo.activity.PhotosBackupActivity;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.StatisticsChooseSizeTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.photo.view.CommonContainerView;
import com.lenovo.leos.cloud.sync.photo.view.PhotoAllCloudComponent;
import com.lenovo.leos.cloud.sync.photo.view.PhotoListAdapter;
import com.lenovo.leos.cloud.sync.photo.view.SelectablePhotoListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The fields context, operationLayout and backupButton are inherited, not declared here; context
 * is the host activity and provides showTopRightImageBtn, setChecked and isFinishing.
 */
public class PhotoTimeFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Tag passed to every LogHelper call in backup() and DoBackUpTask.
     */
    public static final String TAG = "PhotosBackupActivity";
    
    /**
     * Set in createBodyView; every findViewById lookup goes through it, so initView and
     * initSelectAlbumView must run after createBodyView.
     */
    private View mRootView;

    /**
     * This task and localQueryTask are handed to the adapter only when the adapter is first
     * created.
     */
    private ImageLoadTask imageLoadTask;
    private MediaQueryTask localQueryTask;

    /**
     * Null until the first non-null album list arrives in queryAlbumsCallBack; it is then reused
     * on every reload, so selections made before a reload stay with it.
     */
    private SelectablePhotoListAdapter imagesAdapter;
    private PhotoAllCloudComponent imageList;
    /**
     * Last state applied while the fragment was visible, so the no-argument showCheckAllButton()
     * can restore it.
     */
    private boolean isShowCheckAllButton = false;
    private View selectView;
    
    /**
     * Set while the slide-in animation runs and cleared in onAnimationEnd, so repeated show
     * requests during the animation do not restart it.
     */
    private boolean isSelectAnimRun = false;
    
    /**
     * Lets initView call display() only once; later reloads come from onStart's flag or the
     * net-error refresh.
     */
    private boolean isFirst = true;

    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.v4_photo_time_fragment, container, false);
        
        // Clears the reload flag that onStart checks, so only a flag set after this view exists
        // triggers a second display().
        SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_PHOTO", false);
        
        // Both tasks come from TaskFactory here and are passed to the adapter when
        // queryAlbumsCallBack first builds it.
        imageLoadTask = TaskFactory.getLocalImageLoadTask(context);
        localQueryTask = TaskFactory.getLocalMediaQueryTask(context);

        // get the default AUTO_ALBUM
        AlbumUtils.setSelectedAlbum(targetAlbum);
        
        return mRootView;
    }

    /**
     * The album bar exists twice: this static copy, and an overlay copy (the *Anim fields) that
     * carries the slide-in animation.
     */
    private View selectAlbumlayout;
    private View uploadIcon;
    private TextView selectAlbumName;
    
    private View selectAlbumAnimlayout;
    private TextView selectAlbumAnimName;
    private View uploadIconAnim;

    /**
     * The static bar starts hidden and appears only once at least one image is selected; the
     * overlay receives the same labels from updateSelectAlbum.
     */
    private void initSelectAlbumView() {
        selectAlbumlayout = mRootView.findViewById(R.id.photo_album_select_layout);
        selectAlbumName = (TextView) mRootView.findViewById(R.id.album_name);
        uploadIcon = mRootView.findViewById(R.id.tip_upload_icon);
        
        selectView = mRootView.findViewById(R.id.select_photo_album);
        
        selectAlbumlayout.setVisibility(View.GONE);
        
        selectView.setOnClickListener(this);
        
        selectAlbumAnimlayout = mRootView.findViewById(R.id.photo_album_select_layout_anim);
        selectAlbumAnimName = (TextView) mRootView.findViewById(R.id.album_name_anim);
        uploadIconAnim= mRootView.findViewById(R.id.tip_upload_icon_anim);
        
        // Needs both the static and the overlay name and icon views found above, because the UI
        // step writes to all of them.
        updateSelectAlbum();
    }
    
    /**
     * Initialised during construction, before createBodyView, so the setSelectedAlbum call there
     * publishes the auto album.
     */
    private Album targetAlbum = AlbumUtils.getAutoAlbum();
    /**
     * True between opening the photo album picker and the next onResume, so onResume keeps the
     * album chosen in the picker instead of re-publishing targetAlbum.
     */
    private boolean selectViewClicked = false;
    
    /**
     * In photo mode the album is resolved on an IO step and the labels are written on a UI step;
     * in disk mode the upload path text is shown at once and the icons are left unchanged.
     */
    private void updateSelectAlbum() {
        if (!isDiskUpload) {
            new Job().addFirstSetp(new IoJobStep<Object, Album>() {

                    @Override
                    public Album execute(Object input) {
                        Album selectedAlbum;
                        // Resolution order: an auto album is returned as is; one equal to the
                        // default returns the default; otherwise the cloud album list is searched
                        // for an equal entry. If there is no match, or fetching the list throws,
                        // the default album is returned.
                        Album defaultAlbum = AlbumUtils.getDefaultAlbum();
                        selectedAlbum = AlbumUtils.getSelectedAlbum();
                        if (AlbumUtils.isAutoAlbum(selectedAlbum)) {
                            return selectedAlbum;
                        }

                        if (selectedAlbum.equals(defaultAlbum)) {
                            return defaultAlbum;
                        }

                        try {
                            List<Album> albums = CloudImageManagerImpl.getInstance(ContextUtil.getContext())
                                    .getAlbumList();
                            for (Album album : albums) {
                                if (selectedAlbum.equals(album)) {
                                    // Returns the instance from the cloud list rather than the one
                                    // held by AlbumUtils, so the name shown comes from the fetched
                                    // list.
                                    selectedAlbum = album;
                                    return selectedAlbum;
                                }
                            }
                        } catch (Exception e) {
                            // A failed fetch is only logged; execution falls through to the
                            // default album.
                            LogUtil.e(e);
                        }
                        return defaultAlbum;
                    }
                }, null)
                    .addNextStep(new UiJobStep<Album, Object>() {
                        @Override
                        public Object execute(Album album) {
                            // Stored here so getBackupAlbum and the next onResume see the resolved
                            // album.
                            targetAlbum = album;
                            // Both branches show the upload icon; only the label differs, with a
                            // fixed string for the auto album and the album's own name otherwise.
                            if (AlbumUtils.isAutoAlbum(album)) {
                                selectAlbumAnimName.setText(R.string.photo_backup_auto_album);
                                selectAlbumName.setText(R.string.photo_backup_auto_album);
                                uploadIcon.setVisibility(View.VISIBLE);
                                uploadIconAnim.setVisibility(View.VISIBLE);
                            } else {
                                selectAlbumAnimName.setText(album.albumName);
                                selectAlbumName.setText(album.albumName);
                                uploadIcon.setVisibility(View.VISIBLE);
                                uploadIconAnim.setVisibility(View.VISIBLE);
                            }
                            return null;
                        }
                    })
                    .beginJob();
        } else {
            // The same path text goes to both copies of the bar so it reads the same before and
            // after the animation.
            selectAlbumAnimName.setText(DiskStorageUtil.getUploadPathText());
            selectAlbumName.setText(DiskStorageUtil.getUploadPathText());
        }
    }
    
    /**
     * The overlay slides in while the static bar stays hidden; when the animation ends the static
     * bar is shown and the overlay hidden. It does nothing if the bar is already visible or an
     * animation is running.
     */
    private void showSelectAlbumlayout() {
        if (selectAlbumlayout.getVisibility() != View.VISIBLE && !isSelectAnimRun) {
            isSelectAnimRun = true;
            //show 动画
            Animation showAnim = AnimationUtils.loadAnimation(context, R.anim.common_bottom_in);
            if (showAnim != null) {
                showAnim.setAnimationListener(new Animation.AnimationListener(){
                    @Override
                    public void onAnimationStart(Animation animation) {
                        selectAlbumAnimlayout.setVisibility(View.VISIBLE);
                    }
    
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        selectAlbumlayout.setVisibility(View.VISIBLE);
                        selectAlbumAnimlayout.setVisibility(View.GONE);
                        isSelectAnimRun = false;
                    }
    
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        
                    }
                
                });
                // Clears any earlier animation on the overlay before starting the new one.
                selectAlbumAnimlayout.clearAnimation();
                selectAlbumAnimlayout.startAnimation(showAnim);
            }
            
        }
    }
    
    /**
     * Starts the slide-out on the static bar and sets it GONE at once; unlike the show path it
     * does not use isSelectAnimRun.
     */
    private void hideSelectAlbumlayout() {
        if (selectAlbumlayout.getVisibility() != View.GONE) {
            Animation hideAnim = AnimationUtils.loadAnimation(context, R.anim.common_bottom_out);
            selectAlbumlayout.clearAnimation();
            selectAlbumlayout.startAnimation(hideAnim);
            selectAlbumlayout.setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void initView() {
        initButton();
        // Album bar and button are bound before display(), because display() and the callbacks it
        // triggers update them.
        initSelectAlbumView();
        
        imageList = (PhotoAllCloudComponent) mRootView.findViewById(R.id.photo_backup_compnent);
        imageList.setOnNetErrorBtnClickListener(onDisplayListener);
        // User expansion is disabled; the callback expands every group itself.
        imageList.disableListExpandable();
        
        if (isFirst) {
            // display() also uses operationLayout, which initOperationLayout() assigns.
            display();
            isFirst = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the user came back without opening the album picker, targetAlbum is written back as
        // the selected album. After the picker, AlbumUtils keeps the picker's choice and
        // updateSelectAlbum re-resolves it into targetAlbum.
        if (!selectViewClicked) {
            AlbumUtils.setSelectedAlbum(targetAlbum);
        }
        
        selectViewClicked = false;
        updateSelectAlbum();
    }
    
    /**
     * Assigns operationLayout; the int overload below fills it according to the selection count.
     */
    @Override
    protected void initOperationLayout() {
        operationLayout = (ViewGroup) mRootView.findViewById(R.id.operation_layout);
        operationLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * 初始化按钮
     */
    private void initButton() {
        // Assigns the inherited button field and routes its clicks to onClick.
        backupButton = (TextView) mRootView.findViewById(R.id.backupButton);
        backupButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The backup button needs a loaded adapter with at least one selected image. Photo mode
        // first checks server reachability in DoBackUpTask. Disk mode refuses without a network,
        // uploads at once on Wi-Fi, and asks for confirmation on mobile data.
        if (v.getId() == R.id.backupButton) {
            if (imagesAdapter != null && imagesAdapter.getSelectedCount() > 0) {
                if (!isDiskUpload) {
                    new DoBackUpTask().execute();
                } else {
                    // 1 没有网络
                    if (!NetworksUtil.isNetworkAvailable(getActivity())) {
                        ToastUtil.showMessage(getActivity(), R.string.disk_no_network);
                        return;
                    }
                    // 2 WIFI
                    if (NetworksUtil.isWIFIConnected(getActivity())) {
                        srtartDiskUpload();
                    } else {
                        DialogUtil.showTipDialog(getActivity(),
                                getString(R.string.dialog_coutesy_reminder),
                                getString(R.string.disk_mobile_network_upload),
                                getString(R.string.exit_dialog_continue), getString(R.string.cancel), false,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (DialogInterface.BUTTON_POSITIVE == which) {
                                            // Only the positive button starts the upload; cancel
                                            // just closes the dialog.
                                            srtartDiskUpload();
                                        }
                                    }
                                }, false);
                    }
                }
            } else {
                // Shown both when nothing is selected and when the album list has not loaded yet
                // (adapter still null).
                ToastUtil.showMessage(context, RUtil.getString(R.string.photo_backup_select_tip));
            }
        } else if (v.getId() == R.id.select_photo_album) {
            if (!isDiskUpload) {
                Intent intent = new Intent();
                intent.setClass(context, PhotoSelectAlbumActivity.class);
                context.startActivity(intent);
                
                // Set after launching the picker so the onResume on return skips resetting the
                // selected album.
                selectViewClicked = true;
            } else {
                Intent intent = new Intent(getActivity(), DiskSelectCloudDirActivity.class);
                // Forwards the host intent's content-name extra to the folder picker under the
                // "_select" key.
                intent.putExtra("explore_session_content_name_select",
                        getActivity().getIntent().getStringExtra("explore_session_content_name"));
                startActivity(intent);
            }
        }
    }

    /**
     * The quota check runs on an IO step while a progress dialog shows. With no account info, or a
     * quota of -1, the upload starts with no check. Otherwise it proceeds only if quota minus used
     * is at least the chosen size. Example: quota 10000, used 9000, chosen 1500 gives 1000 < 1500,
     * so false and the no-space dialog appears.
     */
    private void srtartDiskUpload() {
        DiskReaperUtil.reaperUploadFileFromPicture();
        showOperationProgressDialog();
        new Job().addFirstSetp(new IoJobStep<Object, Boolean>() {

            @Override
            public Boolean execute(Object input) {
                YPUserInfo info = CloudDiskMgrImpl.getInstance().getAccountInfo();
                if (info == null || info.getQuota() == -1) {
                    // startDiskUploadReal runs on the IO step here, so expanding choosers into
                    // files stays off the UI thread.
                    startDiskUploadReal();
                    return true;
                }

                long chooseSize = 0;
                StatisticsChooseSizeTask task = new StatisticsChooseSizeTask(getActivity().getApplicationContext(),
                        ChooserUtils.getChoosers());
                try {
                    // If counting throws, chooseSize stays 0 and the space check passes.
                    chooseSize = task.getAllChoosesSize();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // True when the remaining space is greater than or equal to chooseSize; an exact
                // fit still uploads.
                Boolean result = (info.getQuota() - info.getUsed()) < chooseSize ? false : true;
                if (result) {
                    startDiskUploadReal();
                }
                return result;
            }
        }, null).addNextStep(new UiJobStep<Boolean, Void>() {
            @Override
            public Void execute(Boolean result) {
                // The dialog is dismissed before either outcome; on success the host activity
                // closes once the files are handed to DiskTaskHolder.
                hideProgressDialog();
                if (result) {
                    getActivity().finish();
                } else {
                    DialogUtil.showTipDialog(getActivity(),
                            getString(R.string.disk_file_delte_confirm_title),
                            getString(R.string.disk_sync_error_no_cloud_space),
                            getString(R.string.text_ok), null, false, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DialogUtil.dismissDialog();
                                }
                            }, false);
                }
                return null;
            }
        }).beginJob();
    }

    /**
     * Indeterminate dialog with no buttons; hideProgressDialog dismisses it in the UI step of
     * srtartDiskUpload.
     */
    private void showOperationProgressDialog() {
        DialogUtil.showAutoRunProgressBarDialog(getActivity(),
                getString(R.string.disk_file_progress_title),
                getString(R.string.disk_tip_wait_a_minute),
                null, null, null, null, false, 0);
    }

    private void hideProgressDialog() {
        DialogUtil.dismissDialog();
    }

    /**
     * Expands each adapter chooser into its chosen images and turns each image into a FileItem for
     * the current disk upload path. A chooser whose query throws only adds no images; the others
     * are still uploaded.
     */
    private void startDiskUploadReal() {
        ArrayList<FileItem> files = new ArrayList<FileItem>();
        List<ImageInfo> selectImage = new ArrayList<ImageInfo>();
        for (ImageChooser chooser : imagesAdapter.getChoosers()) {
            try {
            	selectImage.addAll(this.obtainMediaList(chooser));
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        for(ImageInfo info :selectImage){
        	FileItem item = new FileItem();
        	 item.setUploadDir(DiskStorageUtil.getUploadPath());
	         item.setDirectory(false);
	         item.setLastModifyTime(info.dateModified);
	         item.setSize(info.size);
	         String path =  info.dataPath;
	         // Splits the local path at the last slash. Example: "/sdcard/DCIM/a.jpg" gives the
	         // name "a.jpg" and the path "/sdcard/DCIM/" with a trailing slash. A path without a
	         // slash becomes the name, with "/" as the path.
	         int lastPos = path.lastIndexOf('/');
	         if (lastPos >= 0) {
	             item.setName(path.substring(lastPos + 1));
	             item.setPath(path.substring(0, lastPos + 1));
	         } else {
	         	item.setName(path);
	             item.setPath("/");
	         }
	         item.setType(StringUtils.getFileExtension(path));
	         item.setThumbExist(false);
	         // The revision is the decimal path hash followed by the modify time as a string.
	         // Example: hash 123 and time 456 give "123456".
	         item.setRev((path.hashCode()+"")+item.getLastModifyTime());
	         files.add(item);
        } 
        // Hands the whole list to the disk task holder, which receives the activity for the backup
        // task.
        DiskTaskHolder.getInstance().startBackupTask(getActivity(), files);
    }

    /**
     * Reads the chooser's album in pages of 500 and keeps the images the chooser marks as chosen.
     * The page count is total/500 + 1. Example: 1200 images gives 3 pages at offsets 0, 500 and
     * 1000; 1000 images also gives 3, with the last page at offset 1000; 0 gives one page.
     * Exceptions propagate to startDiskUploadReal.
     */
    private List<ImageInfo> obtainMediaList(ImageChooser chooser) throws JSONException, IOException, BusinessException {
        List<ImageInfo> chosenImages = new ArrayList<ImageInfo>();
        // query the album in pages of 500 images and keep only the chosen ones
        int pageCount = chooser.getAlbumTotalImageCount() / 500 + 1;
        for (int page = 0; page < pageCount; page++) {
            for (ImageInfo info : LocalMediaManagerImpl.getInstance()
                    .getMediaListByAlbum(chooser.getAlbum(), page * 500, 500)) {
                if (chooser.isChoseImage(info)) {
                    chosenImages.add(info);
                }
            }
        }
        return chosenImages;
    }

    /**
     * Read by onClick, updateSelectAlbum and initOperationLayout. It is copied into the adapter
     * only when the adapter is created, so it must be set before the first album list loads.
     */
    private boolean isDiskUpload = false;
    
    public void setDiskUpload(boolean isDiskUpload) {
        this.isDiskUpload = isDiskUpload;
    }
    
    /**
     * onFinish may run off the UI thread, so all view work is posted to it. Null data or an empty
     * list shows the empty view; otherwise the adapter is (re)bound, every group is expanded and
     * the check-all button shown.
     */
    private PreloadTask.PreloadCallback queryAlbumsCallBack = new PreloadTask.PreloadCallback() {
        @Override
        public void onFinish(final PreloadTask.PreloadData data) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (data.data != null) {
                        // Unchecked cast: the data comes from the display() preloader, which
                        // returns getTimelineAlbumList().
                        List<Album> albums = (List<Album>) data.data;
                        if (imagesAdapter == null) {
                            imagesAdapter = new SelectablePhotoListAdapter(context, localQueryTask, imageLoadTask, true);
                            imagesAdapter.setDiskUpload(isDiskUpload);
                        }
                        // Reloads replace the groups on the existing adapter, and the listeners
                        // are set again each time.
                        imagesAdapter.setGroupData(albums);
                        imagesAdapter.setOnGroupCheckClickListener(new PhotoListAdapter.OnCheckClickListener() {
                            
                            @Override
                            public void onCheckClick(Album album) {
                                updateOperationState();
                            }
                        });
                        imagesAdapter.setOnImageClickListener(new LenovoExpandableListAdapter.OnImageClicklistener() {
                            
                            @Override
                            public void onImageClick(Album album, int location) {
                                updateOperationState();
                            }
                        });
                        imagesAdapter.setOnImageLongClickListener(new LenovoExpandableListAdapter.OnImageLongClicklistener() {
                            
                            @Override
                            public void onImageLongClick(Album album, ImageInfo image, int location) {
                                Intent intent = new Intent(context, LocalPhotosSingleActivity.class);
                                intent.putExtra("album_id", album.albumId);
                                
                                // The viewer position is the sum of image counts of the groups
                                // before this album, in list order, plus the tapped index.
                                // Example: groups of 5 and 3 images with index 2 tapped in the
                                // second gives 7. If no group id matches, every group's count is
                                // added.
                                int localIndex = 0;
                                for (Album group : albums) {
                                    if (TextUtils.equals(group.albumId, album.albumId)) {
                                        break;
                                    }
                                    localIndex += group.getImagesCount();
                                }
                                
                                intent.putExtra("touch_photo_position", localIndex + location);
                                intent.putExtra("is_cloud", false);
                                intent.putExtra("type_photo", 1);
                                
                                // The holder receives the whole list so the single-photo screen
                                // can use the flat position computed above.
                                LocalAlbumHolder.setCurrentAlbums(albums);
                                startActivity(intent);
                            }
                        });
                        imageList.setListAdapter(imagesAdapter);
                        imageList.setOnScrollListener(imagesAdapter);
                        
                        // 是否有数据
                        if (albums != null && albums.size() > 0) {
                            // Every group is expanded, since user expansion was disabled in
                            // initView.
                            for (int i = 0; i < albums.size(); i++) {
                                imageList.expandGroup(i);
                            }
                            showCheckAllButton(true);
                            imageList.displayContentView();

                            // Refreshes the button and album bar so a selection kept in a reused
                            // adapter shows after a reload.
                            updateOperationState();
                        } else {
                            // This empty view is for a non-null but empty list; the outer else
                            // covers null data.
                            imageList.displayEmptyView(true);
                        }
                    } else {
                        imageList.displayEmptyView(true);
                    }
                }
            });
        }
    };

    /**
     * Used by the list's network-error view: refresh reruns display(), settings opens the system
     * network settings.
     */
    private CommonContainerView.OnNetErrorClickListener onDisplayListener = new CommonContainerView.OnNetErrorClickListener() {
        @Override
        public void onNetRefresh() {
            display();
        }
        
        @Override
        public void onNetSet() {
            NetworksUtil.opentNetworkSettingActivity(getActivity());
        }
    };


    @Override
    public void onStart() {
        super.onStart();
        // The flag is cleared before display() so one request causes exactly one reload.
        if(SettingTools.readBoolean("CHECK_RELOAD_CLOUD_PHOTO", false)){
            SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_PHOTO", false);
            display();
        }
    }

    /**
     * Resets the screen to loading, with the check-all button and operation bar hidden, then asks
     * PreloadTask for the "PRELOAD_TYPE_LOCAL_PHOTO" data. The preloader body fetches the timeline
     * album list, and queryAlbumsCallBack receives the result.
     */
    protected void display() {
        showCheckAllButton(false);
        imageList.displayLoadingView();
        operationLayout.setVisibility(View.GONE);

        PreloadTask.getInstance().startLoad("PRELOAD_TYPE_LOCAL_PHOTO", new PreloadTask.Preloader() {
            @Override
            public Object onPreload() {
                return LocalMediaManagerImpl.getInstance().getTimelineAlbumList();
            }
        }, queryAlbumsCallBack);
    }

    /**
     * For callers outside this class; needs the adapter to exist, so it is only usable after the
     * album list has loaded.
     */
    public List<ImageChooser> getBackupChoosers() {
        return imagesAdapter.getChoosers();
    }

    /**
     * The album resolved by the last updateSelectAlbum, or the auto album before any resolution.
     */
    public Album getBackupAlbum() {
        return targetAlbum;
    }

    /**
     * Checks login for the photo service. On success it only calls refreshCloudSpace on the host,
     * when the host is PhotosBackupActivity, passing the timeline click and finish event keys.
     * Failure and an unreachable server are tracked with codes 4 and 5.
     */
    private void backup() {
        LogHelper.d(TAG, "backup");
        
        new LoginAuthenticator(this.context).hasLogin("photo.cloud.lps.lenovo.com", new LoginAuthenticator.Callback() {
            
            @Override
            public void onSuccess(String account, String sessionid) {
                if (context instanceof PhotosBackupActivity) {
                    ((PhotosBackupActivity) context).refreshCloudSpace(true,
                            "V1_PHOTO_BACKUP_MAINPAGE_TIMELINE_CLICK",
                            "V1_PHOTO_BACKUP_MAINPAGE_TIMELINE_FINISH");
                }
                
            }
            
            @Override
            public void onFail(int errorCode, String error) {
                LcpConfigHub.init().getTrackService()
                        .trackClickEvent("V1_PHOTO_BACKUP_MAINPAGE_TIMELINE_CLICK", 4);
                
            }
            
            @Override
            public void onServerUnReachable() {
                LcpConfigHub.init().getTrackService()
                .trackClickEvent("V1_PHOTO_BACKUP_MAINPAGE_TIMELINE_CLICK", 5);
            }
        });
    }

    /**
     * Applied and recorded only while the fragment is visible; a call made while hidden is ignored
     * and leaves the stored state unchanged.
     */
    private void showCheckAllButton(boolean isShow) {
        if (isVisible()) {
            context.showTopRightImageBtn(isShow);
            isShowCheckAllButton = isShow;
        }
    }
    
    private void updateOperationState() {
        // Skipped when detached, because initOperationLayout calls getString, which a Fragment
        // cannot do without a host.
        if (!isAdded()) {
            return;
        }

        int selectedCount = imagesAdapter.getSelectedCount();

        initOperationLayout(selectedCount);
    }

    /**
     * With a selection it shows the album bar, puts the count in the button label and sets the
     * host's check-all to true only when everything is selected. With none it hides the bar and
     * clears check-all. Disk mode still shows the count label (with 0), while photo mode shows the
     * plain backup text.
     */
    private void initOperationLayout(int selectedCount) {
        operationLayout.setVisibility(View.VISIBLE);
        if (selectedCount > 0) {
            showSelectAlbumlayout();
            if (isDiskUpload) {
                backupButton.setText(getString(R.string.disk_local_upload_btn, imagesAdapter.getSelectedCount()));
            } else {
                backupButton.setText(getString(R.string.backup_app_button_text, imagesAdapter.getSelectedCount()));
            }
            if (imagesAdapter.isSelectedAll()) {
                context.setChecked(true);
            } else {
                context.setChecked(false);
            }
        } else {
            hideSelectAlbumlayout();
            if (isDiskUpload) {
                backupButton.setText(getString(R.string.disk_local_upload_btn, imagesAdapter.getSelectedCount()));
            } else {
                backupButton.setText(getString(R.string.action_backup));
            }
            context.setChecked(false);
        }
    }

    @Override
    public void toggleChecked() {
        if (this.imagesAdapter != null) {

            // Flips the select-all state: if everything is selected, this clears it; otherwise it
            // selects all. Then it refreshes the bar and label.
            this.imagesAdapter.setCheckAll(!imagesAdapter.isSelectedAll());

            updateOperationState();
        }
    }

    public SelectablePhotoListAdapter getAdapter() {
        return imagesAdapter;
    }

    @Override
    public void showCheckAllButton() {
        // Lets the host re-apply the state last recorded while visible.
        showCheckAllButton(isShowCheckAllButton);
    }
    
    /**
     * Shows a loading dialog, checks server reachability in the background, then chooses a path.
     * On Wi-Fi it calls backup(); on mobile data it asks whether to continue or open settings; if
     * the server is unreachable it offers the network settings, unless the host is finishing.
     */
    private class DoBackUpTask extends AsyncTaskEx<Void, Void, Boolean> {
        /**
         * Holds the reachability result; a thrown exception counts as unreachable.
         */
        boolean isCoon = false;

        DoBackUpTask() {
            LogHelper.d(TAG, "creat DoBackUpTask");

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogUtil.showProgressDialog(context, "",
                    RUtil.getString(R.string.loading_dialog_text),
                    null, null, true);
        }

        @Override
        protected Boolean doInBackground(Void... arg) {
            LogHelper.d(TAG, "DoBackUpTask.doInbackground");
            try {
                isCoon = NetWorkUtil.isServerReachable();
            } catch (Exception e) {
                isCoon = false;
            }
            return isCoon;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LogHelper.d(TAG, "DoBackUpTask.onPostExecute");
            super.onPostExecute(result);
            // The application context is used only to resolve dialog strings; the dialogs
            // themselves attach to the host context.
            final Context c = ApplicationUtil.getAppContext();

            if (result) {
                boolean isWifi = Networks.isWIFI(context);
                if (isWifi) {
                    backup();
                } else {
                    DialogUtil.showTipDialog(context,
                            c.getString(R.string.cloud_space_not_enough),
                            c.getString(R.string.photo_backup_dialog_wifi_model),
                            c.getString(R.string.exit_dialog_continue),
                            c.getString(R.string.photo_dialog_setting_net),
                            false, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        DialogUtil.dismissDialog();
                                        DialogUtil.showProgressDialog(context, "",
                                                c.getString(R.string.loading_dialog_text),
                                                null, null, true);
                                        // Continuing on mobile data turns off the photo Wi-Fi-only
                                        // upload rule before backup() runs, after the tip is
                                        // replaced by a loading dialog.
                                        UploadRuleUtil.setJustWifi(
                                                UploadRuleUtil.PHOTO, false);
                                        backup();

                                    } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                                        // Choosing settings opens network settings, closes the
                                        // dialog and tracks code 1 without starting a backup.
                                        NetworksUtil
                                                .opentNetworkSettingActivity(context);
                                        DialogUtil.dismissDialog();
                                        LcpConfigHub
                                                .init()
                                                .getTrackService()
                                                .trackClickEvent(
                                                        "V1_PHOTO_BACKUP_MAINPAGE_TIMELINE_CLICK",
                                                        1);
                                    }
                                }
                            }, true, false);
                }

            } else {
                // The dialog is skipped when the host is finishing, but code 5 is tracked either
                // way.
                if (!context.isFinishing()) {
                    DialogUtil.showTipDialog(context,
                            c.getString(R.string.net_title),
                            c.getString(R.string.net_not_connect),
                            c.getString(R.string.netsetting),
                            c.getString(R.string.cancel),
                            false, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        NetworksUtil
                                                .opentNetworkSettingActivity(context);

                                    }

                                    DialogUtil.dismissDialog();
                                }
                            }, false);
                }

                LcpConfigHub.init().getTrackService().trackClickEvent(
                        "V1_PHOTO_BACKUP_MAINPAGE_TIMELINE_CLICK", 5);
            }
        }

    }
}
