/*
 * Shows the sync-data settings page as a full-screen step for a logged-in user. onCreate raises
 * the background task count, records a tracking event, and hosts a MainSettingFragment set to page
 * 1 with the sync-data title in the content frame. It also shows the account name in the header.
 * The activity finishes itself on resume if the user is no longer logged in, or on pause once the
 * fragment reports it is waiting to finish. Back and Home are swallowed. onDestroy lowers the
 * background task count raised in onCreate.
 */
package com.lenovo.leos.cloud.sync.boot.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.activity.v4.fragment.MainSettingFragment;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;

public class BootWizardNewActivity extends SyncReaperActivity {

    private MainSettingFragment mainSettingFragment;
    private FragmentTransaction fragmentTransaction;
    public static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000;
    private RelativeLayout headerLayout;
    private TextView userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        trackOnCreate(this, "V2_EXTERNAL_SYCSETTING_CLICK");
        super.onCreate(savedInstanceState);
        // Paired with decreaseBackgroundTask in onDestroy. The two must stay balanced, or the
        // count drifts.
        ApplicationUtil.increaseBackgroundTask();
        ContextUtil.init(this.getApplication());

        // The same value is passed as both flags and mask, so only this one bit of the window
        // flags changes.
        getWindow().setFlags(FLAG_HOMEKEY_DISPATCHED, FLAG_HOMEKEY_DISPATCHED);
        setContentView(R.layout.v4_boot_setting_view);
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        BackgroundDataTools.CTAReaperInit();
        mainSettingFragment = new MainSettingFragment();
        mainSettingFragment.setPage(1);
        mainSettingFragment.setTitleText(getResources().getString(R.string.bw_syc_data)); // 设置标题文本
        fragmentTransaction.replace(R.id.content_frame, mainSettingFragment);
        // commitAllowingStateLoss does not throw if the activity state was already saved. In that
        // case the transaction may be lost on restore.
        fragmentTransaction.commitAllowingStateLoss(); // 添加到Activity上
        headerLayout = (RelativeLayout) findViewById(R.id.header_layout);
        userName = (TextView) findViewById(R.id.user_name);
        userName.setText(LsfWrapper.getUserName(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!LsfWrapper.isUserLogin(this)) {
            finish();
        }
    }

   @Override
	protected void onPause() {
		super.onPause();
		// The fragment is checked for null because onPause could in principle run without it
		// having been created.
		if (mainSettingFragment != null && mainSettingFragment.getWaiting4finish()) {
			finish();
		}

	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 屏蔽返回键和Home键
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_HOME:
            // Returning true consumes the key, so the page cannot be left with Back or Home.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onAttachedToWindow() {// 旧版本系统上将窗口设为锁屏对话框类型
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ApplicationUtil.decreaseBackgroundTask(this);
    }
}
