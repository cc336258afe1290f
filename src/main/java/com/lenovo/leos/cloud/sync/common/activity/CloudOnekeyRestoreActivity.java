/*
 * Restore variant of CloudOnekeyTaskActivity: fills the expandable list with
 * OnekeyRestoreExpandableListAdapter and loads the cloud data it shows. Albums come from the cloud
 * image query task and apps from CloudAppManagerImpl. Each is loaded off the UI thread and then
 * given to the adapter on the UI thread, either as a list or as a failure call. Operation type 2
 * and the restore click-event names set this screen apart from other one-key screens.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.view.OnekeyRestoreExpandableListAdapter;
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CloudOnekeyRestoreActivity extends CloudOnekeyTaskActivity {


    @Override
    protected void initTopBar() {
        setTitle(R.string.onekey_restore_title);
    }

    @Override
    protected void fillListData() {
        // The adapter takes imageLoadTask as it stands at this point, so initImageTask must
        // already have set it.
        onekeyAdapter = new OnekeyRestoreExpandableListAdapter(this, imageLoadTask,this);
        onekeyList.setAdapter(onekeyAdapter);
        onekeyList.setOnGroupClickListener(new OnGroupClickListener() {
            
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Groups 0 to 2 toggle through the adapter, group 3 reloads albums and group 4
                // reloads apps; returning false lets ExpandableListView still expand or collapse
                // the group itself.
                if(groupPosition<3){
                    onekeyAdapter.onGroupClick(v);
                }
                if(groupPosition==3){
                    onekeyAdapter.reloadAlbum();
                }
                if(groupPosition==4){
                    onekeyAdapter.reloadApp();
                }
                onekeyAdapter.notifyDataSetChanged();
                return false;
            }
        });
        showListView();
    }

    @Override
    protected CharSequence getBottomButtonText() {
        return getString(R.string.restore_start);
    }

	@Override
	protected int getOperationType() {
		// Returns 2, the value this restore screen reports as its operation type.
		return 2;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The adapter is null until fillListData runs, so a resume before that skips the refresh.
		if (onekeyAdapter != null) {
		    onekeyAdapter.notifyDataSetChanged();
		}
	}
	@Override
	protected void initImageTask() {
		// Uses the cloud-side query and load tasks, so albums and thumbnails come from the server.
		imageQueryTask = TaskFactory.getCloudImageQueryTask(this);
		imageLoadTask = TaskFactory.getCloudImageLoadTask(this);
	}
	
	@Override
	public void doLoadApp() {
		// The query runs on a new thread because it may throw IOException; any exception is logged
		// and reported to the adapter as a load failure on the UI thread.
		ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<AppInfo> appInfos = getRestoreAppInfo();
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onekeyAdapter.setAppList(appInfos);
                        }
                    });
                } catch (Exception e) {
                    LogUtil.e(e);
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onekeyAdapter.setAppLoadFailed();
                        }
                    });
                }
            }

            private List<AppInfo> getRestoreAppInfo() throws IOException {
                CloudAppManagerImpl appManager = new CloudAppManagerImpl();
                Map<AppStatus, List<AppInfo>> appListMap = appManager.queryRestoreAppList(false);
                // Only apps in the NEW_VERSION group are offered; a map without that key yields
                // null, which is passed on to setAppList.
                return appListMap.get(AppStatus.NEW_VERSION);
            }
        });
	}
	
	@Override
	public void doLoadPhoto() {
		imageQueryTask.getAlbumsList(new ImageQueryTask.QueryCallBack() {
            @SuppressWarnings("unchecked")
            @Override
            public void onCallBack(Map<String, Object> map) {
                // A "result" of 0 means "data" holds the album list; other values report an album
                // load failure.
                int result = (Integer) map.get("result");
                if (result == 0) {
                    final List<Album> albums = (List<Album>) map.get("data");
                    // Albums with no images are removed in place before the list reaches the
                    // adapter, so five albums with two empty ones show as three.
                    Iterator<Album> iterator = albums.iterator();
                    while(iterator.hasNext()){
                        Album album = iterator.next();
                        if(album.getImagesCount()==0){
                            iterator.remove();
                        }
                    }
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onekeyAdapter.setAlbumList(albums);
                        }
                    });
                } else {
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onekeyAdapter.setAlbumLoadFailed();
                        }
                    });
                }
            }
        });
	}
	
	@Override
	protected void reaperRecordClickEvent(Integer[] taskMods, int result) {
		// Codes 1, 2, 3, 4 and 11 map to the SMS, call log, app, photo and contact restore events,
		// each tracked with the same result; other codes are ignored.
		for (int tm : taskMods) {
			switch (tm) {
			case 1:
				trackClickEvent("V1_SMS_RESTORE_ONEKEY_CLICK", result);
				break;
			case 2:
				trackClickEvent("V1_CALLLOG_RESTORE_ONEKEY_CLICK", result);
				break;
			case 3:
				trackClickEvent("V1_APP_RESTORE_ONEKEY_CLICK", result);
				break;
			case 4:
				trackClickEvent("V1_PHOTO_RESTORE_ONEKEY_CLICK", result);
				break;
			case 11:
				trackClickEvent("V1_CONTACT_RESTORE_ONEKEY_CLICK", result);
				break;
			}
		}
	}
}
