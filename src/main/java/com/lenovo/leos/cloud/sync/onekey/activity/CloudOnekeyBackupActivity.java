/*
 * Full-backup screen built on CloudOnekeyTaskActivity's hooks. It sets up local image tasks, fills
 * an OnekeyBackupExpandableListAdapter, and makes group clicks depend on contact or storage read
 * permission, calling display() again once a permission prompt is answered. The device's apps and
 * its non-empty photo albums load off the adapter and are handed to it on the UI thread.
 * Delete-count changes reset the adapter's check state, and selected positions map to tracking
 * events.
 */
package com.lenovo.leos.cloud.sync.onekey.activity;

import android.view.View;
import android.widget.ExpandableListView;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper;
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.onekey.adapter.OnekeyBackupExpandableListAdapter;
import com.lenovo.leos.cloud.sync.onekey.adapter.OnekeyExpandableListAdapter;
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 全量备份
 */
public class CloudOnekeyBackupActivity extends
		CloudOnekeyTaskActivity implements ISupportPageReport {


    @Override
    protected void initImageTask() {
        // Local rather than cloud tasks, because backup reads albums from the device; doLoadPhoto
        // and the adapter use these fields.
        imageQueryTask = TaskFactory.getLocalImageQueryTask(this);
        imageLoadTask = TaskFactory.getLocalImageLoadTask(this);
    }

    @Override
    protected void initTopBar() {
        setWhiteHeader(R.string.onekey_backup_title);
        // Same tag that pageNameReport returns.
        source = "FullBackup";
    }

    @Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    protected void onRefreshNumber(int num, Map<String, String> map) {

        // The counts are saved before super.onRefreshNumber so the check below can tell whether
        // that call changed them.
        int localDel = this.localDel;
        int cloudDel = this.cloudDel;
        
        super.onRefreshNumber(num, map);
        
        // Skips the refresh when the list has no adapter yet or neither delete count moved.
        if(onekeyAdapter == null || (localDel == this.localDel && cloudDel == this.cloudDel)){
            return;
        }
        
        // First argument is true while the delete check is unfinished or either count is at least
        // 30, e.g. localDel 30 and cloudDel 0 gives true, while both at 29 with deleteCheckEnd set
        // gives false.
        onekeyAdapter.freshCheckState(!deleteCheckEnd || this.localDel >= 30 || this.cloudDel >= 30, 0);
    }
    
	@Override
    protected void fillListData() {
		onekeyAdapter = new OnekeyBackupExpandableListAdapter(this, imageLoadTask, this);
		// The same check-state rule is applied when the list is first built.
		onekeyAdapter.freshCheckState(!deleteCheckEnd || localDel >= 30 || cloudDel >= 30, 0);
		onekeyList.setAdapter(onekeyAdapter);
		// Returning true consumes the click so the group neither expands nor collapses; returning
		// false lets ExpandableListView toggle it.
		onekeyList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                    long id) {
                // Group 0 needs contact read permission: the prompt consumes the click and
                // display() reruns only if it is granted. When a baseline must be built, the
                // method returns before the adapter handling and the refresh.
                if(groupPosition == 0){
                    if(!PermissionHelper.isContactCanRead(CloudOnekeyBackupActivity.this)){
                        PermissionUtil.showPermissionTip(CloudOnekeyBackupActivity.this, getString(R.string.contact_backup_title),new PermissionUtil.RequestPermission() {
                            @Override
                            public void grant(boolean isGranted) {
                                if (isGranted) {
                                    CloudOnekeyBackupActivity.this.display();
                                }
                            }
                        }, "android.permission.READ_CONTACTS");
                        return true;
                    }
                    if(needBuildBaseLine()){
                        return false;
                    }
                }

                // Groups 0, 1, 2 and 4 go through the adapter's onGroupClick, but group 4 first
                // needs external storage read permission.
                if(groupPosition < 3 || groupPosition == 4){
                    if(groupPosition == 4 && !PermissionUtil.checkPermissionGranted(CloudOnekeyBackupActivity.this, "android.permission.READ_EXTERNAL_STORAGE")){
                        PermissionUtil.showPermissionTip(CloudOnekeyBackupActivity.this, getString(R.string.app_backup_title), new PermissionUtil.RequestPermission() {
                            @Override
                            public void grant(boolean isGranted) {
                                // Unlike the other prompts, display() runs here whether or not the
                                // permission was granted.
                                CloudOnekeyBackupActivity.this.display();
                            }
                        }, "android.permission.READ_EXTERNAL_STORAGE");
                        return true;
                    }
                	onekeyAdapter.onGroupClick(v);
                }
                
                // Group 3 needs storage read permission, then reloads its albums before the
                // refresh.
                if(groupPosition == 3){
                    if(!PermissionUtil.checkPermissionGranted(CloudOnekeyBackupActivity.this, "android.permission.READ_EXTERNAL_STORAGE")){
                        PermissionUtil.showPermissionTip(CloudOnekeyBackupActivity.this, getString(R.string.photo_backup_title), new PermissionUtil.RequestPermission() {
                            @Override
                            public void grant(boolean isGranted) {
                                if (isGranted) {
                                    CloudOnekeyBackupActivity.this.display();
                                }
                            }
                        }, "android.permission.READ_EXTERNAL_STORAGE");
                        return true;
                    }
                    onekeyAdapter.reloadAlbum();
                }
		        // The refresh is followed by false so the default expand or collapse still
		        // happens.
		        onekeyAdapter.notifyDataSetChanged();
		        return false;
            }
		});
		
		// A permission obtained from inside the adapter also leads to display() being called
		// again.
		onekeyAdapter.setPermissionListener(new OnekeyExpandableListAdapter.OnGetPermission() {
            @Override
            public void get() {
                CloudOnekeyBackupActivity.this.display();
            }
        });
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
		// The app list is read on the calling thread, then given to the adapter on the UI thread
		// with no delay.
		final List<AppInfo> appinfos = LocalAppUtils.localAppList(this, false, true);
		ThreadUtil.runOnUiThread(0L, new Runnable() {
            
            @Override
            public void run() {
                onekeyAdapter.setAppList(appinfos);
                onekeyAdapter.selectChange(false);
            }
        });
	}
	
	/**
	 * Merges the cloud checksum query's NOT_EXISTS apps, then its EXISTS apps, skipping any status
	 * missing from the map, and sorts the result with AppUtil.sort; an IOException from the query
	 * reaches the caller.
	 */
	protected List<AppInfo> getBackupedAppInfo() throws IOException {
		CloudAppManagerImpl appManager = new CloudAppManagerImpl();
		Map<AppStatus, List<AppInfo>> map = appManager.queryCheksumAppList(false);
		List<AppInfo> notExistsApps = map.get(AppStatus.NOT_EXISTS);
		List<AppInfo> existsApps = map.get(AppStatus.EXISTS);

		List<AppInfo> appInfo = new ArrayList<AppInfo>();
		if (notExistsApps != null) {
			appInfo.addAll(notExistsApps);
		}
		if (existsApps != null) {
			appInfo.addAll(existsApps);
		}
		AppUtil.sort(appInfo);
		return appInfo;
	}

    @Override
    public void doLoadPhoto() {
        imageQueryTask.getBaseAlbumsList(new ImageQueryTask.QueryCallBack() {
            @Override
            public void onCallBack(Map<String, Object> result) {
                // Result 0 takes the success path; any other value marks album loading as failed.
                if (((int) result.get("result")) == 0) {
                    final List<Album> albums = (List<Album>) result.get("data");
                    Iterator<Album> itera = albums.iterator();
                    // Albums with zero images are removed from the list in place before it reaches
                    // the UI thread.
                    while (itera.hasNext()) {
                        if (itera.next().getImagesCount() == 0) {
                            itera.remove();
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
    protected void reaperRecordClickEvent(Integer[] position, int operationType) {
        // Positions map to events as 11 contacts, 1 SMS, 2 call log, 3 apps and 4 photos; any
        // other position is ignored.
        for (int pos : position) {
            switch (pos) {
            case 11:
                trackClickEvent("V1_CONTACT_BACKUP_ONEKEY_CLICK", operationType);
                break;
            case 1:
                trackClickEvent("V1_SMS_BACKUP_ONEKEY_CLICK", operationType);
                break;
            case 2:
                trackClickEvent("V1_CALLLOG_BACKUP_ONEKEY_CLICK", operationType);
                break;
            case 3:
                trackClickEvent("V1_APP_BACKUP_ONEKEY_CLICK", operationType);
                break;
            case 4:
                trackClickEvent("V1_PHOTO_BACKUP_ONEKEY_CLICK", operationType);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public String pageNameReport() {
        // Matches the source tag set in initTopBar.
        return "FullBackup";
    }

}
