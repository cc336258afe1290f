/*
 * Lists the user's cloud albums in a grid and lets the user create, rename or delete them.
 * display() shows a loading view and starts a PreloadTask load under "PRELOAD_TYPE_CLOUD_PHOTO".
 * queryAlbumsCallBack then keeps only albums that contain images, stores them in mAlbums and picks
 * a grid state from the result code. Edit requests arrive either through the OperateListener
 * methods or from the AlbumEditActivity result, open a CloudPhotoDialog, and come back through
 * onConfirmed to startOperation, which sends the request through imageQueryTask. The result
 * callbacks then update mAlbums and the adapter on the UI thread, and mIsAddAlbum is the state
 * startOperation leaves for AlbumCallBack.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudImageManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.constants.AppConstants;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.photo.util.checksum.AutoImageChecksumFactory;
import com.lenovo.leos.cloud.sync.photo.view.AlbumWindow;
import com.lenovo.leos.cloud.sync.photo.view.CloudPhotoDialog;
import com.lenovo.leos.cloud.sync.photo.view.EditGridViewAdapter;
import com.lenovo.leos.cloud.sync.photo.view.PhotoGridView;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CloudAllAlbumActivity extends BaseActivity 
implements AlbumWindow.OperateListener, CloudPhotoDialog.onConfirmListener, ISupportPageReport{

    private PhotoGridView cloudGridView;

    private CloudPhotoDialog dialog;

    private EditGridViewAdapter adapter;

    private ImageLoadTask imageLoadTask;
    private ImageQueryTask imageQueryTask;
    private List<Album> mAlbums;
    private boolean mIsAddAlbum;

	public static final int REQUEST_CODE_EDIT_ALBUM = 2;
	public static final int REQUEST_CODE_CLICK_ALBUM = 3;
	
    private long timeStamp = 0;

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        
        // onRestart reloads only while this flag is true, so a newly created screen starts with it
        // cleared.
        SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_PHOTO", false);

        imageLoadTask = TaskFactory.getCloudImageLoadTask(getBaseContext());
        imageQueryTask = TaskFactory.getCloudImageQueryTask(getBaseContext());
        dialog = new CloudPhotoDialog(this);
		dialog.setOnConfirmListener(this);
		setContentView(R.layout.v4_all_photo_cloud_layout );
		
		//TOP Bar
		initTopBar();
		
		// Grid
		cloudGridView = (PhotoGridView) findViewById(R.id.cloud_gridLayout);	
        // The network error layout has two actions: one opens the system network settings and the
        // other marks the preload dirty and loads again.
        ViewGroup networkErrorLayout = cloudGridView.getNetworkErrorLayout();
        TextView networkSet = (TextView) networkErrorLayout.findViewById(R.id.network_set);
        networkSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NetworksUtil.opentNetworkSettingActivity(CloudAllAlbumActivity.this);
            }
        });
        
        TextView networkRefresh = (TextView) networkErrorLayout.findViewById(R.id.network_refresh);
        networkRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
                display();
            }
        });
		// The adapter starts with an empty list; the real albums are set later by
		// queryAlbumsCallBack.
		List<Album> list = new ArrayList<Album>();
		adapter = new EditGridViewAdapter(CloudAllAlbumActivity.this, list, imageLoadTask, CloudAllAlbumActivity.this);
		adapter.setOnGridItemClickListener(onGridItemClickListener);
		cloudGridView.setAdapter(adapter);
        cloudGridView.setQueryTask(imageQueryTask);
        display();
    }
    
    public void display() {
        cloudGridView.displayLoadingView();
        // The preloader runs inside PreloadTask, its return value arrives as preloading.data, and
        // both outcomes are delivered to queryAlbumsCallBack.
        PreloadTask.getInstance().startLoad("PRELOAD_TYPE_CLOUD_PHOTO", new PreloadTask.Preloader() {
            @Override
            public Object onPreload() throws IOException, UserCancelException {
                return CloudImageManagerImpl.getInstance(CloudAllAlbumActivity.this).getAlbumList();
            }

        }, queryAlbumsCallBack);
    }
    
    public PreloadTask.PreloadCallback queryAlbumsCallBack = new PreloadTask.PreloadCallback() {
        @SuppressWarnings("unchecked")
        @Override
        public void onFinish(final PreloadTask.PreloadData preloading) {
            // The callback may arrive off the main thread, so all view and adapter updates are
            // posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Result 0 fills the grid. Results 2, 6 and 4 show the empty, authorization
                    // and network views. Any other code shows the exception view.
                    if (preloading.result == 0) {
                        List<Album> albums = (List<Album>) preloading.data;
                        mAlbums = new ArrayList<Album>();
                        // Albums whose total image count is zero are dropped; from counts [5, 0,
                        // 3], mAlbums keeps the first and third album, in a new list on each load.
                        for (int i = 0; i < albums.size(); i++) {
                            if (albums.get(i).getTotalImageCount() != 0) {
                                mAlbums.add(albums.get(i));
                            }
                        }
                        adapter.setAlbumList(mAlbums, true);
                        cloudGridView.displayForDisappear();
                        // If filtering removed every album, the empty-photos view is shown over
                        // the grid.
                        if (mAlbums == null || mAlbums.size() == 0) {
                            cloudGridView.displayForNullPhotos();
                        }
                        timeStamp = 0;
                    } else if (preloading.result == 2) {
                        cloudGridView.displayForNullPhotos();
                        timeStamp = 0;
                    } else if (preloading.result == 6) {
                        cloudGridView.displayForAuthorization();
                        timeStamp = 0;
                    } else if (preloading.result == 4) {
                        cloudGridView.displayForNetWork();
                        // Only a network failure records the current time; the success, empty and
                        // authorization branches reset it to 0, and the exception branch leaves it
                        // unchanged.
                        timeStamp = System.currentTimeMillis();
                    } else {
                        cloudGridView.displayForException();
                    }
                    // Photo statistics are reloaded after every outcome, including failures.
                    StatisticsInfoDataSource.getInstance(getApplicationContext()).reloadPhotoData();
                }
            });
        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();
        // 判断数据是否发生了变化,是则重新加载,否则不需要更新
        if (SettingTools.readBoolean("CHECK_RELOAD_CLOUD_PHOTO", false)) {
            display();
            SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_PHOTO", false);
        }
        if(SettingTools.readBoolean("CHECK_RELOAD_CLOUD_ALBUM", false)){
        	display();
        	SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_ALBUM", false);
        }
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed child results are ignored, whichever request they belong to.
		if (resultCode!= RESULT_OK){
			return;
		}
		
		if (requestCode == REQUEST_CODE_EDIT_ALBUM){
			// A missing return type gives 0, which matches no case, so nothing happens.
			int type = data.getIntExtra(AlbumEditActivity.KEY_RETURN_TYPE,0);
			switch(type){
				case AlbumEditActivity.RETURN_TYPE_CREATE:
					onCreateAlbum();
					break;
				case AlbumEditActivity.RETURN_TYPE_RENAME:
					onRenameAlbum();
					break;
				case AlbumEditActivity.RETURN_TYPE_DELETE:
					onDeleteAlbum();
					break;
			}
		} else if (requestCode == REQUEST_CODE_CLICK_ALBUM){
			// PhotoCloudActivity was launched with this holder album set, so on return the
			// possibly changed album replaces its equal entry at the same position, keeping the
			// grid order.
			final Album currentAlbum = CloudAlbumHolder.getCurrentAlbum();
			if (currentAlbum != null) {
				if (mAlbums != null){ 
					int index = mAlbums.indexOf(currentAlbum);
					mAlbums.remove(index);
					mAlbums.add(index, currentAlbum);
					adapter.setAlbumList(mAlbums, true);
				}
			}
		}
		

	}

	private EditGridViewAdapter.OnGridItemClickListener onGridItemClickListener = new EditGridViewAdapter.OnGridItemClickListener() {
        @Override
        public void onClickListener(Album album) {
            // Albums with no images show a toast and do not open.
            if (album.getImagesCount() == 0) {
                ToastUtil.showMessage(CloudAllAlbumActivity.this, R.string.photo_album_nodata);
            } else {
            	V5TraceEx.INSTANCE.clickEvent("__PHOTO__","PhotoAlbum_N","Click_Photo",
            			"0","-"+album.albumId+"1",null);
            	
                // A repeated tap reported by isDoubleClick() is dropped so the album screen is not
                // launched twice.
                if (!isDoubleClick()) {
                    Intent intent = new Intent(CloudAllAlbumActivity.this,
                            PhotoCloudActivity.class);
                    // The holder is set before the launch so PhotoCloudActivity and the
                    // REQUEST_CODE_CLICK_ALBUM branch of onActivityResult see the same album.
                    CloudAlbumHolder.setCurrentAlbum(album);
                    startActivityForResult(intent,REQUEST_CODE_CLICK_ALBUM);
                }
            }
        }

    };

	@Override
	protected boolean needV52RightBtn() {
		return false;
	}
	
	private void initTopBar() {
		initZuiStyle();
		setTitle(R.string.photo_manage_title);
		setOnClickTopLeftlistener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both the top-left button and the back key mark the cloud-photo preload dirty
				// before leaving.
				PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
				finish();
			}
		});
	}

	@Override
	protected void onV52LeftBtnClick() {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
		super.onBackPressed();
	}

	@Override
	public void onCreateAlbum() {
		// Each of these three methods only opens a dialog; the user's confirmation returns through
		// onConfirmed.
		dialog.showCreateDialog();
	}

	@Override
	public void onRenameAlbum() {
		// The rename dialog is given the album currently selected in the adapter.
		dialog.showRenameDialog(adapter.getSelectedAlbum());
	}
	
	@Override
	public void onDeleteAlbum() {
		dialog.showDeleteDialog();
	}
	

	@Override
	public void onConfirmed(int type, String name) {
		// 0: create, 1: rename
		if (type == 0 || type == 1) {
			// Create and rename stop with a toast when the adapter already has an album with that
			// name; delete (type 2) skips this check.
			if (adapter.findAlbum(name)) {
				ToastUtil.showMessage(CloudAllAlbumActivity.this, R.string.photo_album_name_dup);
				return;
			}
		}

		startOperation(type, name);
	}
	
	private void startOperation(int type, String name) {
		// The progress dialog shown here is dismissed by AlbumCallBack or AlbumDelCallBack when
		// the request answers.
		DialogUtil.showProgressDialog(CloudAllAlbumActivity.this,"",getString(R.string.loading_dialog_text),null,null,true);
		Album currentAlbum = adapter.getSelectedAlbum();
		switch (type) {
		case 0:
			// mIsAddAlbum tells AlbumCallBack whether to append the returned album or rename an
			// existing entry; delete has its own callback and leaves it unchanged.
			mIsAddAlbum = true;
			Album album = new Album();
			album.albumName = name;
			imageQueryTask.createAlbum(album, new AlbumCallBack(getString(R.string.photo_album_operate_create)));
			break;
		case 1:
			mIsAddAlbum = false;
			if (currentAlbum != null) {
				// A clone carries the new name, so the album in mAlbums keeps its old name until
				// AlbumCallBack applies the confirmed rename.
				Album updateAlbum = Album.clone(currentAlbum);
				updateAlbum.albumName = name;
				imageQueryTask.updateAlbum(updateAlbum, new AlbumCallBack(getString(R.string.photo_album_operate_rename)));
			}
			break;
		case 2:
			if (currentAlbum != null){
				V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum_N", "DP_Album", null, 
						String.valueOf(currentAlbum.getTotalImageCount()), null);
				imageQueryTask.deleteAlbum(currentAlbum.albumId, new AlbumDelCallBack());
			}
			break;
		}
		// The preload is marked dirty for every operation type once the request has been started.
		PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
	}
	
	private class AlbumDelCallBack implements ImageQueryTask.QueryCallBack {

        @Override
        public void onCallBack(final Map<String, Object> result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogUtil.dismissDialog();
                    // The delete result map carries an Integer under "result" and the deleted
                    // album id under "data".
                    int resultCode = ((Integer) result.get("result")).intValue();
                    if (resultCode == 0) {
                        String albumId = String.valueOf(result.get("data"));

                        // Deleting the album that AlbumUtils holds as its normal album also clears
                        // that setting.
                        if (albumId != null && albumId.equals(AlbumUtils.getNormalAlbum().albumId)) {
                            AlbumUtils.clearNormalAlbum();
                        }

                        ToastUtil.showMessage(CloudAllAlbumActivity.this, R.string.batch_deleted_success);
                        // mAlbums.remove relies on Album equality, so this placeholder carrying
                        // only the id is what finds the entry to remove.
                        Album currentAlbum = new Album();
                        currentAlbum.albumId = albumId;
                        if (mAlbums != null) {
                            mAlbums.remove(currentAlbum);
                            adapter.setAlbumList(mAlbums, true);
                        }
                        // A local broadcast of the cloud-changed action tells other screens in the
                        // app that cloud photos changed.
                        LocalBroadcastManager.getInstance(CloudAllAlbumActivity.this).sendBroadcast(new Intent(AppConstants.getPhotoCloudChangedAction(CloudAllAlbumActivity.this)));
                        
                        //删除云相册照片后更新本地的校验数据
                        delAlbumReloadChecksum(CloudAllAlbumActivity.this);
                    } else {
                        // Codes that ResultCodeUtil treats as network errors, and code 4, show the
                        // network failure toast; any other code is shown inside the
                        // unknown-failure message.
                        if (ResultCodeUtil.isResultNetErr(resultCode) || 4 == resultCode) {
                            ToastUtil.showMessage(CloudAllAlbumActivity.this, R.string.batch_deleted_fail_network);
                        } else {
                            ToastUtil.showMessage(CloudAllAlbumActivity.this, getString(R.string.batch_deleted_fail_unknow, resultCode));
                        }
                    }
                }
            });
        }
    }
	
	/**
     * 删除照片后更新本地的校验数据
     */
    private void delAlbumReloadChecksum(Context context) {
        AutoImageChecksumFactory factory = AutoImageChecksumFactory.getInstance();
        // Starts the checksum compare for this context with the flag set to true.
        factory.startChecksumCompare(context, true);
    }

	/**
	 * Handles create and rename results; operationText is the action name inserted into the
	 * success or failure toast.
	 */
	public class AlbumCallBack implements ImageQueryTask.QueryCallBack {
		
		private String operationText;
		
        public AlbumCallBack(String operationText) {
            this.operationText = operationText;
        }

		@Override
		public void onCallBack(final Map<String, Object> result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogUtil.dismissDialog();
					if (((Integer) result.get("result")).intValue() == 0) {
						ToastUtil.showMessage(CloudAllAlbumActivity.this,getString(R.string.photo_album_operate_success,operationText));
						// On success, "data" holds the created or renamed Album returned by the
						// request.
						Album album = (Album) result.get("data");
						// Create appends the new album. Rename copies only the new name onto the
						// equal entry in mAlbums, so the other fields of that entry are kept.
						if (mIsAddAlbum) {
							mAlbums.add(album);
							adapter.setAlbumList(mAlbums, true);
						} else {
							if (mAlbums.contains(album)) {
								int index = mAlbums.indexOf(album);
								mAlbums.get(index).albumName = album.albumName;
								adapter.setAlbumList(mAlbums, true);
							}
						}
					} else {
						ToastUtil.showMessage(CloudAllAlbumActivity.this,getString(R.string.photo_album_operate_failed, operationText));
					}
				}

			});

		}
	}

	@Override
	public String pageNameReport() {
		// The same page name is used in this screen's click trace events.
		return "PhotoAlbum_N";
	}

}
