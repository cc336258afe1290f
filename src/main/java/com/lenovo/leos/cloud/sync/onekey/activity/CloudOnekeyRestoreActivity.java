/*
 * One-key restore screen built on CloudOnekeyTaskActivity: it fills an expandable list of restore
 * categories and loads the cloud app list and photo albums into the adapter in the background. The
 * group click handler asks for runtime permissions first: contacts for group 0, storage for groups
 * 3 and 4. doLoadApp queries the cloud restore list on a new thread, keeps only apps that aren't
 * installed, auto-selects them, and warns when their total size is larger than the free storage.
 * doLoadPhoto drops empty albums. Both loads hand their results to the adapter on the UI thread,
 * as either a list or a failed state.
 */
package com.lenovo.leos.cloud.sync.onekey.activity;

import android.Manifest;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManager;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppGroupInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper;
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.onekey.adapter.OnekeyRestoreExpandableListAdapter;
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 一键恢复界面
 * 
 *
 */
public class CloudOnekeyRestoreActivity extends CloudOnekeyTaskActivity implements ISupportPageReport {

    private static final String THIS_FILE = "OnekeyRestoreActivity";

    @Override
    protected void initTopBar() {
        this.setWhiteHeader(R.string.onekey_restore_title);
        source = "FullRecovery";
    }

