/*
 * Runs the SMS restore or management screen. It reads an "isManagement" flag from the launching
 * intent and asks the view model whether SMS permission is held. When the answer arrives, it
 * either builds a two-page pager tied to a tab bar, or shows a panel with buttons to set the
 * default SMS app or rescan. It also acts as the delegate for the task progress dialog: it turns
 * status codes into text, records the final result, and hands the default SMS app back when the
 * task ends or the screen stops. Request codes 5 and 6 connect the default-app prompts back to
 * rescanning and to opening the local SMS viewer.
 */
package com.lenovo.leos.cloud.sync.smsv2.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.lenovo.base.lib.util.Util;
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TaskResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.compnent.v4.TopSlidebarV6;
import com.lenovo.leos.cloud.sync.common.task.assist.TaskProgressDialogAssist;
import com.lenovo.leos.cloud.sync.common.task.assist.TaskProgressDialogFragmentAssist;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.UIControl;
import com.lenovo.leos.cloud.sync.common.view.CustomViewPager;
import com.lenovo.leos.cloud.sync.smsv2.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.smsv2.fragment.SmsFragmentPagerAdapter;
import com.lenovo.leos.cloud.sync.smsv2.fragment.restore.SmsRestoreContactFragment;
import com.lenovo.leos.cloud.sync.smsv2.fragment.restore.SmsRestoreContentFragment;
import com.lenovo.leos.cloud.sync.smsv2.model.SmsViewModel;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class SmsRestoreActivityV2 extends BaseActivity implements TaskProgressDialogAssist.ITaskDelegate, ISupportPageReport{
    private boolean isEdit;
    protected TextView setSmsPermissionBtn;
    protected TextView refreshByPermissionBtn;
    protected View smsLoadingLayout;
    protected View smsPermissionLayout;
    protected TopSlidebarV6 mToggleButton;
    private List<BaseFragment> fragments;
    private CustomViewPager viewPager;
    /**
     * This is used as the pager's offscreen page limit, not as a page count. There are two
     * fragments, and a limit of 1 keeps the neighbouring page alive.
     */
    private static final int TOTAL_PAGE = 1;
    /**
     * Holds the index of the selected pager page. It is restored from saved state under
     * "CURRENT_PAGE", updated on each page selection, and applied once the adapter is set.
     */
    private int currentPage = 0;
    private SmsViewModel viewModel;

    /**
     * Assigned at the end of onCreateBody by the same observe call that registers this activity as
     * the task delegate, and exposed through getTaskAssist.
     */
    @DialogEvent(anchor = "ProgressDialog", func = "cancel")
    private TaskProgressDialogFragmentAssist taskAssist;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("CURRENT_PAGE", currentPage);
    }

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        // On a first launch this is 0, which selects the content page, since initFragment puts the
        // content fragment at index 0.
        currentPage = savedInstanceState == null ? 0 : savedInstanceState.getInt("CURRENT_PAGE");
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this, JvmClassMappingKt.getKotlinClass(SmsViewModel.class), null, null);
        setContentView(R.layout.v4_sms_layout);
        // The order matters. checkPageModel must set isEdit before initTopBar picks the title, and
        // loadData uses views found by initView and initSmsPermissionsmsView.
        checkPageModel();
        initView();
        initSmsPermissionsmsView();
        initZuiStyle();
        initTopBar();
        loadData();
        // Each permission result from the view model goes to onPermissionCallback, which either
        // builds the pager or shows the permission panel.
        viewModel.getPermissionCheck().observe(this, hasPermission -> SmsRestoreActivityV2.this.onPermissionCallback(hasPermission));
        taskAssist = TaskProgressDialogFragmentAssist.Companion.observe(this, this);
    }

    /**
     * Reads the "isManagement" flag from the intent's URI query, falling back to the intent extra.
     */
    protected void checkPageModel() {
        Intent intent = getIntent();
        if(intent != null){
            Uri uri = intent.getData();
            if(uri != null && uri.isHierarchical()){
                String params = uri.getQueryParameter("isManagement");
                if(!TextUtils.isEmpty(params)){
                    // The query parameter takes precedence over the extra. For example, a URI
                    // ending "?isManagement=true" sets the flag here and returns before the extra
                    // is read. The current value, still false on first use, is passed as the
                    // second argument.
                    isEdit = Util.convertBoolean(params, isEdit);
                    return;
                }
            }
            // Reached when there is no hierarchical URI or its "isManagement" parameter is empty;
            // the default is false when the extra is absent.
            isEdit = intent.getBooleanExtra("isManagement", false);
        }
    }

    public void initView(){
        viewPager = (CustomViewPager)findViewById(R.id.sms_view_pager);
        mToggleButton = (TopSlidebarV6) findViewById(R.id.sms_tab);
        // The first label is for content and the second for contacts, matching the fragment order
        // built in initFragment.
        mToggleButton.initInflater(RUtil.getString(R.string.sms_choose_content), RUtil.getString(R.string.sms_choose_contact));
        //点击tab切换
        mToggleButton.setOnSlideBarChangeListener(index ->
                viewPager.setCurrentItem(index)
        );
        // Swipes keep the tab bar in step and record currentPage so the page survives saved state.
        // The keyboard is hidden so input opened on the previous page does not stay over the new
        // one.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageSelected(int position){
                mToggleButton.clickTabState(position);
                currentPage = position;
                hideKeyboard();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                LogUtil.d("SmsBackupActivity", "-----onPageScrolled-------arg0=" + arg0
                        + ",-----arg1=" + arg1 + "-----arg2=" + arg2);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                LogUtil.d("SmsBackupActivity","-----onPageScrollStateChanged-------arg0=" + arg0);
            }
        });
    }

    private void initSmsPermissionsmsView(){
        smsLoadingLayout = findViewById(R.id.app_loading_tab);
        smsPermissionLayout= findViewById(R.id.sms_error_tab);
        setSmsPermissionBtn = (TextView)findViewById(R.id.sms_list_set);
        refreshByPermissionBtn = (TextView)findViewById(R.id.sms_list_refresh);
        setSmsPermissionBtn.setOnClickListener(onSmsPermissionClickListener);
        refreshByPermissionBtn.setOnClickListener(onSmsPermissionClickListener);
    }

    private void initTopBar(){
        if (isEdit) {
            setTitle(R.string.sms_manage_title);
        } else {
            setTitle(R.string.sms_restore_title);
        }
    }

    /**
     * Both buttons on the permission panel share this listener and are told apart by view id.
     */
    private View.OnClickListener onSmsPermissionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.sms_list_set:// 设置为默认应用
                    // Request code 5 makes onActivityResult call loadData again once the
                    // default-app prompt returns.
                    SmsUtil.checkDefaultSmsApplication(SmsRestoreActivityV2.this, 5);
                    break;
                case R.id.sms_list_refresh:// 重新扫描
                    loadData();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns false until a successful permission callback has created the adapter; otherwise it
     * forwards the toggle to the page now shown.
     */
    @Override
    protected boolean onV52RightCheckChange(boolean isChecked) {
        if (smsFragmentPagerAdapter == null) {
            return false;
        }

        smsFragmentPagerAdapter.getCurrentFragment().toggleChecked();
        return true;
    }

    /**
     * Clearing the shown fragment's selection consumes the event. With no adapter or fragment yet,
     * the base class decides.
     */
    @Override
    protected boolean onActionModeClosed() {
        if (smsFragmentPagerAdapter != null) {
            BaseFragment fragment = smsFragmentPagerAdapter.getCurrentFragment();
            if (fragment != null) {
                fragment.clearSelection();
                return true;
            }
        }
        return super.onActionModeClosed();
    }

    public void onBackPressed(){
        viewModel.clearCache();
        super.onBackPressed();
    }

    /**
     * The window token comes from the focused view, so nothing is hidden when no view has focus.
     */
    protected void hideKeyboard(){
        InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (mInputMethodManager != null && v != null){
            mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Stays null until onPermissionCallback succeeds; the null checks in the action-mode handlers
     * rely on this.
     */
    SmsFragmentPagerAdapter smsFragmentPagerAdapter;
    public void initFragment(){
        // The list is built only once, so later permission callbacks reuse the same fragment
        // instances. Content is added first (index 0) and contacts second (index 1).
        if (fragments == null) {
            fragments = new ArrayList<BaseFragment>();
            SmsRestoreContactFragment fragment0 = new SmsRestoreContactFragment();
            SmsRestoreContentFragment fragment1 = new SmsRestoreContentFragment();
            fragments.add(fragment1);
            fragments.add(fragment0);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the fragment list so a later initFragment would build new instances.
        if (fragments != null) {
            fragments.clear();
            fragments = null;
        }
        super.onDestroy();
    }

    /**
     * Puts the screen into its loading state before asking for the permission check. The answer
     * arrives through onPermissionCallback. This runs on create, on the refresh button and after
     * request code 5.
     */
    private void loadData(){
        mToggleButton.setVisibility(View.INVISIBLE);
        if (smsLoadingLayout != null) {
            smsLoadingLayout.setVisibility(View.VISIBLE);
        }
        smsPermissionLayout.setVisibility(View.GONE);
        viewModel.testPermission();
    }

    private void onPermissionCallback(boolean result) {
        try {
            if(smsLoadingLayout != null) {
                smsLoadingLayout.setVisibility(View.GONE);
            }
            // In management mode the pages are shown even when permission is denied.
            if (result || isEdit) {
                showTopRightImageBtn(needV52RightBtn());
                initFragment();
                mToggleButton.setVisibility(View.VISIBLE);
                // A new adapter is created on every successful callback, over the same fragment
                // list.
                smsFragmentPagerAdapter = new SmsFragmentPagerAdapter(SmsRestoreActivityV2.this.getSupportFragmentManager(),
                        fragments);
                viewPager.setAdapter(smsFragmentPagerAdapter);
                viewPager.setOffscreenPageLimit(TOTAL_PAGE);
                // Reapplies the page restored from saved state or last selected, which is 0 on a
                // first launch.
                viewPager.setCurrentItem(currentPage);
            } else  {
                mToggleButton.setVisibility(View.GONE);
                showTopRightImageBtn(false);
                smsPermissionLayout.setVisibility(View.VISIBLE);
                // The same hidden tab bar and visible panel are applied again 200 ms later on the
                // UI thread.
                ThreadUtil.runOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        mToggleButton.setVisibility(View.GONE);
                        smsPermissionLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        } finally {
            // Runs even if the body throws. After LiveDataKt.clear on this owner, the callback is
            // registered again so the next testPermission result reaches this method.
            LiveDataKt.clear(viewModel.getPermissionCheck(), this);
            viewModel.getPermissionCheck().observe(this, hasPermission -> SmsRestoreActivityV2.this.onPermissionCallback(hasPermission));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 5 comes from the set-default button and leads to a rescan; code 6 comes from the
        // finish dialog and opens the local SMS viewer.
        if(5 == requestCode){
            loadData();
        } else if(6 == requestCode){
            startViewLocalSmsActivity();
        }
    }

    public boolean isEdit(){
        return isEdit;
    }

    @Override
    public String getProgressTitle() {
        return RUtil.getString(R.string.sms_restore_title);
    }

    @Override
    public String getStatusDiscription(int progressStatus) {
        // Codes 1 and 100 to 102 share the check text, and pairs 105/106 and 107/108 share a text
        // each. Any unlisted code yields an empty string.
        switch(progressStatus){
            case 1:
            case 100:
            case 101:
            case 102:
                return RUtil.getString(R.string.progress_contact_restore_check);

            case 103:
                return RUtil.getString(R.string.progress_sms_encrpty);

            case 104:
                return RUtil.getString(R.string.progress_sms_gzip);

            case 105:
            case 106:
                return RUtil.getString(R.string.progress_sms_backup_doing);

            case 107:
            case 108:
                return RUtil.getString(R.string.progress_sms_restore_doing);

            default:
                return "";
        }
    }

    @Override
    public int getTaskMode() {
        // The value 1 is also the task id this class passes to TaskHoldersManager.clearTask and
        // isTaskRunning.
        return 1;
    }

    @Override
    public boolean isBackupTask() {
        return false;
    }

    public TaskProgressDialogAssist getTaskAssist() {
        return taskAssist;
    }

    @Override
    public void showFinishDialog(int resultCode, String dialogTitle, String message) {
        // Stores whether the finished task succeeded under "LAST_SMS_OPERATE_RESULT".
        if (TaskResultCodeUtil.isResultOk(resultCode)) {
            SyncSwitcherManager.saveBoolean("LAST_SMS_OPERATE_RESULT", true);
        } else {
            SyncSwitcherManager.saveBoolean("LAST_SMS_OPERATE_RESULT", false);
        }
        // The view-local button is offered only when an SMS app exists; otherwise null is passed
        // for it. The "FinishDialog" tag matches the anchor of onFinishDialogClick.
        showTipDialog(dialogTitle, message, SmsUtil.hasSmsApp(this) ? RUtil.getString(R.string.sms_btn_view_local) : null, RUtil.getString(R.string.exit_dialog_confirm), "FinishDialog");
    }

    @DialogEvent(anchor = "FinishDialog")
    void onFinishDialogClick(DialogFragment f, int which) {
        // The positive button only hands back the default SMS app. Any other button asks with
        // request code 6. If that call returns false, the viewer is opened at once; if it returns
        // true, onActivityResult opens it when code 6 returns.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            SmsUtil.restoreDefaultSmsApplication(this);
        } else {
            if (!SmsUtil.restoreDefaultSmsApplication(this, 6)) {
                startViewLocalSmsActivity();
            }
        }
        f.dismiss();
        // Clears task 1 after the dialog closes, so onStop no longer sees it as running.
        TaskHoldersManager.clearTask(1, true);
    }

    @Override
    protected void onStop() {
        // The default SMS app is handed back on stop only when task 1 is not running, so a restore
        // in progress keeps it.
        if(!TaskHoldersManager.isTaskRunning(1)) {
            SmsUtil.restoreDefaultSmsApplication(this);
        }
        super.onStop();
    }

    private void startViewLocalSmsActivity(){
        UIControl.Sms.startViewLocalSmsActivity();
    }

    /**
     * Always true, so a successful permission callback shows the top-right button that drives
     * onV52RightCheckChange.
     */
    @Override
    protected boolean needV52RightBtn() {
        return true;
    }

    @Override
    public String pageNameReport() {
        // Fixed page name returned for page reporting.
        return "Message_N";
    }
}
