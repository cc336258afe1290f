/*
 * Hosts the sms backup screen, where the user picks messages either by content (page 0) or by
 * contact (page 1) in a ViewPager kept in step with a two-tab slide bar. Choosing the contact tab
 * needs READ_CONTACTS; without it the tab listener asks for the permission, and onPermissionResult
 * either opens page 1 or falls back to page 0 with a toast. The top-right check button and the
 * action-mode close are passed to whichever fragment the pager adapter reports as current. While a
 * backup runs, a progress dialog assist reads its title and status texts from this activity. When
 * the task ends, showFinishDialog stores the outcome, shows a result dialog and sends a local
 * broadcast.
 */
package com.lenovo.leos.cloud.sync.smsv2.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TaskResultCodeUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.compnent.v4.TopSlidebarV6;
import com.lenovo.leos.cloud.sync.common.task.assist.TaskProgressDialogAssist;
import com.lenovo.leos.cloud.sync.common.task.assist.TaskProgressDialogFragmentAssist;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.UIControl;
import com.lenovo.leos.cloud.sync.smsv2.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.smsv2.fragment.SmsContactFragment;
import com.lenovo.leos.cloud.sync.smsv2.fragment.SmsContentFragment;
import com.lenovo.leos.cloud.sync.smsv2.fragment.SmsFragmentPagerAdapter;
import com.lenovo.leos.cloud.sync.smsv2.model.SmsViewModel;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

/**
 * Backup sms activity: lets the user pick sms by content or by contact.
 */
public class SmsBackupActivity extends BaseActivity implements TaskProgressDialogAssist.ITaskDelegate, ISupportPageReport {

    /**
     * Used as the offscreen page limit, so with only two pages both fragments stay alive while the
     * user switches between them.
     */
    private static final int TOTAL_PAGE = 1;

    private ViewPager viewPager;

    protected TopSlidebarV6 mToggleButton;

    /**
     * The order is fixed: index 0 is the content fragment and index 1 the contact fragment,
     * matching the tab positions and the setCurrentItem indexes used below.
     */
    private List<BaseFragment> fragments;

    private SmsViewModel viewModel;

    private SmsFragmentPagerAdapter smsFragmentPagerAdapter;

