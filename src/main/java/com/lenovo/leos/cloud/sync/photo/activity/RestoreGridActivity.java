/*
 * Shows the user's cloud photo albums as a grid and opens one album's photos when tapped.
 * display() shows a loading view and asks the shared PreloadTask to fetch the album list under the
 * "PRELOAD_TYPE_CLOUD_PHOTO" key. queryAlbumsCallBack then fills the adapter or picks an error
 * view on the UI thread. The refresh button, onRestart and the exit paths all work through that
 * same key. Two SettingTools flags let other screens request a reload that is applied when this
 * activity restarts.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudImageManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.photo.view.BaseGridViewAdapter;
import com.lenovo.leos.cloud.sync.photo.view.PhotoGridView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 恢复--查看云端图片，按专辑显示的
 */
public class RestoreGridActivity extends BaseActivity {
	
	public static final int STATE_BACKUP = 0;
	public static final int STATE_RESTORE = 1;
	
	private PhotoGridView cloudGridView;
	private ImageLoadTask imageLoadTask;
	private BaseGridViewAdapter adapter;
	private ImageQueryTask imageQueryTask;
	/**
	 * Set to the current time when a load ends with result 4, and reset to 0 on results 0 and 6;
	 * other results leave it unchanged.
	 */
	private long timeStamp = 0L;
	
	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
        // Clears the reload flag on entry, so a flag left over from earlier does not trigger an
        // extra load on the first onRestart.
        SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_PHOTO", false );
        imageLoadTask = TaskFactory.getCloudImageLoadTask(getBaseContext());
        imageQueryTask = TaskFactory.getCloudImageQueryTask(getBaseContext());
		
		setContentView(R.layout.v4_photo_cloud_layout);
		initTopBar();
		
        // These lookups depend on setContentView having run first; the network-error layout and
        // its two buttons belong to the grid view.
        cloudGridView = (PhotoGridView) findViewById(R.id.cloud_gridLayout);
        ViewGroup networkErrorLayout = cloudGridView.getNetworkErrorLayout();
        TextView setNet = (TextView) networkErrorLayout.findViewById(R.id.network_set);
        setNet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworksUtil.opentNetworkSettingActivity(RestoreGridActivity.this);
            }
        });
        TextView refresh = (TextView) networkErrorLayout.findViewById(R.id.network_refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls setDirty on the same key that display() loads under, before starting a new
                // load.
                PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
                display();
            }
        });

		// The adapter starts with an empty list; the grid stays empty until queryAlbumsCallBack
		// calls setAlbumList.
		List<Album> albumList= new ArrayList<Album>();
        adapter = new BaseGridViewAdapter(getApplicationContext(), albumList, imageLoadTask);
        adapter.setOnGridItemClickListener(onGridItemClickListener);
        cloudGridView.setAdapter(adapter);
        cloudGridView.setQueryTask(imageQueryTask);

        display();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Each flag is checked on its own, so if both are set display() runs twice. Each flag is
        // cleared only after its reload has started.
        boolean reloadPhoto = SettingTools.readBoolean("CHECK_RELOAD_CLOUD_PHOTO", false );
        if(reloadPhoto){
        	display();
            SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_PHOTO", false );
        }
        boolean reloadAlbum = SettingTools.readBoolean("CHECK_RELOAD_CLOUD_ALBUM", false );
        if(reloadAlbum){
	        display();
	        SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_ALBUM", false );
        }
    }

    private BaseGridViewAdapter.OnGridItemClickListener onGridItemClickListener = new BaseGridViewAdapter.OnGridItemClickListener() {
		@Override
		public void onClickListener(Album album) {
			// An album with zero images only shows a toast and never opens the photo screen.
			if(album.getImagesCount()==0){
				ToastUtil.showMessage(RestoreGridActivity.this, R.string.photo_album_nodata);
				return;
			}
            Intent intent = new Intent(RestoreGridActivity.this, PhotoCloudActivity.class);
            // The chosen album is passed through CloudAlbumHolder rather than as an intent extra.
            // Request code 1 is the one onActivityResult checks.
            CloudAlbumHolder.setCurrentAlbum(album);
            startActivityForResult(intent, 1);
		}
	};

	public PreloadTask.PreloadCallback queryAlbumsCallBack = new PreloadTask.PreloadCallback() {
		@Override
		public void onFinish(final PreloadTask.PreloadData preloadData) {
			// The work is posted to the UI thread because every branch changes views.
			runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (preloadData.result == 0) {
                        // This is an unchecked cast: it assumes onPreload returned the List<Album>
                        // that display() produces.
                        List<Album> albumList = (List<Album>) preloadData.data;
                        adapter.setAlbumList(albumList, true);
                        cloudGridView.displayForDisappear();
                        // A null or empty list is still given to the adapter and the normal view
                        // is shown first; only then does the empty-state view replace it.
                        if (albumList == null || albumList.size() == 0) {
                            cloudGridView.displayForNullPhotos();
                        }
                        RestoreGridActivity.this.timeStamp = 0;
                    } else if (preloadData.result == 6) {
                        cloudGridView.displayForAuthorization();
                        RestoreGridActivity.this.timeStamp = 0;
                    } else if (preloadData.result == 4) {
                        timeStamp = System.currentTimeMillis();
                        cloudGridView.displayForNetWork();
                    } else {
                        cloudGridView.displayForException();
                    }
                    // Runs after every result, whether the load succeeded or failed.
                    StatisticsInfoDataSource.getInstance(getApplicationContext())
                            .reloadPhotoData();
                }
            });
		}
	};

    public void display(){
        cloudGridView.displayLoadingView();
        // The anonymous Preloader fetches the albums from CloudImageManagerImpl. The result always
        // comes back through queryAlbumsCallBack.
        PreloadTask.getInstance().startLoad("PRELOAD_TYPE_CLOUD_PHOTO", new PreloadTask.Preloader() {
            @Override
            public Object onPreload() throws IOException, UserCancelException {
                return CloudImageManagerImpl.getInstance(RestoreGridActivity.this).getAlbumList();
            }
        }, queryAlbumsCallBack);
    }
    
    private void initTopBar() {
		setTitle(R.string.photo_check_cloud);
		setOnClickTopLeftlistener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The top-left button, like onBackPressed, calls setDirty on the load key before
                // leaving.
                PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
                finish();
			}
		});
	}

	//如果最终结果是ok就finish
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes this screen too when the album screen it opened with request code 1 returns
		// RESULT_OK; any other result keeps it open.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

    @Override
    public void onBackPressed() {
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
        super.onBackPressed();
    }
}
