/*
 * Hosts two swipeable pages, a restore view and a backup view, in a ViewPager with a tab strip,
 * and keeps only the visible page refreshing. selectPage, onResume and onPause pause and resume
 * whichever page currPosition points at. The title-bar badge shows either a dot, driven by the
 * task state of module 3, or the number of locally not-installed apps loaded through PreloadTask.
 * That number also decides where a badge tap leads. A local restore-finish broadcast refreshes the
 * badge, and the first resume checks in the background whether the installed-app list is readable.
 */
package com.lenovo.leos.cloud.sync.appv2.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.biz.trans.view.PTLightTitleView;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.InstallAppLoader;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.V5Misc;
import com.lenovo.leos.cloud.sync.appv2.holder.AppDataV2TaskHolder;
import com.lenovo.leos.cloud.sync.appv2.view.AppBackupNewView;
import com.lenovo.leos.cloud.sync.appv2.view.AppRestoreView;
import com.lenovo.leos.cloud.sync.common.activity.TaskStatusListActivity;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.view.LazyLoadView;
import com.lenovo.leos.cloud.v5track.V5TraceEx;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用备份恢复主界面
 */
@Deprecated
public class AppMainActivity extends SyncReaperActivity implements ISupportPageReport {
    private static final String TAG = "AppMainActivity";

    private PTLightTitleView titleView;

    private SmartTabLayout mTitleIndicator; // Tab选择卡
    private ViewPager mViewPager;

    /**
     * mPageList and mTitleList are parallel lists: index i holds a page view and the string
     * resource of its tab title. Both are filled in initPageList before the adapter is attached.
     */
    private List<LazyLoadView> mPageList = new ArrayList<LazyLoadView>();
    private List<Integer> mTitleList = new ArrayList<Integer>();
    private PagerAdapter mPagerAdpter = new MainPagerAdapter();
    /**
     * Starts at 0, so the selectPage(0) call in initView returns early. The first page is actually
     * started by resumeCurrentMenuPage in onResume.
     */
    private int currPosition = 0;

    /**
     * refreshTaskBadge resets this to 0 and the preload callback in refreshTaskNum sets it. A
     * value of 0 sends badge taps to the task list.
     */
    private int uninstallCount = 0; // 未安装应用的任务数

