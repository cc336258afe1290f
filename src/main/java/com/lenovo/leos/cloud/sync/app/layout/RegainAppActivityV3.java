/*
 * Runs the two-page screen for restoring apps from the cloud on top of BackupAppActivityV3, using
 * the regain task holder. Page 0 lists apps to update or restore and page 1 lists apps not yet
 * installed. loadData asks the holder to load its groups and turns handler messages into list
 * refreshes or state changes. Both the package-change observer and the install result in
 * onActivityResult mark apps installed, refresh the list and toggle counts, and free the app's
 * stored file space.
 */
package com.lenovo.leos.cloud.sync.app.layout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.IconDownloadManager;
import com.lenovo.leos.cloud.sync.app.PackageChangeReceiver;
import com.lenovo.leos.cloud.sync.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.app.OperateStatus;
import com.lenovo.leos.cloud.sync.app.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.app.fragment.NotInstallFragment;
import com.lenovo.leos.cloud.sync.app.fragment.UpdatableRegainFragment;
import com.lenovo.leos.cloud.sync.app.task.AppTaskHolder;
import com.lenovo.leos.cloud.sync.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.app.utils.Toasts;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class RegainAppActivityV3 extends BackupAppActivityV3 {
    
    /**
     * Expects a two-element array of action and package name; any other payload or length is
     * ignored. Only added or replaced packages are handled.
     */
    private Observer packageChangeObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if(data instanceof String[]) {
                String[] params = (String[]) data;
                if(params == null || params.length != 2) {
                    return;
                }
                String action = params[0];
                if(TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, action) 
                    || TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED, action)) {
                    String pn = params[1];
                    // The app is marked installed before the adapter and the toggle counts
                    // refresh, so both show the new state. The stored file is freed last.
                    holder.getRegainContext().markAppInstalled(pn);
                    adapter.notifyDataSetChanged();
                    doUpdateToggleText();
                    Devices.recycleAppFileSpace(pn);
                }
            } 
        }
    };
    
    @Override
    protected void initTaskHolder() {
        // The regain holder is the one this screen uses; its lifecycle listener hides the back
        // button while a task runs and shows it when the task stops.
        this.holder = AppTaskHolder.getRegainTaskHolder();
        this.holder.setLifeCircleListener(new AppTaskHolder.AppLifeCircleListener() {
            @Override
            public void onTaskStop() {
                backButton.setVisibility(View.VISIBLE);
            }
            @Override
            public void onTaskStart() {
                backButton.setVisibility(View.GONE);
            }
        });
    }
    
    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        // The observer is registered before the parent builds the body, so package events during
        // setup already reach it.
        PackageChangeReceiver.addObserver(packageChangeObserver);
        super.onCreateBody(savedInstanceState);
        // isBackup is assigned only after super.onCreateBody returns, so code run inside that call
        // still sees its earlier value.
        this.isBackup = false;
        setTitle(R.string.regain_app);
    }

    @Override
    protected void onDestroy() {
        // Removes the observer added in onCreateBody, so package events stop reaching this
        // activity once it is destroyed.
        PackageChangeReceiver.deleteObserver(packageChangeObserver);
        super.onDestroy();
    }
    
    @Override
    protected void onSetCurrentFragment(ViewPager mViewPager) {
        Intent intent = getIntent();
        if(intent != null) {
            // Only the presence of the FRAGMENT extra matters. Any non-null value opens page 1,
            // the not-installed list that getFragments adds second.
            String targetFragment = intent.getStringExtra("FRAGMENT");
            if(targetFragment != null) {
                mViewPager.setCurrentItem(1);
            }
        }
    }
    
    @Override
    protected void loadData() {
        super.setActivityName("appRestoreSelect");
        onStateChanged(1);
        IconDownloadManager.clean();
        Context context = getApplicationContext();
        // Message 0 refreshes the lists, 1 switches to state 4 and 401 to state 3; other codes are
        // ignored.
        holder.loadData(context, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    updateListData();
                    break;
                case 1:
                    onStateChanged(4);
                    break;
                case 401:
                    onStateChanged(3);
                    break;
                }
            }
        });
    }
    
    @Override
    protected void doUpdateToggleText() {
        // groupSize must give exactly two counts, passed as the updatable and install labels; any
        // other shape leaves the labels unchanged.
        int[]  size = holder.getRegainContext().groupSize();
        if(size == null || size.length != 2) {
            return;
        }
        updateToggleButtonText(size[0], size[1]);
    }
    
    @Override
    public void updateToggleButtonText(int updatable, int install) {
        if(mToggleButton == null) {
            return;
        }
        String textLeft = getString(R.string.app_regain_toggle_button_left, updatable);
        String textRight = getString(R.string.app_regain_toggle_button_right, install);
        mToggleButton.updateButtonText(textLeft, textRight);
    }
    
    @Override
    protected List<Fragment> getFragments(boolean isTaskRunning) {
        // The list is built once and cached, so isTaskRunning only matters on the first call. Only
        // the updatable page gets the running flag and progress updates from the holder.
        if (fragments == null) {
            fragments = new ArrayList<Fragment>();
            BaseFragment updatable = new UpdatableRegainFragment();
            updatable.setOnStateListener(this);
            updatable.setInitInOperating(isTaskRunning);
            holder.registerListener((ProgressListener)updatable);
            fragments.add(updatable);
            
            BaseFragment install = new NotInstallFragment();
            install.setOnStateListener(this);
            fragments.add(install);
        }
        return fragments;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 10) {//the app install callback
            if(adapter != null) {
                // Group 5 holds the apps being installed. For each item still INSTALLING, the
                // installed package is compared. If version code and size both match, for example
                // 12 and 3145728 bytes on each side, the app moves to installed and its stored
                // file is freed. A missing package or any mismatch marks it not installed.
                AppContext.Group installGroup = holder.getRegainContext().getGroupById(5);
                for(ListItem item : installGroup) {
                    if(item.getOperateStatus() == OperateStatus.INSTALLING) {
                        LocalAppInfo lai = com.lenovo.leos.cloud.sync.app.utils.Devices.tryToLoad(this, item.getPackageName());
                        boolean removeApk = false;
                        if(lai !=null && (lai.getVersionCode() == item.getVersionCode()) && (lai.getSize() == item.getSize())) {
                            holder.getRegainContext().moveToInstalled(item.getPackageName());
                            removeApk = true;
                        } else {
                            AppLayoutUtils.setNoinstall(item);
                        }
                        if(removeApk) {
                            Devices.recycleAppFileSpace(item.getPackageName());
                        }
                        updateListData();
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    void doCleanApp() {
        // Collects the top-level entries of the external and phone app data directories. A missing
        // location, a non-directory or an unreadable listing adds nothing.
        List<File> files = new ArrayList<File>();
        long clearSize = 0l;
        File dir = Devices.getExternalAppDataDirectory();
        File[] fs = dir != null && dir.isDirectory() ? dir.listFiles() : null;
        if(fs != null) {
            for(File f : fs) {
                files.add(f);
            }
        }
        dir = Devices.getPhoneAppDataDirectory();
        fs = dir != null && dir.isDirectory() ? dir.listFiles() : null;
        if(fs != null) {
            for(File f : fs) {
                files.add(f);
            }
        }
        int count = 0;
        for(File f : files) {
            // Length is read before delete because a deleted file reports zero. Only successful
            // deletes count: files of 2 MB and 1 MB deleted plus one failure give count 2 and 3 MB
            // freed.
            long tmpSize = f.length();
            boolean isSuccess = f.delete();
            if(isSuccess) {
                clearSize += tmpSize;
                ++count;
            }
        }
        // The groups change only when something was deleted, but the toast with count and freed
        // size is shown even when nothing was removed.
        if(count > 0) {
            holder.getRegainContext().moveToUpdatable();
            updateListData();
        }
        Toasts.toast(this, String.format("删除%d个文件, 释放空间: %s", count,  Devices.toLargeUnit(clearSize)));
    }
    
}