    @DialogEvent(anchor = "ProgressDialog", func = "cancel")
    private TaskProgressDialogFragmentAssist taskAssist;

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v4_sms_layout);
        // init widget
        initView();
        // init page
        initFragment();
        // init ZUI style
        initZuiStyle();
        initTopBar();

        // Built only after initFragment and initView, because the adapter needs the fragment list
        // and viewPager must already be found.
        smsFragmentPagerAdapter = new SmsFragmentPagerAdapter(getSupportFragmentManager(),
                fragments);
        viewPager.setAdapter(smsFragmentPagerAdapter);
        viewPager.setOffscreenPageLimit(TOTAL_PAGE);


        // The view model is fetched through Koin with no qualifier or parameters; onBackPressed
        // relies on it having been set here.
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
                JvmClassMappingKt.getKotlinClass(SmsViewModel.class), null, null);
        // The activity is passed in both arguments; as the ITaskDelegate it supplies the progress
        // title and status texts below.
        taskAssist = TaskProgressDialogFragmentAssist.Companion.observe(this, this);
    }

    @Override
    public void onPermissionResult(String[] permissions, Boolean[] results) {
        super.onPermissionResult(permissions, results);
        // Only a single READ_CONTACTS request, as issued by the tab listener, is handled here. If
        // any result is false, for example results [false], the page and the tab are both reset to
        // 0 so they match again.
        if (permissions.length == 1 && Manifest.permission.READ_CONTACTS.equals(permissions[0])) {
            for (Boolean result : results) {
                if (!result) {
                    ToastUtil.showMessage(this, R.string.v54_sms_contact_back_up);
                    viewPager.setCurrentItem(0);
                    mToggleButton.clickTabState(0);
                    return;
                }
            }
            // On a grant, the pager moves to the contact page, and onPageSelected then updates the
            // tab state.
            viewPager.setCurrentItem(1);
        }
    }

    public void initView() {
        viewPager = findViewById(R.id.sms_view_pager);
        mToggleButton = findViewById(R.id.sms_tab);
        mToggleButton.initInflater(RUtil.getString(R.string.sms_choose_content), RUtil.getString(R.string.sms_choose_contact));
        // Only the contact tab (position 1) is gated by the permission check; other positions
        // switch pages directly.
        mToggleButton.setOnSlideBarChangeListener((position) -> {
            if (position == 1) {
                if (PermissionHelper.isContactCanRead(this)) {
                    viewPager.setCurrentItem(position);
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, false);
                }
            } else {
                viewPager.setCurrentItem(position);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            //切换完毕
            @Override
            public void onPageSelected(int arg0) {
                // Keeps the tab bar in step when the page changes by swiping, and hides any open
                // keyboard.
                mToggleButton.clickTabState(arg0);
                hideKeyboard();
            }

            //滚动
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                LogUtil.d("SmsBackupActivity", "-----onPageScrolled-------arg0=" + arg0 + ",-----arg1=" + arg1 + "-----arg2=" + arg2);
            }

            //状态改变
            //滚动状态改变时调用
            @Override
            public void onPageScrollStateChanged(int arg0) {
                LogUtil.d("SmsBackupActivity", "-----onPageScrollStateChanged-------arg0=" + arg0);
            }
        });
    }

    private void initTopBar() {
        setTitle(R.string.backup_sms);
    }


    @Override
    protected boolean needV52RightBtn() {
        return true;
    }

    @Override
    protected boolean onV52RightCheckChange(boolean check) {
        // The adapter's current fragment may be null, in which case the click is ignored, but true
        // is still returned.
        if (smsFragmentPagerAdapter != null) {
            BaseFragment fragment = smsFragmentPagerAdapter.getCurrentFragment();
            if (fragment != null) {
                fragment.toggleChecked();
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // The view model cache is cleared before the default back handling finishes the activity.
        viewModel.clearCache();
        super.onBackPressed();
    }


    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (imm != null && v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void initFragment() {
        // The null check makes repeated calls keep the same fragment instances instead of building
        // new ones.
        if (fragments == null) {
            fragments = new ArrayList<>();
            BaseFragment contactFragment = new SmsContactFragment();
            BaseFragment contentFragment = new SmsContentFragment();
            fragments.add(contentFragment);
            fragments.add(contactFragment);
        }
    }

    @Override
    protected boolean onActionModeClosed() {
        // Returns true only when a current fragment cleared its selection; otherwise the base
        // class handles the close.
        if (smsFragmentPagerAdapter != null) {
            BaseFragment fragment = smsFragmentPagerAdapter.getCurrentFragment();
            if (fragment != null) {
                fragment.clearSelection();
                return true;
            }
        }
        return super.onActionModeClosed();
    }

    @Override
    public String getProgressTitle() {
        return RUtil.getString(R.string.sms_backup_title);
    }

    @Override
    public String getStatusDiscription(int status) {
        // Maps task status codes to progress text; for example 104 gives the gzip text, 105 and
        // 106 share the backup text, and any unlisted code gives an empty string.
        switch (status) {
            case 1:
            case 100:
            case 101:
            case 102:
                return RUtil.getString(R.string.progress_contact_backup_check);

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

    public TaskProgressDialogAssist getTaskAssist() {
        return taskAssist;
    }

    @Override
    public void showFinishDialog(int resultCode, String title, String msg) {
        // On success the positive button is the confirm label; on failure it is the return label
        // and btnNegative stays null.
        String btnPositive = TaskResultCodeUtil.isResultOk(resultCode)
                ? RUtil.getString(R.string.exit_dialog_confirm)
                : RUtil.getString(R.string.exit_dialog_return);

        String btnNegative = null;
        if (TaskResultCodeUtil.isResultOk(resultCode)) {
            btnNegative = RUtil.getString(R.string.sms_btn_view_cloud);
        }
        if (TaskResultCodeUtil.isResultOk(resultCode)) {
            // The stored flag holds the outcome of the most recent sms operation under the key
            // LAST_SMS_OPERATE_RESULT.
            SyncSwitcherManager.saveBoolean("LAST_SMS_OPERATE_RESULT", true);
        } else {
            SyncSwitcherManager.saveBoolean("LAST_SMS_OPERATE_RESULT", false);
        }
        showTipDialog(title, msg, btnNegative, btnPositive, "FinishDialog");

        // The finish broadcast goes out on every call, whatever the result.
        Intent intent = new Intent("ACTION_SMS_BACKUP_FINISHED_NOTIFY");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @DialogEvent(anchor = "FinishDialog")
    void onFinishDialogClick(DialogFragment d, int which) {
        // The negative button, which exists only after a successful backup, opens the cloud sms
        // view.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            startViewCloudSmsActivity();
        }
        d.dismiss();
        // Clears the task with mode 1, the same value that getTaskMode returns, once the dialog is
        // dismissed.
        TaskHoldersManager.clearTask(1, true);
    }

    private void startViewCloudSmsActivity() {
        UIControl.Sms.startViewCloudSmsActivity(this);
    }

    @Override
    public int getTaskMode() {
        // Task mode 1 identifies this screen's task to the task framework and is the same mode
        // cleared in onFinishDialogClick.
        return 1;
    }

    @Override
    public boolean isBackupTask() {
        return true;
    }

    @Override
    public String pageNameReport() {
        // Page name this screen reports through ISupportPageReport.
        return "Message_L";
    }
}
