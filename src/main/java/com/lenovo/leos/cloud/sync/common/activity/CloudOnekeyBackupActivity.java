/*
 * Sets up the shared one-key task screen for backup: local image query and load tasks, the backup
 * title and button text, operation type 1, and an expandable list backed by
 * OnekeyBackupExpandableListAdapter. App and photo data load asynchronously, and each result or
 * failure is posted to the UI thread before it reaches the adapter. Group clicks are routed by
 * group position to a toggle or a reload. reaperRecordClickEvent maps each module code to a
 * tracking event.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.view.View;
import android.widget.ExpandableListView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.view.OnekeyBackupExpandableListAdapter;
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CloudOnekeyBackupActivity extends CloudOnekeyTaskActivity {

    @Override
    protected void initImageTask() {
        imageQueryTask = TaskFactory.getLocalImageQueryTask(this);
        imageLoadTask = TaskFactory.getLocalImageLoadTask(this);
    }

    @Override
    protected void initTopBar() {
        setTitle(R.string.onekey_backup_title);
    }
    @Override
    protected void fillListData() {
        onekeyAdapter = new OnekeyBackupExpandableListAdapter(this, imageLoadTask, this);
        onekeyList.setAdapter(onekeyAdapter);

        ExpandableListView.OnGroupClickListener onekeyListLintener = new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Groups 0 to 2 toggle through the adapter, group 3 reloads albums and group 4
                // reloads apps; every click then refreshes the list.
                if(groupPosition < 3) {
                    onekeyAdapter.onGroupClick(v);
                }
                if(groupPosition == 3) {
                    onekeyAdapter.reloadAlbum();
                }
				if(groupPosition == 4) {
					onekeyAdapter.reloadApp();
				}
                onekeyAdapter.notifyDataSetChanged();
                // Returning false lets ExpandableListView still run its default expand and
                // collapse handling.
                return false;
            }
        };
        onekeyList.setOnGroupClickListener(onekeyListLintener);
        showListView();
    }

    @Override
    protected CharSequence getBottomButtonText() {
        return getString(R.string.backup_start);
    }

    @Override
    protected int getOperationType() {
        return 1;
    }

    @Override
    public void doLoadApp() {
        // The query runs on a new thread because getBackupedAppInfo can do I/O; adapter changes
        // are posted back to the UI thread.
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<AppInfo> appinfos = getBackupedAppInfo();
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onekeyAdapter.setAppList(appinfos);
                            onekeyAdapter.selectChange(false);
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
        });
    }

	/**
	 * Puts NOT_EXISTS apps first, then EXISTS apps; a missing key is skipped, so the result can be
	 * empty but is never null.
	 */
	protected List<AppInfo> getBackupedAppInfo() throws IOException {
        CloudAppManagerImpl sa = new CloudAppManagerImpl();
		Map<AppStatus, List<AppInfo>> appListMap = sa.queryCheksumAppList(false);
        List<AppInfo> notExsistAppInfos = appListMap.get(AppStatus.NOT_EXISTS);
        List<AppInfo> existAppInfos = appListMap.get(AppStatus.EXISTS);
        List<AppInfo> appInfos = new ArrayList<AppInfo>();
        if (notExsistAppInfos != null) {
            appInfos.addAll(notExsistAppInfos);
        }
        if (existAppInfos != null) {
            appInfos.addAll(existAppInfos);
        }
		return appInfos;
	}

    @Override
    public void doLoadPhoto() {
        imageQueryTask.getBaseAlbumsList(new ImageQueryTask.QueryCallBack() {
            @Override
            public void onCallBack(Map<String, Object> map) {
                // A result of 0 means success and any other value marks the album load as failed;
                // the "result" entry must be present, because unboxing a null value would throw.
                int ret = (Integer)map.get("result");
                if (ret == 0) {
                    @SuppressWarnings("unchecked")
                    List<Album> albumList = (List<Album>)map.get("data");
                    // Removing through the iterator drops empty albums in place without a
                    // ConcurrentModificationException.
                    Iterator<Album> itor = albumList.iterator();
                    while(itor.hasNext()) {
                        Album album = itor.next();
                        if(album.getImagesCount() == 0) itor.remove();
                    }
                    final List<Album> albums = albumList;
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
    protected void reaperRecordClickEvent(Integer[] taskMods, int taskId) {
        // Each code in the array adds one event: 11 contacts, 1 SMS, 2 call log, 4 photos, 3 apps;
        // any other code is ignored.
        for (int mod : taskMods) {
            switch (mod) {
            case 11:
                trackClickEvent("V1_CONTACT_BACKUP_ONEKEY_CLICK", taskId);
                break;
            case 1:
                trackClickEvent("V1_SMS_BACKUP_ONEKEY_CLICK", taskId);
                break;
            case 2:
                trackClickEvent("V1_CALLLOG_BACKUP_ONEKEY_CLICK", taskId);
                break;
            case 4:
                trackClickEvent("V1_PHOTO_BACKUP_ONEKEY_CLICK", taskId);
                break;
            case 3:
                trackClickEvent("V1_APP_BACKUP_ONEKEY_CLICK", taskId);
                break;
            }
        }
    }

}
