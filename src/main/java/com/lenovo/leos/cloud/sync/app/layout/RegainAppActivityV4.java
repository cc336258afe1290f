/*
 * Runs the three-page app restore screen on top of BackupAppActivityV3 with the regain task
 * holder. Page 0 lists apps to update or restore, page 1 apps whose data is not yet restored, and
 * page 2 apps not installed. While a restore task runs, the current page is pinned. startListener
 * records the page when a fragment starts a task, and the toggle and page-change listeners set in
 * onResume refuse to move away from it. Package-change events and the install result mark apps
 * installed, refresh the list and counts, and free the stored file space.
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
import com.lenovo.leos.cloud.sync.app.TaskStartListener;
import com.lenovo.leos.cloud.sync.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.app.OperateStatus;
import com.lenovo.leos.cloud.sync.app.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.app.fragment.NotInstallFragment;
import com.lenovo.leos.cloud.sync.app.fragment.UnRestoreDataFragment;
import com.lenovo.leos.cloud.sync.app.fragment.UpdatableRegainFragment;
import com.lenovo.leos.cloud.sync.app.task.AppTaskHolder;
import com.lenovo.leos.cloud.sync.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.app.utils.Toasts;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class RegainAppActivityV4 extends BackupAppActivityV3 {
    
    /**
     * Shared by all three fragments in getFragments. It saves the page that started the task so
     * onPageSelected can return to it.
     */
    private TaskStartListener startListener = new TaskStartListener() {
        @Override
        public void onTaskStart() {
            curPostion = mViewPager.getCurrentItem();
        }
    };
    
    private Observer packageChangeObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Any payload that is not a String array is ignored. The array must hold exactly the
            // action and the package name.
            if(data instanceof String[]) {
                String[] params = (String[]) data;
                if(params.length != 2) {
                    return;
                }
                String action = params[0];
                if(TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, action) 
                    || TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED, action)) {
                    String pn = params[1];
                    // The app is marked installed before the adapter and toggle counts refresh, so
                    // both show the new state; the stored file is freed last.
                    holder.getRegainContext().markAppInstalled(pn);
                    adapter.notifyDataSetChanged();
                    doUpdateToggleText();
                    Devices.recycleAppFileSpace(pn);
                }
            } 
        }
    };
    
    @Override
    protected int getLayoutId() {
        return R.layout.app_regain_layout;
    }

    @Override
    protected void initTaskHolder() {
        // The lifecycle listener hides the back button while a regain task runs and shows it again
        // when the task stops.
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
        // The observer is registered before the parent builds the body and is removed again in
        // onDestroy.
        PackageChangeReceiver.addObserver(packageChangeObserver);
        super.onCreateBody(savedInstanceState);
        // Assigned only after super.onCreateBody returns, so code run inside that call still sees
        // the earlier value of isBackup.
        this.isBackup = false;
        setTitle(R.string.regain_app);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Both listeners are replaced on every resume. While a task runs, a tap only disables the
        // toggle and leaves the page unchanged. Otherwise the tap re-enables the toggle and maps
        // the left, middle and right tabs to pages 0, 1 and 2.
        mToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewPager != null) {
                    if(isTaskRunning()) {
                        mToggleButton.setEnabled(false);
                    } else {
                        mToggleButton.setEnabled(true);
                        if (v.getId() == R.id.tab_toggle_left) {
                            mViewPager.setCurrentItem(0);
                        } else if (v.getId() == R.id.tab_toggle_middle) {
                            mViewPager.setCurrentItem(1);
                        } else if (v.getId() == R.id.tab_toggle_right) {
                            mViewPager.setCurrentItem(2);
                        }
                    }
                }
            }
        });
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            @Override
            public void onPageSelected(int position) {
                // During a task a swipe is undone by jumping back to curPostion, the page saved by
                // startListener. Otherwise the toggle follows the new page and that fragment gets
                // onPageEntered.
                if(isTaskRunning()) {
                    mViewPager.setCurrentItem(curPostion);
                } else {
                    mToggleButton.setButtonSelectedV2(position);
                    BaseFragment current = (BaseFragment) adapter.getItem(position);
                    if (current != null) {
                        current.onPageEntered();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        PackageChangeReceiver.deleteObserver(packageChangeObserver);
        super.onDestroy();
    }
    
    @Override
    protected void onSetCurrentFragment(ViewPager mViewPager) {
        Intent intent = getIntent();
        if(intent != null) {
            String targetFragment = intent.getStringExtra("FRAGMENT");
            // Any non-null FRAGMENT extra opens page 2, the not-installed list; the extra's value
            // itself is not read.
            if(targetFragment != null) {
                mViewPager.setCurrentItem(2);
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
    protected void enterToLastFragment() {
        // With no running task, the first page opens. During a task, the current group of the
        // holder's app context picks the page: group 5 opens page 2, group 6 opens page 1, and any
        // other group opens page 0. Each move is followed by onFragmentEnterd with the same index.
        int curGroup = 0;
        if(isTaskRunning()) {
            curGroup = holder.getAppContext().getCurrentGroup();
        }
        switch (curGroup) {
            case 5:// install
                mViewPager.setCurrentItem(2);
                onFragmentEnterd(2);
                break;
            case 6:// recovery data
                mViewPager.setCurrentItem(1);
                onFragmentEnterd(1);
                break;
            default:
                mViewPager.setCurrentItem(0);
                onFragmentEnterd(0);
                break;
        }
    }
    
    @Override
    protected void doUpdateToggleText() {
        int[]  size = holder.getRegainContext().groupSize();
        // Here groupSize must give three counts; any other shape leaves the labels unchanged. The
        // first two counts become the left and right labels.
        if(size == null || size.length != 3) {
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
        // Built once and cached, so isTaskRunning only matters on the first call. The page order
        // 0, 1, 2 is the same order the toggle listener and enterToLastFragment rely on.
        if (fragments == null) {
            fragments = new ArrayList<Fragment>();
            
            BaseFragment updatable = new UpdatableRegainFragment();
            updatable.setOnStateListener(this);
            // The updatable and unrestored-data pages get the running flag and progress updates
            // from the holder. The not-installed page gets only the two listeners.
            updatable.setInitInOperating(isTaskRunning);
            holder.registerListener((ProgressListener)updatable);
            updatable.setStateListener(startListener);
            fragments.add(updatable);
            
            BaseFragment unRestore = new UnRestoreDataFragment();
            unRestore.setOnStateListener(this);
            unRestore.setInitInOperating(isTaskRunning);
            holder.registerListener((ProgressListener)unRestore);
            unRestore.setStateListener(startListener);
            fragments.add(unRestore);
            
            BaseFragment install = new NotInstallFragment();
            install.setOnStateListener(this);
            install.setStateListener(startListener);
            fragments.add(install);
        }
        return fragments;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 10) {//the app install callback
            if(adapter != null) {
                // Group 5 holds the apps being installed. Each item still INSTALLING is compared
                // with the installed package. If version code and size both match, the app moves
                // to installed and its stored file is freed. A missing package or any mismatch
                // marks it not installed. The list refreshes once per such item.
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
        List<File> files = new ArrayList<File>();
        long clearSize = 0l;
        // Gathers the top-level entries of the external and phone app data directories. A missing
        // location, a non-directory or a null listing adds nothing.
        File dir = Devices.getExternalAppDataDirectory();
        if(dir != null && dir.isDirectory()) {
            File[] fs = dir.listFiles();
            if(fs != null) {
                Collections.addAll(files, fs);
            }
        }
        dir = Devices.getPhoneAppDataDirectory();
        if(dir != null && dir.isDirectory()) {
            File[] fs = dir.listFiles();
            if(fs != null) {
                Collections.addAll(files, fs);
            }
        }
        int count = 0;
        for(File f : files) {
            // Length is read before delete because a deleted file reports zero. Files of 2 MB and
            // 1 MB deleted plus one failure give count 2 and 3 MB freed.
            long tmpSize = f.length();
            boolean isSuccess = f.delete();
            if(isSuccess) {
                clearSize += tmpSize;
                ++count;
            }
        }
        // The groups change only when something was deleted, but the toast with count and freed
        // size always appears.
        if(count > 0) {
            holder.getRegainContext().moveToUpdatable();
            updateListData();
        }
        Toasts.toast(this, String.format("删除%d个文件, 释放空间: %s", count,  Devices.toLargeUnit(clearSize)));
    }
    
}
