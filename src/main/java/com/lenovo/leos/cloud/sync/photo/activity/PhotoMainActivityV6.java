/*
 * Runs the photo album screen, a two-page ViewPager with a cloud album page and a local photo
 * manager page, kept in step with a top slide bar. onCreateBody builds the views, reuses or
 * creates both fragments, registers a broadcast receiver and a task-center listener keyed by
 * mPhotoTaskParams, and then gets a PhotoViewModel whose count updates call loadContentData.
 * Task-center finish callbacks refresh the task indicator. After a photo backup with a positive
 * total, they also record the backup time and reload data. The overflow menu opens the recycle bin
 * or adds a home shortcut, and onDestroy unregisters what onCreateBody registered.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.TaskCenterManager;
import com.lenovo.leos.cloud.lcp.common.ProcessListener;
import com.lenovo.leos.cloud.lcp.common.TaskGroup;
import com.lenovo.leos.cloud.lcp.common.TaskParams;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.V5SplashInit;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.LoginPopWindow;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.activity.v6.TaskCenterActivity;
import com.lenovo.leos.cloud.sync.common.compnent.v4.TopSlidebarV6;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.CommonHelper;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.photo.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.photo.fragment.PhotoCloudFragment;
import com.lenovo.leos.cloud.sync.photo.fragment.PhotoManagerFragment;
import com.lenovo.leos.cloud.sync.photo.model.PhotoViewModel;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

/**
 * The activity is itself the ProcessListener handed to TaskCenterManager, so task callbacks arrive
 * here; of those callbacks, only onFinish does work beyond logging.
 */
public class PhotoMainActivityV6 extends BaseActivity implements ProcessListener, ISupportPageReport {

    private static final String TAG = PhotoMainActivityV6.class.getSimpleName();
    /**
     * Pages in pager order, index 0 the cloud fragment and index 1 the manager fragment; the same
     * list is shared with the pager adapter and read by onPageSelected.
     */
    private List<BaseFragment> fragments;
    private ViewPager viewPager;
    private TopSlidebarV6 mToggleButton;
    private PhotoManagerFragment photoManagerFragment;
    private PhotoCloudFragment photoCloudFragment;
    /**
     * Latches: once CommonHelper reports failed or paused tasks this stays true, so
     * refreshTaskTipsDot stops asking and keeps the indicator shown for the activity's life.
     */
    private boolean isHaveFailedOrPausedExceptPhotoTasks = false;
    /**
     * The same instance must be used for register, unregister, running checks and counts, so it is
     * created once before registerListener.
     */
    private TaskParams.Photo mPhotoTaskParams;

    /**
     * Null means no receiver is registered, which keeps register and unregister from running
     * twice.
     */
    private BroadcastReceiver mFinishBackupReceiver = null;
    /**
     * Passed on every onResume; declining finishes the activity, accepting does nothing.
     */
    private BackgroundDataTools.ConfirmEven ctaConfirmEven;
    private PhotoViewModel viewModel;

    public void addOverlayView(View parent) {
        // The "FIRST_IN_PHOTO" flag defaults to true and is cleared only after the overlay is
        // added, so a logged-out visit leaves the guide pending for a later logged-in visit.
        if (SettingTools.readBoolean("FIRST_IN_PHOTO", true)) {
            if (LsfWrapper.isUserLogin()) {
                addOver(parent);
                SettingTools.saveBoolean("FIRST_IN_PHOTO", false);
            }
        }
    }

    @Override
    protected PhotoViewModel getPhotoViewModel() {
        return viewModel;
    }

    @Override
    protected int getTopOffset() {
        // Overlay offsets in pixels, converted from 17 dp here and 46 dp in getLeftOffset by
        // dpTodx.
        return dpTodx(17);
    }

    @Override
    protected int getLeftOffset() {
        return dpTodx(46);
    }