    /**
     * Set before the background check starts, so repeated onResume calls on the same instance run
     * the check only once.
     */
    private boolean readAppPermissionChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v5_app_main);

        setStatusBarWhite();

        initView();

        registReceiver();

        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_APP_V5");
    }

    /**
     * 初始化
     */
    private void initView() {
        initTitle();

        // Must run before setAdapter, because the adapter's getCount and instantiateItem read
        // mPageList.
        initPageList();

        mViewPager = findViewById(R.id.viewpager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                selectPage(position);
            }
        });
        mViewPager.setAdapter(mPagerAdpter);

        // 设置Tab指示器
        mTitleIndicator = (SmartTabLayout) findViewById(R.id.titles);
        mTitleIndicator.setViewPager(mViewPager);

        // No-op while currPosition is still 0; only an index different from the current one does
        // any work.
        selectPage(0);
    }

    /**
     * 初始化
     */
    private void initTitle() {
        titleView = (PTLightTitleView) findViewById(R.id.layoutTitle);
        titleView.setTitleBgColor(R.color.white);
        titleView.setTitleName(getString(R.string.app_title));
        titleView.titleBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        titleView.rightImgBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickBadge();
            }
        });
    }

    private void onClickBadge() {
        V5TraceEx.INSTANCE.clickEvent("__Page__", "App",
                "Detail", null, null, null);
        // A running module-3 task, or no known uninstalled apps, opens the task list; otherwise
        // the install screen opens. Example: uninstallCount 4 with no task running leads to
        // AppInstallActivity.
        if(TaskHoldersManager.isTaskRunning(getTaskMod()) || uninstallCount <= 0) {
            gotoTaskList();
        } else {
            onClickDownList();
        }
    }

    private void gotoTaskList() {
        Intent intent = new Intent(this, TaskStatusListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Sent with sendBroadcast, so it is a normal system broadcast rather than a
        // LocalBroadcastManager one.
        sendBroadcast(new Intent("action_finish_task"));
    }

    protected void onClickDownList() {
        startActivity(new Intent(this, AppInstallActivity.class));
    }

    /**
     * 初始化显示页面
     */
    private void initPageList() {
        mPageList.add(new AppRestoreView(this));
        mPageList.add(new AppBackupNewView(this));

        mTitleList.add(R.string.app_restore);
        mTitleList.add(R.string.app_backup);
    }

    /**
     * 切换标签卡（动作: onPageScrollStateChanged, onPageScrolled, onPageSelected
     */
    private void selectPage(int newPostion) {
        // 点击之前的显示页
        if(currPosition == newPostion
                || newPostion < 0
                || newPostion >= mPageList.size()) {
            // Returns when the page is unchanged or out of range. For example, index 2 with two
            // pages, or -1, leaves the current page running.
            return;
        }

        // 停止之前显示页面的刷新
        pauseCurrentMenuPage();

        // 更新新的显示页面
        currPosition = newPostion;

        // 开启刷新第一页
        resumeCurrentMenuPage();
    }

    /**
     * 停止当前显示页刷新
     */
    private void pauseCurrentMenuPage() {
        // Guards against an empty page list or a stale index before touching a page.
        if( currPosition < 0 || currPosition >= mPageList.size() ) return;
        LazyLoadView page = mPageList.get(currPosition);
        page.pause(); // 停止刷新
    }

    /**
     * 开启当前显示页刷新
     */
    private void resumeCurrentMenuPage() {
        if( currPosition < 0 || currPosition >= mPageList.size() ) return;
        LazyLoadView page = mPageList.get(currPosition);
        // initForLoad runs before every resume, not only the first, so each time a page becomes
        // visible it is prepared again.
        page.initForLoad(); // 在资源加载完成后调用
        page.resume(); // 首次需要主动加载数据
    }

    /**
     * 释放各组件资源
     */
    private void destroyMenuPage() {
        // Every page is destroyed, including pages that are not currently shown.
        for( LazyLoadView loader : mPageList) {
            loader.destroy();
        }
    }

    /**
     * resume时自动启动刷新缓存数据
     * 刷新Title
     */
    @Override
    public void onResume() {
        super.onResume();

        // On first launch, this is the call that starts page 0, since selectPage(0) returned
        // early.
        resumeCurrentMenuPage();

        // Recomputed on each resume so the badge reflects tasks that finished while the screen was
        // hidden.
        refreshTaskBadge();

        checkReadAppPermission();
    }

    /**
     * 暂停，停止刷新
     */
    @Override
    public void onPause() {
        // The page is paused before super.onPause so its refreshing stops while the activity is
        // still in a valid state.
        pauseCurrentMenuPage();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        destroyMenuPage();

        unregistReceiver();

        super.onDestroy();
    }

    private void checkReadAppPermission() {
        if(readAppPermissionChecked) {
            return;
        }
        readAppPermissionChecked = true;

        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    // Queries the package manager off the UI thread and logs both the list size
                    // and the elapsed milliseconds.
                    List<ApplicationInfo> appList = getPackageManager().getInstalledApplications(0);
                    LogUtil.d(TAG, "checkReadAppPermission:"
                            + (appList == null ? "null" : appList.size()) + ","
                            + (System.currentTimeMillis() - start));

                    // 可读取的应用过少时，提示去设置中授权
                    if(appList == null || appList.size() <= 3) {
                        // The dialog must be built on the UI thread. A null list or one with 3 or
                        // fewer entries counts as unreadable: 3 apps shows the dialog, 4 does not.
                        ThreadUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtil.showTipDialog(AppMainActivity.this,
                                        getString(R.string.read_app_dialog_title),
                                        getString(R.string.read_app_dialog_content),
                                        getString(R.string.read_app_dialog_btn_gosetting),
                                        getString(R.string.read_app_dialog_btn_cancel),
                                        false,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Only the positive button opens the permission
                                                // settings; the other button triggers nothing in
                                                // this listener.
                                                if(DialogInterface.BUTTON_POSITIVE == which) {
                                                    V5Misc.jumpToPermissionSetting(AppMainActivity.this);
                                                }
                                            }
                                        },
                                        false);
                            }
                        });
                    }

                } catch (Exception e) {
                    // Any failure in the query is logged and swallowed, and no dialog is shown.
                    LogUtil.w(e);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every page receives the result, not just the visible one.
        if(mPageList != null) {
            for(LazyLoadView page : mPageList) {
                page.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * 主界面标签卡适配器
     */
    private class MainPagerAdapter extends PagerAdapter {

        /**
         * Only detaches the view; the page object stays in mPageList and is added again by
         * instantiateItem.
         */
        public void destroyItem(View container, int position, Object object) { // 销毁Item
            ((ViewGroup) container).removeView((View) object);
        }

        public int getCount() { // 获取Item个数
            return mPageList.size();
        }

        public Object instantiateItem(View container, int position) { // 实例化一个Item
            // The modulo keeps the index inside the list. Views are reused, so a view still
            // attached to a parent is removed first, because a view can have only one parent.
            View view = (View) mPageList.get(position % mPageList.size());
            try {
                ViewGroup vg = (ViewGroup) view.getParent();
                if (vg != null) {
                    vg.removeView(view);
                }
                ((ViewGroup) container).addView(view);
            } catch (Exception e) {
                LogUtil.w(e);
            }
            // The view itself serves as the page key, which is why isViewFromObject compares by
            // identity.
            return view;
        }

        @Override
        public CharSequence getPageTitle(int position) { // 获取Item的Title
            // Reads the title from the same index as the page, wrapped with the same modulo.
            return getApplicationContext().getResources().getString(
                    mTitleList.get(position % mTitleList.size()));
        }

        public boolean isViewFromObject(View view, Object object) { // 判断是否由对象生成界面
            return view == object;
        }

        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * No adapter state is saved, so the pages rely on mPageList alone after re-creation.
         */
        public Parcelable saveState() {
            return null;
        }

        public void startUpdate(View container) {
        }

        public void finishUpdate(View container) {
        }
    }

    private BroadcastReceiver restoreFinishReceiver = null;

    private void registReceiver() {
        // The null check keeps the receiver from being registered twice.
        if(restoreFinishReceiver == null) {
            restoreFinishReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        if ("AppProgressListener.APP_RESTORE_FINISH_NOTIFY".equals(intent.getAction())) {
                            refreshTaskBadge();
                        }
                    }
                }
            };
            // Registered with LocalBroadcastManager, so it hears only in-process broadcasts. It is
            // removed in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(restoreFinishReceiver,
                    new IntentFilter("AppProgressListener.APP_RESTORE_FINISH_NOTIFY"));
        }
    }

    private void unregistReceiver() {
        if(restoreFinishReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(restoreFinishReceiver);
            // Cleared so that a later registReceiver call would create and register a new
            // receiver.
            restoreFinishReceiver = null;
        }
    }

    private void refreshTaskBadge() {
        // Reset first so a stale count from an earlier load never survives the dot branch, where
        // no count is loaded.
        uninstallCount = 0;

        // Uses module 3, the same value getTaskMod returns. In the dot branch the count text is
        // hidden and uninstallCount stays 0, so a badge tap goes to the task list.
        TaskStatusManager.TaskStatus state = TaskHoldersManager.getState(3);
        if( state != null
                && state.taskType == 2
                && state.taskStatus == 1
                && !AppDataV2TaskHolder.getInstance(this).isAppData() ) {
            // 应用云空间恢复完成时，仍有未安装的应用
            titleView.rightDotTip.setVisibility(View.VISIBLE);
            titleView.rightTextTip.setVisibility(View.GONE);

        } else {
            // Otherwise the dot is hidden and the count is loaded asynchronously.
            titleView.rightDotTip.setVisibility(View.GONE);

            // 显示未安装的应用数目
            refreshTaskNum();
        }
    }

    private void refreshTaskNum() {
        // onPreload builds a one-entry map with the not-installed apps from InstallAppLoader,
        // called with false. The callback reads that entry back under the same AppStatus key.
        PreloadTask.getInstance().startLoad("PRELOAD_TYPE_APP_INSTALL",
                new PreloadTask.Preloader() {
                    @Override
                    public Object onPreload() throws IOException, UserCancelException {
                        Map<Object, Object> resAppMap = new HashMap<Object, Object>();

                        List<AppInfo> localNotInstallAppList = InstallAppLoader.getInstallAppList(getApplicationContext(), false);
                        resAppMap.put(AppStatus.LOCAL_NOT_INSTALL, localNotInstallAppList);

                        return resAppMap;
                    }
                },
                new PreloadTask.PreloadCallback() {
                    @Override
                    public void onFinish(final PreloadTask.PreloadData preloadData) {
                        // The callback switches to the UI thread before touching the title views.
                        AppMainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // Only a result of 0 reads the data; any other result falls
                                // through and hides the count.
                                if (preloadData.result == 0) {
                                    Map<Object, Object> appMap = (Map<Object, Object>) preloadData.data;

                                    // 处理本地未安装应用，更新任务数目
                                    List<AppInfo> localNotInstallAppList = (List<AppInfo>) appMap.get(AppStatus.LOCAL_NOT_INSTALL);
                                    if(localNotInstallAppList != null && localNotInstallAppList.size() > 0) {
                                        // Set only for a non-empty list. Example: 5 apps shows "5"
                                        // and makes badge taps open the install screen. An empty
                                        // list leaves the count at 0.
                                        uninstallCount = localNotInstallAppList.size();
                                        titleView.rightTextTip.setVisibility(View.VISIBLE);
                                        titleView.rightTextTip.setText(String.valueOf(localNotInstallAppList.size()));
                                    } else {
                                        titleView.rightTextTip.setVisibility(View.GONE);
                                    }

                                    return;
                                }
                                titleView.rightTextTip.setVisibility(View.GONE);
                            }
                        });
                    }
                });

    }

    /**
     * Module id used for the running-task check in onClickBadge.
     */
    protected int getTaskMod() {
        return 3;
    }

    protected int getTitleId() {
        return R.string.app_title;
    }

    @Override
    public String pageNameReport() {
        return "App";
    }

}
