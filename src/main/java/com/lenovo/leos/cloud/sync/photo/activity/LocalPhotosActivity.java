/*
 * Shows the photos of one local album in a selectable grid and sends the checked photos either to
 * cloud photo backup or, when the intent's disk-upload flag is set, to a cloud-disk upload folder.
 * onCreateBody fixes the mode, creates the query and load tasks and calls display(), which builds
 * the grid adapter once; the adapter's check-count callback drives setCheckCount, which slides the
 * target bar in or out and updates the bottom button. Backup runs DoBackUpTask (server and Wi-Fi
 * checks), then a login check, then RefreshCloudSpaceTask, which compares the selected size with
 * free cloud space before realBackup starts PhotoSyncStateActivity. Disk upload checks network and
 * quota in a background Job, then turns the selected images into FileItems for DiskTaskHolder.
 * targetAlbum, selectionState, isDiskUpload and imagesAdapter are shared by all these paths.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.ex.AsyncTaskEx;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudImageManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.LocalAlbumHolder;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.v3.PhotoSyncStateActivity;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.pipeline.IoJobStep;
import com.lenovo.leos.cloud.sync.common.pipeline.Job;
import com.lenovo.leos.cloud.sync.common.pipeline.UiJobStep;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.LenovoExpandableListAdapter;
import com.lenovo.leos.cloud.sync.common.view.v54.BottomWebViewDialogFragment;
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack;
import com.lenovo.leos.cloud.sync.disk.activity.DiskSelectCloudDirActivity;
import com.lenovo.leos.cloud.sync.disk.manager.impl.CloudDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.mode.FileItem;
import com.lenovo.leos.cloud.sync.disk.mode.YPUserInfo;
import com.lenovo.leos.cloud.sync.disk.session.ExploreStack;
import com.lenovo.leos.cloud.sync.disk.task.DiskTaskHolder;
import com.lenovo.leos.cloud.sync.disk.util.DiskReaperUtil;
import com.lenovo.leos.cloud.sync.disk.util.DiskStorageUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.StatisticsChooseSizeTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;
import com.lenovo.leos.cloud.sync.photo.util.PhotoAutoBackupUtils;
import com.lenovo.leos.cloud.sync.photo.view.LocalPhotoGridAdapter;
import com.lenovo.leos.cloud.sync.photo.view.PhotoGridAdapter;
import com.lenovo.leos.cloud.sync.photo.view.RecycleViewCompnentV52;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class LocalPhotosActivity extends BaseActivity implements View.OnClickListener,PagedPhotoHelper.LoadingListener{

	public static final String TAG = "LocalPhotosActivity";

	
	/**
	 * Key under which onSaveInstanceState stores the album being shown.
	 */
	public static final String RELOAD_ALBUM_ID = "RELOAD_ALBUM_ID";
	/**
	 * Boolean intent extra read in onCreateBody; true switches every branch in this activity to
	 * the cloud-disk upload path.
	 */
	public static final String EXTRA_IS_DISK_UPLOAD = "RELOAD_ALBUM_ID";

	/**
	 * Filled from UserSpaceUtil.getCloudSize in RefreshCloudSpaceTask; zero or negative results,
	 * including -1 on failure, are stored as 0.
	 */
	private long availableCloudSpace = 0;
	private long totalCloudSpace = 0;
	/**
	 * Two copies of the target bar exist: this static layout and an animated overlay copy;
	 * showSelectAlbumlayout slides the overlay in and then swaps it for the static one.
	 */
	private View selectAlbumlayout;
	private View selectAlbumAnimlayout;
	private TextView selectAlbumName;
	private TextView selectAlbumAnimName;
	private View uploadIcon;
	private View uploadIconAnim;
	private View selectView;
	/**
	 * True while the slide-in animation runs, so a second show request during it is ignored; reset
	 * in onAnimationEnd.
	 */
	private boolean isSelectAnimRun = false;
	/**
	 * Backup destination. It starts as the auto album, is replaced by the album updateSelectAlbum
	 * resolves, and is passed to PhotoSyncStateActivity by realBackup.
	 */
	private Album targetAlbum = AlbumUtils.getAutoAlbum();
	/**
	 * Set by setCheckCount; decides whether the overlay bar is made visible when the slide-in
	 * starts.
	 */
	private boolean showSelected = false;
	private RecycleViewCompnentV52 photoComponent;
	private LocalPhotoGridAdapter imagesAdapter;
	private MediaQueryTask imageQueryTask;
	private ImageLoadTask imageLoadTask;
	/**
	 * Album currently in the grid, read from CloudAlbumHolder by display() and saved in
	 * onSaveInstanceState.
	 */
	private Album album;
	/**
	 * Set when the album picker is opened so the next onResume keeps the album chosen there
	 * instead of overwriting it with targetAlbum.
	 */
	private boolean selectViewClicked;
	/**
	 * Whether check boxes are shown. Only updatePhotosStatus changes it, and the back key leaves
	 * this state before it closes the activity.
	 */
	private boolean selectionState = false;
	
	private boolean isDiskUpload = false;
	
	/**
	 * Order matters: isDiskUpload must be read before initSelectAlbumView, whose updateSelectAlbum
	 * branches on it, and both tasks and photoComponent must exist before display() builds the
	 * adapter. In backup mode the shared selected album is first reset to targetAlbum, which at
	 * this point is the auto album.
	 */
	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		setContentView(R.layout.v4_photo_local_items);
		isDiskUpload = getIntent().getBooleanExtra(EXTRA_IS_DISK_UPLOAD, false);
		if(isDiskUpload){
		    init();
		}else{
		    AlbumUtils.setSelectedAlbum(targetAlbum);
		}
		initSelectAlbumView();	    
		imageLoadTask = TaskFactory.getLocalImageLoadTask(getBaseContext());
		imageQueryTask = TaskFactory.getLocalMediaQueryTask(getBaseContext());
		photoComponent = (RecycleViewCompnentV52) this.findViewById(R.id.photo_backup_compnent);
		// Toggles check-all: if every photo is checked, all are unchecked, otherwise all are
		// checked. display() hides this button first and shows it again only after the adapter has
		// been created.
		setOnClickTopRightImagelistener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 全选
				imagesAdapter.checkAll(!imagesAdapter.isCheckAll());
				setCheckCount();
			}
		});
		
		// The bottom button's listener is this activity; onClick tells it apart by
		// R.id.bottom_left_btn.
		initBottomBtn(getString(R.string.action_backup), this);
		
		display();
	}
	
    /**
     * Disk mode only: if the intent carries a serialized explore session, the upload path becomes
     * that session's real path, otherwise the default upload path is set up.
     */
    private void init() {
        String uploadLocalPath = getIntent().getStringExtra("explore_session_content_name");
        if(uploadLocalPath != null){
            ExploreStack stack = ExploreStack.readFromString(uploadLocalPath);
            DiskStorageUtil.setUploadPath(stack.toRealPathString(true));
        } else {
            DiskStorageUtil.initUploadPath();
        }
    }

	private void initSelectAlbumView() {
		selectAlbumlayout = findViewById(R.id.photo_album_select_layout);
		selectAlbumName = (TextView) findViewById(R.id.album_name);
		uploadIcon = findViewById(R.id.tip_upload_icon);
		selectView = findViewById(R.id.photo_select_album);
		// The static bar starts hidden and appears only through showSelectAlbumlayout.
		selectAlbumlayout.setVisibility(View.GONE);
		selectView.setOnClickListener(this);
		selectAlbumAnimlayout = findViewById(R.id.photo_album_select_layout_anim);
		selectAlbumAnimName = (TextView) findViewById(R.id.album_name_anim);
		uploadIconAnim = findViewById(R.id.tip_upload_icon_anim);
		updateSelectAlbum();
	}
	
	/**
	 * In backup mode the album is resolved on an IO step and shown on a UI step; in disk mode the
	 * upload path text is shown right away with no background work.
	 */
	private void updateSelectAlbum() {
	    if(!isDiskUpload){
		    new Job().addFirstSetp(new IoJobStep<Object, Album>(){
		        public Album execute(Object input) {
		            Album newAlbum = null;
		            Album autoAlbum = AlbumUtils.getDefaultAlbum();
		            Album selectedAlbum = AlbumUtils.getSelectedAlbum();
		            // The do/while(false) block lets each break skip the remaining checks. A
		            // selected album is kept if it is the auto album or equals the default album,
		            // otherwise it is looked up in the cloud album list.
		            do{
		                if(AlbumUtils.isAutoAlbum(selectedAlbum)) {
		                    newAlbum = selectedAlbum;
		                    break;
		                }
		                if(selectedAlbum.equals(autoAlbum)) {
		                    newAlbum = autoAlbum;
		                    break;
		                }
		                try {
		                    // Network call; if it throws, the error is logged and the fallback
		                    // below applies.
		                    List<Album> list = CloudImageManagerImpl.getInstance(ContextUtil.getContext()).getAlbumList();
		                    for(Album al : list) {
		                        if(selectedAlbum.equals(al)) {
		                            newAlbum = al;
		                            break;
		                        }
		                    }
		                } catch (Exception e) {
		                    LogUtil.e(e);
		                }
		                // Example: an album that no longer appears in the cloud list, or a failed
		                // list fetch, leaves newAlbum null, so the default album is used.
		                if(newAlbum == null) {
		                    newAlbum = autoAlbum;
		                }
		            }while(false);
		            return newAlbum;
		        }
		    }, null).addNextStep(new UiJobStep<Album, Object>(){
		        public Object execute(Album newAlbum) {
		            // targetAlbum changes only here on the UI step, so realBackup uses the
		            // resolved album once this step has run.
		            targetAlbum = newAlbum;
		            if(AlbumUtils.isAutoAlbum(newAlbum)) {
		                selectAlbumAnimName.setText(R.string.photo_backup_auto_album);
                        selectAlbumName.setText(R.string.photo_backup_auto_album);
		                // The animated copy shows the upload icon, as the static layout does.
		                uploadIconAnim.setVisibility(View.VISIBLE);
		            } else {
		                selectAlbumAnimName.setText(newAlbum.albumName);
                        selectAlbumName.setText(newAlbum.albumName);
		                uploadIconAnim.setVisibility(View.VISIBLE);
		            }
		            return null;
		        }
		    }).beginJob();
	    }else{
	        selectAlbumAnimName.setText(DiskStorageUtil.getUploadPathText());
	            selectAlbumName.setText(DiskStorageUtil.getUploadPathText());
	    }
	}
	
	/**
	 * Returns early if the static bar is already visible or the slide-in is running. Otherwise it
	 * animates the overlay copy and, at the end, shows the static bar and hides the overlay.
	 */
	private void showSelectAlbumlayout(){
	    if(selectAlbumlayout.getVisibility()==View.VISIBLE){
	        return;
	    }
	    if(isSelectAnimRun ){
	        return;
	    }else{
	        isSelectAnimRun = true;
	    }
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.common_bottom_in);
	      if(anim!=null){
	          anim.setAnimationListener(new Animation.AnimationListener() {
	            
	            @Override
	            public void onAnimationStart(Animation animation) {
	                // When selection mode is entered with nothing checked, showSelected is false,
	                // so the overlay stays hidden during the slide; the static bar still appears
	                // when the animation ends.
	                if(showSelected){
	                    selectAlbumAnimlayout.setVisibility(View.VISIBLE);
	                }
	            }
	            
	            @Override
	            public void onAnimationRepeat(Animation animation) {
	                
	            }
	            
	            @Override
	            public void onAnimationEnd(Animation animation) {
	                selectAlbumlayout.setVisibility(View.VISIBLE);
	                selectAlbumAnimlayout.setVisibility(View.GONE);
	                isSelectAnimRun = false;
	            }
	        });
	        // Cancels any animation still attached to the overlay before the new one starts.
	        selectAlbumAnimlayout.clearAnimation();
	        selectAlbumAnimlayout.startAnimation(anim); 
	    }
	}
	
	/**
	 * Does nothing if the static bar is already gone. It has no running-animation guard, and it
	 * hides the view immediately after starting the slide-out.
	 */
	private void hideSelectAlbumlayout(){
	    if(selectAlbumlayout.getVisibility()==View.GONE){
	        return;
	    }
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.common_bottom_out);
	    selectAlbumlayout.clearAnimation();
	    selectAlbumlayout.startAnimation(anim);
	    selectAlbumlayout.setVisibility(View.GONE);
	}
	
	/**
	 * 备份到云
	 */
	protected void backup() {
	    countChooserSize();
	}

	/**
	 * On a successful login check, RefreshCloudSpaceTask runs in backup mode, measures the
	 * selected size and decides whether to back up. Login failure and an unreachable server are
	 * only tracked; no message is shown here.
	 */
	private void countChooserSize() {
        LoginAuthenticator loginAuthenticator = new LoginAuthenticator(this);
        loginAuthenticator.hasLogin("photo.cloud.example", new LoginAuthenticator.Callback() {
            @Override
            public void onSuccess(String userName, String token) {
                RefreshCloudSpaceTask refreshTask = new RefreshCloudSpaceTask();
                refreshTask.execute(true);
            }

            @Override
            public void onFail(int code, String errorMsg) {
                LcpConfigHub.init().getTrackService().trackClickEvent("V1_PHOTO_BACKUP_MAINPAGE_ALBUM_CLICK", 4);
            }

            @Override
            public void onServerUnReachable() {
                LcpConfigHub.init().getTrackService().trackClickEvent("V1_PHOTO_BACKUP_MAINPAGE_ALBUM_CLICK", 5);
            }
        });
    }

	/**
	 * 刷新云空间相应数据
	 */
	public void refreshCloudSpace(boolean isBackup) {
		new RefreshCloudSpaceTask().execute(isBackup);
	}
	
	/**
	 * 真正开始备份
	 */
	private void realBackup() {
		DialogUtil.dismissDialog();
		// Sets the sync-screen flag when photos are selected and the total backup flag is not yet
		// set.
		if(imagesAdapter.getSelectedCount() > 0 && !PhotoAutoBackupUtils.getBackupTotalFlag()){
			//首次备份设置
			SettingTools.saveBoolean("SHOULD_SHOW_PHOTO_SYNC", true);
		}
		Intent intent = new Intent(this, PhotoSyncStateActivity.class);
		intent.putExtra("data_is_backup", true);
		intent.putExtra("PROBLEM_RESOVLER_TRACK_TYPE", "V1_PHOTO_BACKUP_MAINPAGE_ALBUM_FINISH");
		intent.putExtra("TRACK_CLICK_EVENT", "V1_PHOTO_BACKUP_MAINPAGE_ALBUM_CLICK");
		intent.putExtra("extra_key_album", (Serializable) targetAlbum);
		// The selection travels through a static holder rather than the intent, so it must be set
		// before startActivity.
		ChooserUtils.setPassChooser(imagesAdapter.getChoosers());

		
		startActivity(intent);
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Reloads the grid only when the stored CHECK_RELOAD_CLOUD_PHOTO flag is true; otherwise
		// the existing adapter and its checks are kept.
		if(SettingTools.readBoolean("CHECK_RELOAD_CLOUD_PHOTO", false)){
			display();
		}
	}
	

	
	/**
	 * 设置选中数
	 */
	private void setCheckCount() {
	    if(isDiskUpload && imagesAdapter.getSelectedCount() == 0){
            showSelected = false;
	        hideSelectAlbumlayout();
	        
	        if(isDiskUpload) {
	            setBottomLeftBtnText(getString(R.string.disk_local_upload_btn, imagesAdapter.getSelectedCount()));
	        } else {
	            setBottomLeftBtnText(getString(R.string.action_backup));
	        }
	        setChecked(false);
	    }else{
	        if(imagesAdapter.getSelectedCount() > 0 ){
	            showSelected = true;
	            showSelectAlbumlayout();
            }
            
            if(isDiskUpload) {
                setBottomLeftBtnText(getString(R.string.disk_local_upload_btn, imagesAdapter.getSelectedCount()));
            } else {
                setBottomLeftBtnText(getString(R.string.backup_app_button_text,imagesAdapter.getSelectedCount()));
            }
    
            if (imagesAdapter.isCheckAll()) {
                setChecked(true);
            } else {
                setChecked(false);
            }
	    }
	}
	
	/**
	 * 显示界面内容
	 */
	protected void display() {
		// 文件夹列表右上角图片界面
		showTopRightImageBtn(false);
		
		// 显示等待界面
		photoComponent.displayLoadingView();
		// 隐藏底部
		this.showBottomLayout(false);

		album = getAlbum();

		if (album != null) {
			setTitle(album.albumName);
			// Resets the album's offset, pending count and image list so paging starts again from
			// the first image.
			clearAlbumInfo(album);

			// reload adapter
			if (imagesAdapter == null) {
				imagesAdapter = new LocalPhotoGridAdapter(getBaseContext(), imageQueryTask, imageLoadTask);
				imagesAdapter.setDiskUpload(isDiskUpload);
				imagesAdapter.setLoadingListener(this);
				// Every check change in the grid flows through here, which keeps the bar, button
				// label and check-all state in step with the adapter.
				imagesAdapter.setOnCheckNumberChangeListener(new PhotoGridAdapter.OnCheckNumberChangedListener() {
					@Override
					public void change() {
						setCheckCount();
						setChecked(imagesAdapter.isCheckAll());
					}
				});
				// Opens the single-photo viewer at the tapped position. The album goes through
				// LocalAlbumHolder as a one-item list, and the intent carries only its id and the
				// position.
				imagesAdapter.setOnImageLongClickListener(new LenovoExpandableListAdapter.OnImageLongClicklistener() {
					@Override
					public void onImageLongClick(Album album, ImageInfo imageInfo, int position) {
						
					        //统计点击照片的次数，不管照片是否保定，只是纯粹的点击。
						V5TraceEx.INSTANCE.clickEvent("__PHOTO__", "PhotoAlbum", "Click_Photo", "1",String.valueOf(imageInfo._id), null);
						Intent viewIntent = new Intent(LocalPhotosActivity.this, LocalPhotosSingleActivity.class);
						viewIntent.putExtra("album_id", album.albumId);
						viewIntent.putExtra("touch_photo_position", position);
						viewIntent.putExtra("is_cloud", false);
						viewIntent.putExtra("type_photo", 2);

						List<Album> albums = new ArrayList<Album>();
						albums.add(album);
						LocalAlbumHolder.setCurrentAlbums(albums);
						
						startActivity(viewIntent);
					}
				});
                // A long press enters selection mode.
                imagesAdapter.setOnLongClickListener(new PhotoGridAdapter.OnLocalImageLongClicklistener() {
			
                    @Override
                    public void onImageLongClick() {
                        updatePhotosStatus(true);
                    }
                });

			}
			imagesAdapter.setAlbum(album);
			photoComponent.setListAdapter(imagesAdapter);
			photoComponent.displayForHasPhotos();

			// set bottom layout visible.
			this.showBottomLayout(true);
			showTopRightImageBtn(true);
			// Brings the bar and button in line with whatever the adapter already reports as
			// selected.
			setCheckCount();
		} else {
			Log.e(TAG, "intent.getSerializableExtra(PhotoConstant.BUNDLE_ALBUM) is null");
		}
	}

	// 初始化数据
	private void clearAlbumInfo(Album album) {
		album.offset = 0;
		album.pendingCount = 0;
		album.imagesList = new LinkedList<ImageInfo>();
	}

	/**
	 * 获得当前相册
	 */
	private Album getAlbum() {
		Album currentAlbum = null;
		try {
			currentAlbum = CloudAlbumHolder.getCurrentAlbum();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentAlbum;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(!selectViewClicked){
			AlbumUtils.setSelectedAlbum(targetAlbum);
		}
		selectViewClicked = false;
		updateSelectAlbum();
		updatePhotosStatus(false);
	};

		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(selectionState){
				updatePhotosStatus(false);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (album != null) {
			outState.putSerializable(RELOAD_ALBUM_ID, album);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.bottom_left_btn){
			// The displayed label doubles as state: updatePhotosStatus(false) sets this text, and
			// this check reads it back.
			if(getBottomLeftBtnText().toString().equalsIgnoreCase(getResources().getString(R.string.v53_batch_process))){
				updatePhotosStatus(true);
				ToastUtil.showMessage(this, getString(R.string.photo_backup_select_tip));
				return;
			}
			
		if(null != imagesAdapter && imagesAdapter.getSelectedCount() > 0){
		    if(!isDiskUpload){
		        DoBackUpTask backUpTask=new DoBackUpTask();
		        backUpTask.execute();
		    }else {
		        if (!NetworksUtil.isNetworkAvailable(this)) {
		            ToastUtil.showMessage(this, R.string.disk_no_network);
		            return;
		        }
                if(!NetworksUtil.isWIFIConnected(this)) {
		                DialogUtil.showTipDialog(this, getString(R.string.dialog_coutesy_reminder),
		                        getString(R.string.disk_mobile_network_upload),
		                        getString(R.string.exit_dialog_continue), getString(R.string.cancel), false,
		                        new DialogInterface.OnClickListener() {
		                            @Override
		                            public void onClick(DialogInterface dialog, int which) {
		                                if (which == DialogInterface.BUTTON_POSITIVE) {
		                                    srtartDiskUpload();
		                                }
		                            }
		                        }, false);
		            } else {
		                srtartDiskUpload();
		            }
		    }		
		} else {
			ToastUtil.showMessage(this, getString(R.string.photo_backup_select_tip));
		}
		} else if(v.getId() == R.id.photo_select_album){
		    if(!isDiskUpload){
    			Intent intent = new Intent();
    			intent.setClass(this,PhotoSelectAlbumActivity.class);
    			startActivity(intent);
    			// Read by onResume so the picker's choice is not overwritten by targetAlbum.
    			selectViewClicked = true;
		    }else{
		        Intent selectIntent = new Intent(this, DiskSelectCloudDirActivity.class);
		        // Passes the same explore session this activity received, so the folder picker
		        // starts from the current upload location.
		        selectIntent.putExtra("explore_session_content_name_select", getIntent().getStringExtra("explore_session_content_name"));
		        startActivity(selectIntent);
		    }
		}
	}

	/**
	 * Records the upload, shows a progress dialog and checks quota on an IO step; the UI step
	 * hides the dialog and then finishes with RESULT_OK or shows a no-space dialog.
	 */
	private void srtartDiskUpload() {
	    DiskReaperUtil.reaperUploadFileFromPicture();
	    showOperationProgressDialog();
	    new Job().addFirstSetp(new IoJobStep<Object, Boolean>(){
            @Override
            public Boolean execute(Object input) {
                Boolean check = false;
                YPUserInfo userInfo = CloudDiskMgrImpl.getInstance().getAccountInfo();
                // A missing account or a quota of -1 counts as enough space. In that case the
                // upload task is started without a size check, and the activity finishes with
                // RESULT_OK.
                if (userInfo == null || userInfo.getQuota() == -1) {
                    check = true;
                    startDiskUploadReal();
                } else {
                    long totalSize = 0;
                    StatisticsChooseSizeTask task = new StatisticsChooseSizeTask(getApplicationContext(), ChooserUtils.getChoosers());
                    try {
                        totalSize = task.getAllChoosesSize();
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    // Example: quota 100, used 90, selected 15: free space 10 is less than 15, so
                    // check is false and nothing is uploaded. Free space equal to the size passes.
                    // If size counting throws, totalSize stays 0 and the check passes whenever
                    // used does not exceed quota.
                    check = (userInfo.getQuota() - userInfo.getUsed()) < totalSize ? false : true;
                    if(check) {
                        startDiskUploadReal();
                    }
                }
                return check;
            }
	    }, null).addNextStep(new UiJobStep<Boolean, Void>(){
	        @Override
	        public Void execute(Boolean input) {
	            hideProgressDialog();
	            if (input) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    DialogUtil.showTipDialog(LocalPhotosActivity.this,
                            getString(R.string.disk_file_delte_confirm_title), getString(R.string.disk_sync_error_no_cloud_space),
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
     * Closed by hideProgressDialog in the UI step of srtartDiskUpload.
     */
    private void showOperationProgressDialog() {
        DialogUtil.showAutoRunProgressBarDialog(this, getString(R.string.disk_file_progress_title),
                getString(R.string.disk_tip_wait_a_minute), null, null, null, null, false, 0);
    }

    private void hideProgressDialog() {
        DialogUtil.dismissDialog();
    }
    
	/**
	 * Collects the checked images of every chooser; a chooser whose listing throws is logged and
	 * skipped. Each image becomes a non-directory FileItem aimed at the current upload path. The
	 * list is handed to DiskTaskHolder, which starts the upload.
	 */
	private void startDiskUploadReal() {
        ArrayList<FileItem> list = new ArrayList<FileItem>();
        List<ImageInfo> mediaList = new ArrayList<ImageInfo>();
        for (ImageChooser chooser : imagesAdapter.getChoosers()) {
            try {
                mediaList.addAll(obtainMediaList(chooser));
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        for (ImageInfo imageInfo : mediaList) {
            FileItem item = new FileItem();
            item.setUploadDir(DiskStorageUtil.getUploadPath());
            item.setDirectory(false);
            item.setLastModifyTime(imageInfo.dateModified);
            item.setSize(imageInfo.size);
            String name = imageInfo.dataPath;
            // Splits the file path at the last '/': "/sdcard/DCIM/a.jpg" gives name "a.jpg" and
            // path "/sdcard/DCIM/"; a path with no slash keeps the whole string as the name and
            // uses "/" as the path.
            int p = name.lastIndexOf('/');
            if(p>=0){
                item.setName(name.substring(p+1));
                item.setPath(name.substring(0, p+1));
            }else{
                item.setName(name);
                item.setPath("/");
            }
            item.setType(StringUtils.getFileExtension(name));
            item.setThumbExist(false);
            // The revision is the path's hash code followed by the modify time, joined as text:
            // hash -42 and time 1000 give "-421000".
            item.setRev(String.valueOf(name.hashCode()) + item.getLastModifyTime());
            list.add(item);
        }

        if(imagesAdapter.getSelectedCount() > 0 && !PhotoAutoBackupUtils.getBackupTotalFlag()){
			//首次备份设置
			SettingTools.saveBoolean("SHOULD_SHOW_PHOTO_SYNC", true);
		}
        DiskTaskHolder.getInstance().startBackupTask(LocalPhotosActivity.this, list);
    }
	
	/**
	 * Reads the album in pages of 500 and keeps only the images the chooser marks as chosen. Page
	 * count is total/500 + 1: 1200 images give 3 pages at offsets 0, 500 and 1000; exactly 1000
	 * also gives 3, the last starting at offset 1000. Any exception from a page read propagates to
	 * the caller.
	 */
	private List<ImageInfo> obtainMediaList(ImageChooser chooser) throws JSONException, IOException, BusinessException {
        List<ImageInfo> images = new ArrayList<ImageInfo>();
        int pageSize = 500;
        int allPageSize = chooser.getAlbumTotalImageCount() / pageSize + 1;
        List<ImageInfo> picList;
        for (int i = 0; i < allPageSize; i++) {
            picList = LocalMediaManagerImpl.getInstance().getMediaListByAlbum(chooser.getAlbum(), i * pageSize, pageSize);
            // 遍历相片并筛选出被选中的照片
            for (ImageInfo picInfo : picList) {
                if (chooser.isChoseImage(picInfo)) {
                    images.add(picInfo);
                }
            }
        }
        return images;
    }


	@Override
	public void onSuccess() {

	}

	@Override
	public void onFailed() {
		ToastUtil.showMessage(this, R.string.lenovouser_forget_failure);
		SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_ALBUM", true);
		photoComponent.displayForNullPhotos(R.string.photo_nodata, 0);
		showBottomLayout(false);
	}

	

	/**
	 * 查询云端空间大小
	 */
	public class RefreshCloudSpaceTask extends AsyncTaskEx<Boolean, Void, long[]> {

		/**最小剩余空间提示阈值*/
		private static final int SPACE_TIP_THRESHOLD = 10*1024*1024;
		/**
		 * Set in doInBackground and read on the UI thread by onPostExecute and both space dialogs.
		 */
		boolean isBackup = false;
		long possibleSize = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected long[] doInBackground(Boolean... isBackups) {
			long[] result = new long[2];
			isBackup = isBackups[0];
			try {
				if (isBackup) {
					StatisticsChooseSizeTask statisticsChooseSizeTask = new StatisticsChooseSizeTask(
							getApplicationContext(), imagesAdapter.getChoosers());
					possibleSize = statisticsChooseSizeTask.getAllChoosesSize();
				}
				result = UserSpaceUtil.getCloudSize();
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
				result[0] = -1;
				result[1] = -1;
			}
			return result;
		}

		@Override
		protected void onPostExecute(long[] resultInt) {
			super.onPostExecute(resultInt);

			// Clamping means a failed query shows the space dialog instead of starting backup.
			totalCloudSpace = resultInt[0] > 0 ? resultInt[0] : 0;
			availableCloudSpace = resultInt[1] > 0 ? resultInt[1] : 0;
			
			if (isBackup) {
				try {
				    SettingTools.readInt("AUTO_PHOTO_QUALITY", 6);
					// Backup needs a known total and a strictly smaller selected size: with 50 MB
					// free, 49 MB backs up, while 50 MB opens the space dialog.
					if (totalCloudSpace > 0
							&& availableCloudSpace > 0
							&& possibleSize < availableCloudSpace) {
						realBackup();
					} else {
					    showSpaceFullTipDialog();
					}
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
		}
		
		/**
		 * Shows a text dialog with the selected and free sizes and a colored upgrade label; the
		 * positive button opens the space purchase page, and either button is tracked before the
		 * dialog closes.
		 */
		private void showSpaceFullTip(){
		    V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "PhotoAlbum", "Space_lack", null, null);
			Spanned message =Html.fromHtml(String.format(getResources().getString(R.string.space_full_content), StringUtils.formatFileSize(possibleSize), StringUtils.formatFileSize(availableCloudSpace)));
			String bt = getResources().getString(R.string.v5_up_space).toString();
			SpannableStringBuilder style=new SpannableStringBuilder(bt);   
			style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.v5_btn_color)), 0, bt.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			DialogUtil.showTipDialog(LocalPhotosActivity.this, getResources().getString(R.string.space_full),
					message, style, getResources().getString(R.string.cloud_pictrue_continue_backup),false,new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == DialogInterface.BUTTON_POSITIVE){
							    V5TraceEx.INSTANCE.clickEventWindow("PhotoAlbum", "Up_space", null, "Space_lack");
								IntentUtil.onClickGoTarget(getApplicationContext(), Config.getSpaceBuyUrl()+"?from=5");
								LcpConfigHub.init().getTrackService().trackClickEvent("V1_PHOTO_BACKUP_MAINPAGE_ALBUM_CLICK", 1);
							}else{
							    V5TraceEx.INSTANCE.clickEventWindow("PhotoAlbum", "No_backups", null, "Space_lack");
							}
							dialog.dismiss();
						}
					},false);
		}
		
		
		/**
		 * Closes the pending progress dialog and shows the purchase sheet with both sizes. When
		 * payment finishes with result code 0, a new RefreshCloudSpaceTask runs in backup mode, so
		 * backup continues if space now suffices.
		 */
		private void showSpaceFullTipDialog(){
            DialogUtil.dismissDialog();
		    new BottomWebViewDialogFragment().setSpaceInfo(possibleSize, availableCloudSpace)
                    .setPageFrom("PhotoAlbum")
                    .setPayFinishCallBack(new PayFinishCallBack() {
                        @Override
                        public void onPayFinish(int resultCode, String url, Object extra) {
                            if (resultCode == 0) {
                                RefreshCloudSpaceTask refreshTask = new RefreshCloudSpaceTask();
                                refreshTask.execute(true);
                            }
                        }
                    })
                    .show(LocalPhotosActivity.this.getSupportFragmentManager(), BottomWebViewDialogFragment.class.getSimpleName());
		}
	}


	/**
	 * The progress dialog opened in onPreExecute stays up through the login and space checks until
	 * realBackup or the space dialog dismisses it. doInBackground only tests whether the server is
	 * reachable; any exception counts as unreachable.
	 */
	private class DoBackUpTask extends AsyncTaskEx<Void,Void,Boolean>{
		boolean isCoon=false;
		DoBackUpTask(){
			 LogHelper.d(TAG, "create LocalPhotosActivity.DoBackUpTask");
		}
		@Override
		protected void onPreExecute() {				
			super.onPreExecute();
			DialogUtil.showProgressDialog(LocalPhotosActivity.this,
					"",
					getString(R.string.loading_dialog_text), null, null, true);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			LogHelper.d(TAG, "LocalPhotosActivity.DoBackUpTask.doInBackground");
			 try{
		    		isCoon= NetWorkUtil.isServerReachable();
		    	}catch(Exception e){
		    		isCoon=false;
		        }
		    return isCoon;
		}
		@Override
		protected void onPostExecute(Boolean isCoon) {
			super.onPostExecute(isCoon);
			LogHelper.d(TAG, "LocalPhotosActivity.DoBackUpTask.onPostExecute");
			if (isCoon) {
				// On Wi-Fi, backup starts at once; otherwise the user must confirm using mobile
				// data.
				if(Networks.isWIFI(LocalPhotosActivity.this)){
				    backup();
				} else {
				    DialogUtil.showTipDialog(LocalPhotosActivity.this,
				            getString(R.string.cloud_space_not_enough),
				            getString(R.string.photo_backup_dialog_wifi_model),
				            getString(R.string.exit_dialog_continue),
				            getString(R.string.photo_dialog_setting_net),false,
				            new DialogInterface.OnClickListener() {

				                @Override
				                public void onClick(DialogInterface dialog,
				                        int which) {

				                    // -1 and -2 are DialogInterface.BUTTON_POSITIVE and
				                    // BUTTON_NEGATIVE. Continuing shows the progress dialog again,
				                    // turns off the Wi-Fi-only rule for photos and backs up. The
				                    // other button opens network settings.
				                    if (-1 == which) {
				                        DialogUtil.dismissDialog();
				                        DialogUtil.showProgressDialog(LocalPhotosActivity.this,
				                                "",
				                                getString(R.string.loading_dialog_text), null, null,
				                                true);
				                        UploadRuleUtil.setJustWifi(UploadRuleUtil.PHOTO, false);
				                        // 备份到云
				                        backup();
				                    } else if (-2 == which) {
				                        LcpConfigHub.init().getTrackService().trackClickEvent("V1_PHOTO_BACKUP_MAINPAGE_ALBUM_CLICK", 5);
				                        NetworksUtil.opentNetworkSettingActivity(LocalPhotosActivity.this);
				                    	DialogUtil.dismissDialog();
				                    }
				                }

				            }, true, false);
				}
			} else {
				// Skips the dialog if the activity is already closing.
				if(isFinishing()){
					return;
				}
				DialogUtil.showTipDialog(LocalPhotosActivity.this,
						getString(R.string.net_title),
						getString(R.string.net_not_connect),
						getString(R.string.netsetting),
						getString(R.string.cancel),false,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// 打开网络设置
								if (-1 == which) {
									NetworksUtil.opentNetworkSettingActivity(LocalPhotosActivity.this);
								}
								DialogUtil.dismissDialog();
								LcpConfigHub.init().getTrackService().trackClickEvent("V1_PHOTO_BACKUP_MAINPAGE_ALBUM_CLICK", 5);
							}
						}, false);
			}
		}
		
	}
	/**
	 * Does nothing if the requested state is already current. Entering shows checks, the bar, the
	 * top-right button and the backup label. Leaving hides them, restores the batch-process label
	 * that onClick uses to re-enter, and clears every check.
	 */
	private void updatePhotosStatus(boolean rightVisiable) {
		if(this.selectionState==rightVisiable){
			return;
		}
		this.selectionState= rightVisiable;
		if(imagesAdapter!=null){
			imagesAdapter.showCheck(rightVisiable);
			imagesAdapter.notifyDataSetChanged();
		}
		if (rightVisiable) {
			showSelectAlbumlayout();
			showTopRightImageBtn(true);
			setBottomLeftBtnText(getString(R.string.action_backup));
		} else {
			hideSelectAlbumlayout();
			showTopRightImageBtn(false);
			setBottomLeftBtnText( getString(R.string.v53_batch_process));
			imagesAdapter.clearAllCheck();
		}
		
	}

}