    @Override
    protected void fillListData() {
        onekeyAdapter = new OnekeyRestoreExpandableListAdapter(this, imageLoadTask, this);
        // The first argument is true while the deletion check hasn't ended, or when either the
        // local or the cloud deletion count is 30 or more. For example, localDel 30 gives true;
        // localDel 29 and cloudDel 0 after the check has ended gives false.
        onekeyAdapter.freshCheckState(!deleteCheckEnd || this.localDel >= 30 || cloudDel >= 30, 0);
        onekeyList.setAdapter(onekeyAdapter);

        onekeyList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView arg0, View v, int groupPosition, long id) {
                // Without contact write permission, group 0 only shows the permission tip.
                // Returning true consumes the click, so the group doesn't toggle, and the empty
                // grant callback doesn't reload anything.
                if(groupPosition == 0 && !PermissionHelper.isContactCanWrite(CloudOnekeyRestoreActivity.this)) {
                    PermissionUtil.showPermissionTip(CloudOnekeyRestoreActivity.this, getString(R.string.contact_restore_title), new PermissionUtil.RequestPermission() {
                        @Override
                        public void grant(boolean isGrantSuccess) {

                        }
                    }, Manifest.permission.WRITE_CONTACTS);
                    return true;
                } else if(groupPosition == 0 && needBuildBaseLine()){
                    return false;
                }

                // Only groups 0 to 2 go to the adapter's own click handling.
                if (groupPosition < 3) {
                    onekeyAdapter.onGroupClick(v);
                }

				if(groupPosition == 3 ) {
					// Groups 3 and 4 need storage write permission. When it is missing, the click
					// is consumed and the data is reloaded only if the later grant succeeds;
					// otherwise it reloads at once.
					if(!PermissionUtil.checkPermissionGranted(CloudOnekeyRestoreActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						PermissionUtil.showPermissionTip(CloudOnekeyRestoreActivity.this, getString(R.string.photo_restore_title), new PermissionUtil.RequestPermission() {
							@Override
							public void grant(boolean isGrantSuccess) {
                                if(isGrantSuccess){
                                    onekeyAdapter.reloadAlbum();
                                }
							}
						}, Manifest.permission.WRITE_EXTERNAL_STORAGE);
						return true;
					} else {
						onekeyAdapter.reloadAlbum();
					}
				}
                if(groupPosition == 4 ) {
                    if(!PermissionUtil.checkPermissionGranted(CloudOnekeyRestoreActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PermissionUtil.showPermissionTip(CloudOnekeyRestoreActivity.this, getString(R.string.app_restore_title), new PermissionUtil.RequestPermission() {
                            @Override
                            public void grant(boolean isGrantSuccess) {
                                if(isGrantSuccess){
                                    onekeyAdapter.reloadApp();
                                }
                            }
                        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        return true;
                    } else {
                        onekeyAdapter.reloadApp();
                    }
                }

                // Returning false after the refresh lets the ExpandableListView also expand or
                // collapse the group.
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
    protected void onResume() {
        super.onResume();
        if(onekeyAdapter != null) {
            onekeyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onRefreshNumber(int type, Map<String, String> map) {
        // The counts are saved before super updates them, so the check state is refreshed only
        // when the local or the cloud deletion count actually changed.
        int tangLocalDel = this.localDel;
        int tangCloudDel = this.cloudDel;
        super.onRefreshNumber(type, map);
        if(onekeyAdapter != null && (tangLocalDel != this.localDel || tangCloudDel != this.cloudDel)) {
            onekeyAdapter.freshCheckState(!deleteCheckEnd || this.localDel >= 30 || this.cloudDel >= 30, 0);
        }
    }

    @Override
    protected void initImageTask() {
        imageQueryTask = TaskFactory.getCloudImageQueryTask(this);
        imageLoadTask = TaskFactory.getCloudImageLoadTask(this);
    }

    @Override
    public void doLoadApp(){
        // The network query runs on a new thread; every adapter update is posted back to the UI
        // thread.
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<AppInfo> appInfos = getRestoreAppInfo();
                    ThreadUtil.runOnUiThread(new Runnable(){

                        @Override
                        public void run() {
                            onekeyAdapter.setAppList(appInfos);
                        }

                    });
                } catch (Exception e) {
                    // Any failure, including a JSON error passed on as IOException, puts the
                    // adapter's app section into its failed state.
                    LogUtil.e(e);
                    ThreadUtil.runOnUiThread(new Runnable(){

                        @Override
                        public void run() {
                            onekeyAdapter.setAppLoadFailed();
                        }

                    });
                }
            }

            private List<AppInfo> getRestoreAppInfo() throws IOException {
                CloudAppManager mgr = new CloudAppManagerImpl(new HttpRequestMachine());
                List<CloudAppGroupInfo> group = new ArrayList<CloudAppGroupInfo>();
                List<AppInfo> appInfos = new ArrayList<AppInfo>();
                try {
                    // A JSONException is passed on as an IOException, so the load is reported as
                    // a failure.
                    group = mgr.queryRestoreAppListV4(true);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                double totalSize = 0;
                if(group != null){

                    for(int i = 0 ; i < group.size() ; i ++){
                        List<CloudAppInfo> list = group.get(i).getAppList();
                        if(list != null){
                            for(int j = 0 ; j < list.size() ; j ++){
                                CloudAppInfo info = list.get(j);
                                if(info != null){
                                    //如果本地未安装，则需要检测
                                    LocalAppInfo local = LocalAppUtils.tryToLoad(getApplicationContext(), info.getPackageName());
                                    // Only apps with no local install info, as judged by
                                    // isAppNewer, are offered for restore.
                                    if(isAppNewer(local)){
                                        //如果点击过列表，则自动选择的勾选将无效
                                        if(info.getSelected()){
                                            appInfos.add(info);
                                        }else{
                                            info.setSelected(true);
                                            totalSize += info.getMBSize();
                                            appInfos.add(info);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // totalSize and getSDAvailable are both in MB; the warning is shown, but the
                    // list is still returned and shown.
                    if(totalSize > getSDAvailable()){
                        ToastUtil.showMessage(CloudOnekeyRestoreActivity.this, R.string.app_restore_diskfull_msg);
                    }
                }
                // The apps are sorted by AppUtil.sort before the adapter receives them.
                AppUtil.sort(appInfos);
                return appInfos;
            }
        });
    }

	/**
	 * True only when tryToLoad found no local info, that is, the app isn't installed; an installed
	 * app of any version gives false.
	 */
	private Boolean isAppNewer(LocalAppInfo local){
		if(local == null){
			return true;
		}
		return false;
	}

    @Override
    public void doLoadPhoto(){
        imageQueryTask.getAlbumsList(new ImageQueryTask.QueryCallBack() {

            @Override
            public void onCallBack(Map<String, Object> data) {
                // A result of 0 means success, and the albums are then read from the "data" entry.
                int result = (Integer) data.get("result");
                if(result == 0) {
                    final List<Album> albums = (List<Album>) data.get("data");
                    // Albums with no images are removed through the iterator, so the list can be
                    // changed safely while it is being walked.
                    for(Iterator<Album> iterator = albums.iterator(); iterator.hasNext();) {
                        Album album = iterator.next();
                        if(album.getImagesCount() == 0) {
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
    protected void reaperRecordClickEvent(Integer[] clickTags, int sum) {
        // Each click tag maps to one tracking event; tags with no case are ignored.
        for(Integer tag :clickTags){
            switch(tag){
            case 1:
                this.trackClickEvent("V1_SMS_RESTORE_ONEKEY_CLICK",sum);
                break;
            case 2:
                this.trackClickEvent("V1_CALLLOG_RESTORE_ONEKEY_CLICK",sum);
                break;
            case 3:
                this.trackClickEvent("V1_APP_RESTORE_ONEKEY_CLICK",sum);
                break;
            case 4:
                this.trackClickEvent("V1_PHOTO_RESTORE_ONEKEY_CLICK",sum);
                break;
            case 11:
                this.trackClickEvent("V1_CONTACT_RESTORE_ONEKEY_CLICK",sum);
                break;
            }
        }
    }

    private double getSDAvailable(){
        String setPath = SDCardBackupUtil.getRootPathFromSetting();
        // An empty root path in the settings falls back to the root of external storage.
        String path = TextUtils.isEmpty(setPath) ? Environment.getExternalStorageDirectory().getAbsolutePath() : setPath;
        StatFs fs = new StatFs(path);
        // The block count is cast to double before the multiply, so the product can't overflow an
        // int. Example: 1000 free blocks × 4096 bytes = 4,096,000 bytes / 1,048,576 ≈ 3.9 MB.
        return (double)fs.getAvailableBlocks()*fs.getBlockSize()/(1024*1024);
    }

    @Override
    protected int getOperationType() {
        return 2;
    }

    @Override
    public String pageNameReport() {
        return "FullRecovery";
    }
}