    @Override
    protected View createOverlayView() {
        // Inflated without a parent, so the root's XML layout params are not applied at this
        // point.
        View mLayout = LayoutInflater.from(this).inflate(R.layout.photo_guide_cover, null);
        ImageView desc = (ImageView) mLayout.findViewById(R.id.desc);
        desc.setImageResource(R.drawable.over_photo_desc);
        return mLayout;
    }

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.photo_main_v6_layout);
        // Shortcut launches are tracked only on a fresh start; a recreated activity carries the
        // same intent and would otherwise count it again.
        if (savedInstanceState == null && getIntent() != null) {
            String source = getIntent().getStringExtra("Source");
            // The same id string is passed to addShortCutOnHome in addShortCut.
            if ("SHORTCUT_CLOUD_ALBUM_ID".equals(source)) {
                V5TraceEx.INSTANCE.settingRun("ShortCut", "PhotoAlbum");
            }
        }
        getWindow().setBackgroundDrawable(null);
        // Order matters: initView finds viewPager, which initFragment needs for setAdapter, and
        // mPhotoTaskParams must exist before registerListener uses it.
        initView();
        initFragment();
        initTopBar();
        registerCommonReceiver();
        mPhotoTaskParams = new TaskParams.Photo(this);
        registerListener();
        ctaConfirmEven = new BackgroundDataTools.ConfirmEven() {
            @Override
            public void nogo() {
                if (!isFinishing()) finish();
            }

            @Override
            public void go() {
            }
        };

        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            // Uri.getQueryParameter throws UnsupportedOperationException on an opaque URI, so only
            // hierarchical ones are read.
            if (uri.isHierarchical()) {
                String origin = uri.getQueryParameter("origin");
                if (!TextUtils.isEmpty(origin)) {
                    if (origin.equals(V5TraceEx.StartUpOrigin.from_userrecall.getTraceName())) {
                        V5TraceEx.INSTANCE.setStartUpOrigin(V5TraceEx.StartUpOrigin.from_userrecall);
                    }
                }
            }
        }
        // Assigned after registerListener, so a task callback can arrive while viewModel is still
        // null; onFinish checks for that.
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
                JvmClassMappingKt.getKotlinClass(PhotoViewModel.class), null, null);
        LogUtil.d(TAG, "viewModel " + viewModel);
        // The observer is tied to this activity's lifecycle and only calls loadContentData, which
        // itself checks permission state before showing anything.
        viewModel.getCount().observe(this,
                count -> {
                    loadContentData();
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the confirm prompt can appear again after returning from other
        // screens.
        BackgroundDataTools.CTAConfirmTitle(PhotoMainActivityV6.this, ctaConfirmEven,
                getString(R.string.permisson_notify_title_other));
        // Tab code 5 is reported for the cloud page (index 0) and 6 for the manager page (index
        // 1).
        V5TraceEx.INSTANCE.contentShowEventWithTab(pageNameReport(),"Photo",null,null,String.valueOf(viewPager.getCurrentItem() == 1 ? 6 : 5));
        LogHelper.d(TAG, " tasksListener onResume------>");
    }

    /**
     * Builds a list popup from two parallel lists, labels and icons; a click on position 0 opens
     * the recycle bin, any other position adds the shortcut, and the popup is then dismissed.
     */
    private void showOverflow(View anchor) {
        if (anchor == null) {
            LogUtil.e("showOverflow", "no anchor view");
            return;
        }

        final ListView contentView = new ListView(this);
        contentView.setDivider(new ColorDrawable(getResources().getColor(R.color.cloud_pop_menu_divider_color)));
        contentView.setSelector(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        final PopupWindow popupWindow = new PopupWindow(this);
        final List<String> items = new ArrayList<>();
        items.add(getResources().getString(R.string.photo_recyclebin));
        items.add(getResources().getString(R.string.photo_short_cut_menu));
        final List<Integer> resIds = new ArrayList<>();
        resIds.add(R.drawable.recycle_overflow_pop_icon);
        resIds.add(R.drawable.home_overflow_pop_icon);
        contentView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.overflow_pop_item, parent, false);
                }
                TextView labelView = (TextView) convertView.findViewById(R.id.overflow_pop_item_name);
                ImageView iconView = (ImageView) convertView.findViewById(R.id.overflow_pop_item_icon);
                // An icon is shown only when resIds has an entry for the position; a label without
                // one hides its icon.
                if (resIds.size() > position) {
                    iconView.setImageResource(resIds.get(position));
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    iconView.setVisibility(View.GONE);
                }
                labelView.setText(items.get(position));

                return convertView;
            }

            @Override
            public boolean isEnabled(int position) {

                return true;
            }
        });
        contentView.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.action_bar_popup_dropdown_item_divider_height));
        contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    tryGoRecycle();
                } else {
                    addShortCut();
                }
                popupWindow.dismiss();
            }
        });
        // Measured with UNSPECIFIED specs, where the size is only a hint, so the measured width is
        // the list's natural width, which then becomes the popup width.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.UNSPECIFIED));
        popupWindow.setContentView(contentView);
        int w = contentView.getMeasuredWidth();
        popupWindow.setWidth(w);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // setOverlapAnchor needs API 23; elevation is set in the same branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.setOverlapAnchor(false);
            popupWindow.setElevation(getResources().getDimensionPixelOffset(R.dimen.action_bar_popup_floating_window_z));
        }
        // Subtracting the width pulls the popup left of the anchor: with a fix offset of 20 px and
        // width 300 px, offsetX is -280, so the popup's right edge sits 20 px right of the
        // anchor's left edge.
        int offsetX = getResources().getDimensionPixelOffset(R.dimen.action_bar_popup_dropdown_horizontal_offset_fix_1) - w;

        popupWindow.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.overflow_menu_background, null));
        popupWindow.showAsDropDown(anchor, offsetX, getResources().getDimensionPixelOffset(R.dimen.action_bar_popup_dropdown_vertical_offset_fix_1));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void registerListener() {
        LogHelper.d(TAG, " tasksListener registerListener------>");
        TaskCenterManager.registerListener(mPhotoTaskParams, this);
    }

    private void unRegisterListener() {
        LogHelper.d(TAG, " tasksListener unRegisterListener------>");
        TaskCenterManager.unRegisterListener(mPhotoTaskParams, this);
    }

    /**
     * When isTaskFinish is false, holderType is replaced by the task center's failed count, so it
     * acts as a failure count here. If getCount throws or returns null, the passed value is kept.
     * Example: onFinish passes (false, 0); with 2 failed tasks holderType becomes 2 and isFailed
     * is true. The indicator shows if any of four conditions holds.
     */
    protected void refreshTaskTipsDot(boolean isTaskFinish, int holderType) {
        boolean isTaskRunning = TaskCenterManager.isTaskRunning(mPhotoTaskParams);
        if (!isTaskFinish) {
            TaskGroup.Count count = null;
            try {
                // Any exception leaves count null, falling back to the passed holderType.
                count = TaskCenterManager.getCount(mPhotoTaskParams);
            } catch (Exception e) {
            }
            if (count != null) {
                holderType = count.getFailed();
            }
        }
        boolean isFailed = holderType > 0;
        boolean isTaskRunningOnEntryFlow = TaskHoldersManager.isTaskRunning(true);
        if (!isHaveFailedOrPausedExceptPhotoTasks) {
            isHaveFailedOrPausedExceptPhotoTasks = CommonHelper.isHaveFailedOrPausedTasks();
        }
        LogHelper.d(TAG, " tasksListener refreshTaskTipsDot------>-" + isTaskRunning + "-" + holderType + "-" + isFailed + "-" + isTaskRunningOnEntryFlow + "-" + isHaveFailedOrPausedExceptPhotoTasks);
        showTaskingView(isTaskRunning || isFailed || isTaskRunningOnEntryFlow || isHaveFailedOrPausedExceptPhotoTasks);
    }

    @Override
    public void onStart(Bundle arg0) {
        LogHelper.d(TAG, " tasksListener onStart------>");
    }

    @Override
    public void onProcess(int msgType, Bundle msgBundle) {
    }

    @Override
    public void onSubProcess(int msgType, int successCount, Bundle msgBundle) {
    }

    @Override
    public void onFinish(Bundle msgBundle) {
        LogHelper.d(TAG, " tasksListener finish------>");

            // Bundle.getInt returns 0 for a missing key, so a bundle without these keys fails the
            // backup check below.
            int holderType = msgBundle.getInt("key_task_holder_type");
            int taskType = msgBundle.getInt("key_task_task_type");
            int resultType = msgBundle.getInt("key_total_task");
            LogHelper.d(TAG, " holderType" + holderType);
            LogHelper.d(TAG, " taskType" + taskType);
            LogHelper.d(TAG, " totalNumber" + resultType);
            // Only a finished photo backup with a positive total records the time and reloads the
            // view model and hot albums; every finish, of any type, refreshes the indicator.
            if (holderType == MessageCenter.HolderType.PHOTO.ordinal() && taskType == TaskHolder.TaskType.BACK.ordinal() && resultType > 0) {
                SettingTools.saveLong("photo_last_backup_time", System.currentTimeMillis());
                if(viewModel != null){
                    viewModel.loadData();
                }
                if (photoCloudFragment != null) {
                    photoCloudFragment.getHotAlbum();
                }
            }
            LogHelper.d(TAG, " tasksListener onFinish holderType------>" + holderType);
            refreshTaskTipsDot(false, 0);
    }

    @Override
    public void onTaskEvent(TaskInfo taskInfo) {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void registerCommonReceiver() {
        // The registered receiver's onReceive is empty; the action is the package name plus
        // ".photo.backupFinish".
        if (mFinishBackupReceiver == null) {
            mFinishBackupReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(getBackupFinishAction());
            registerReceiver(mFinishBackupReceiver, filter);
        }
    }

    private String getBackupFinishAction() {
        return getPackageName() + ".photo.backupFinish";
    }

    private void unregisterCommonReceiver() {
        if (mFinishBackupReceiver != null) {
            this.unregisterReceiver(mFinishBackupReceiver);
            mFinishBackupReceiver = null;
        }
    }

    public void initView() {
        viewPager = (ViewPager) findViewById(R.id.photo_view_pager);
        mToggleButton = (TopSlidebarV6) findViewById(R.id.photo_tab);
        // The slide bar and pager drive each other: a slide bar change sets the pager item, and a
        // page selection updates the slide bar through clickTabState.
        mToggleButton.initInflater(getString(R.string.photo_cloud),
                getString(R.string.v6_photo_manager));
        // 设置滑动按钮状态变化监听器
        mToggleButton.setOnSlideBarChangeListener(new TopSlidebarV6.OnSlideBarChangeListener() {
            @Override
            public void onSlideBarChanged(int currentState) {
                viewPager.setCurrentItem(currentState);
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mToggleButton.clickTabState(position);
                // Relies on initFragment having filled fragments, which onCreateBody runs right
                // after initView.
                BaseFragment current = fragments.get(position);
                if(current.isAdded()) current.showCheckAllButton();
                if (position <= 1) {
                    V5TraceEx.INSTANCE.contentShowEventWithTab(pageNameReport(),"Photo",null,null,String.valueOf(position == 1 ? 6 : 5));
                }
                if (position == 1 && photoManagerFragment != null) {
                    photoManagerFragment.onPageSelected();
                }

                // Leaving for the cloud page stops manager playback and returning to the manager
                // page starts it; isAdded guards against calling into a fragment that is not
                // attached.
                if (position == 0 && photoCloudFragment != null && photoManagerFragment != null && photoManagerFragment.isAdded()) {
                    photoManagerFragment.stopPlay();
                }

                if (position == 1 && photoManagerFragment != null && photoManagerFragment.isAdded()) {
                    photoManagerFragment.startPlay();

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Pairs with the receiver and listener registration in onCreateBody.
        super.onDestroy();
        unregisterCommonReceiver();
        unRegisterListener();
    }

    private void loadContentData() {
        // Shows data only when no CTA confirm is pending and the "system_paramter_get" flag,
        // default false, is set; fragments not yet added are skipped. Called from the view model
        // observer and after the recycle bin returns OK.
        boolean isPermission = SettingTools.readBoolean("system_paramter_get", false);
        if (!BackgroundDataTools.isNeedConfirm() && isPermission) {
            if (photoCloudFragment != null && photoCloudFragment.isAdded()) {
                photoCloudFragment.display(false);
            }
            if (photoManagerFragment != null && photoManagerFragment.isAdded()) {
                photoManagerFragment.display();
            }
        }
    }

    public void reloadPhotoManagerData() {
        if (photoManagerFragment != null && photoManagerFragment.isAdded()) {
            photoManagerFragment.display();
        }
    }

    /**
     * Pages come from the shared list, so adapter positions match the slide bar states 0 and 1.
     */
    class PhotoFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private List<BaseFragment> fragments;

        public PhotoFragmentPagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as removed on notifyDataSetChanged,
            // so all pages are rebuilt.
            return POSITION_NONE;
        }
    }

    public void initFragment() {
        // After recreation the FragmentManager has already restored the old fragments; reusing
        // them avoids a second instance of each. Missing ones are created, and the order stays
        // cloud then manager.
        if (fragments == null) {
            fragments = new ArrayList<>();
            List<Fragment> allFragments = getSupportFragmentManager().getFragments();
            if (allFragments.size() > 0) {
                for (Fragment baseFragment : allFragments) {
                    if (baseFragment instanceof PhotoCloudFragment) {
                        photoCloudFragment = (PhotoCloudFragment) baseFragment;
                    } else if (baseFragment instanceof PhotoManagerFragment) {
                        photoManagerFragment = (PhotoManagerFragment) baseFragment;
                    }
                }
            }

            if (photoCloudFragment == null) photoCloudFragment = new PhotoCloudFragment();
            if (photoManagerFragment == null) photoManagerFragment = new PhotoManagerFragment();

            fragments.add(photoCloudFragment);
            fragments.add(photoManagerFragment);
        }
        // The adapter is set on every call, even when the list already existed.
        viewPager.setAdapter(new PhotoFragmentPagerAdapter(getSupportFragmentManager(), fragments));
    }

    private void initTopBar() {
        initPhotoMianStyle();
        setRightBtnTextColor(getResources().getColor(R.color.new_style_color));
        // The more button comes from the base activity and may be null.
        if (v6ShowMoreBtn != null) {
            v6ShowMoreBtn.setImageResource(R.drawable.action_overflow);
        }
        setTitle(getString(R.string.v6_photo_album));
    }

    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() == 0) {
            // On the cloud page the activity goes back only when the fragment's onBackPressed
            // returns true; a false result keeps the user here.
            if (photoCloudFragment != null && photoCloudFragment.onBackPressed()) {
                onBack();
            }
        } else {
            onBack();
        }
    }

    private void onBack() {
        // From a notification, a logged-out user is sent to the tryout login target and the
        // activity finishes; a logged-in user gets returnTarget "main" before the default back.
        if (!isFromNotification) {
            super.onBackPressed();
        } else {
            if (!LsfWrapper.isUserLogin()) {
                IntentUtil.onClickGoTarget(this,Config.getTryoutLoginAddr());
                finish();
            } else {
                returnTarget = "main";
                super.onBackPressed();
            }
        }
    }

    @Override
    protected boolean onV6RightCheckChange(boolean isChecked) {
        // Only the cloud page handles the check change; on the manager page this returns false.
        if (viewPager.getCurrentItem() == 0) {
            return photoCloudFragment.setCheckChange(isChecked);
        }
        return false;
    }

    @Override
    protected void onV6MoreBtnClick() {
        V5TraceEx.INSTANCE.clickEventPage(pageNameReport(),"Sec_Function",null,null,null);
        showOverflow(v6ShowMoreBtn);
    }

    private void tryGoRecycle() {
        // Logged-out users get the login popup with type 11 instead of the recycle bin.
        if (!LsfWrapper.isUserLogin()) {
            Intent loginPopActivity = new Intent(this, LoginPopWindow.class);
            loginPopActivity.putExtra("type", 11);
            startActivity(loginPopActivity);
        } else {
            onClickRecycle();
        }
    }

    private void addShortCut() {
        // A false result from addShortCutOnHome shows a not-supported toast.
        if (!V5SplashInit.addShortCutOnHome(this, PhotoMainActivityV6.class, "SHORTCUT_CLOUD_ALBUM_ID", getString(R.string.v6_photo_manager), IconCompat.createWithResource(this, R.drawable.shortcut_album))) {
            ToastUtil.showMessage(this, R.string.photo_short_cut_not_support);
        }
    }

    @Override
    protected void onV6TaskBtnClick() {
        V5TraceEx.INSTANCE.clickEventPage(pageNameReport(),"Detail",null,null,null);
        Intent taskPage = new Intent(this, TaskCenterActivity.class);
        startActivity(taskPage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1107 is the request code used by onClickRecycle, so an OK return from the recycle bin
        // reloads both pages.
        if (resultCode == RESULT_OK && requestCode == 1107) {
            loadContentData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    private void onClickRecycle() {
        // isDoubleClick stops a quick second tap from opening the recycle bin twice.
        if (isDoubleClick()) {
            return;
        }
        V5TraceEx.INSTANCE.clickEventList("PhotoAlbum","Recyclebin");
        Intent intent = new Intent(PhotoMainActivityV6.this, PhotoRecycleActivity.class);
        startActivityForResult(intent, 1107);
    }

    public void display() {
        // No null check; this needs initFragment to have run.
        photoManagerFragment.display();
    }

    private boolean isTaskOk(int resultType) {
        // Returns true only for result types 0, 100 and 110.
        if (resultType == 0 || resultType == 100 || resultType == 110) {
            return true;
        }
        return false;
    }

    @Override
    public String pageNameReport() {
        // Page name used in every trace event this activity sends.
        return "PhotoAlbum_N";
    }
}
