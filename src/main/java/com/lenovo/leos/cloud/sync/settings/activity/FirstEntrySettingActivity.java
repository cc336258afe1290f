/*
 * Settings entry page for a first launch: it shows the signed-in account name in a header that
 * opens the account page, embeds MainSettingFragment with page 4, clears the first-entry flag and
 * starts loading cloud counts of contacts, photos and messages. The fragment is created only when
 * none was restored, and the page value is applied in both cases. The account name is read again
 * on each resume, so a change made on the account page shows on return.
 */
package com.lenovo.leos.cloud.sync.settings.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.activity.v4.fragment.MainSettingFragment;
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

/**
 * Settings page shown on first entry, with an account header.
 */
public class FirstEntrySettingActivity extends SyncReaperActivity {

    private RelativeLayout headerLayout;
    private TextView userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_first_entry_setting);

        // Marks the app init work as starting the main activity from here.
        LeSyncAppInitWork.getInstance(this).setStartMainActivity(true);

        userName = (TextView) findViewById(R.id.user_name);
        headerLayout = (RelativeLayout) findViewById(R.id.header_layout);
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the account page with the onThirdLoginListener callback.
                LsfWrapper.showAccountPage(FirstEntrySettingActivity.this,onThirdLoginListener);
            }
        });
        // Storing false means this page is no longer treated as the first entry.
        SyncSwitcherManager.saveBoolean("app_first_entry",false);

        FragmentManager fm = getSupportFragmentManager();
        Fragment restoredFragment = fm.findFragmentById(R.id.sync_setting_frame);
        // A null result means a fresh start, not a restore after recreation.
        if (restoredFragment == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment settingFragment = new MainSettingFragment();
            ((MainSettingFragment)settingFragment).setPage(4);
            transaction.replace(R.id.sync_setting_frame, settingFragment);
            // Runs only when the frame holds no fragment, so a fragment restored after recreation
            // is kept. It won't throw if state is already saved.
            transaction.commitAllowingStateLoss();
        } else {
            // The page is not saved with the fragment, so the restored one gets it again before
            // its view is built.
            ((MainSettingFragment)restoredFragment).setPage(4);
        }
        // The three loads share one instance built on the application context, so it does not keep
        // this activity.
        StatisticsInfoDataSource statisticsInfoDataSource = StatisticsInfoDataSource.getInstance(getApplicationContext());
        statisticsInfoDataSource.loadCloudContactNumber();
        statisticsInfoDataSource.loadCloudPhotoNumber();
        statisticsInfoDataSource.loadCloudSmsNumber();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate picks up a login or logout made on the account
        // page.
        setAccount(LsfWrapper.getUserName(this));
    }

    /**
     * An empty or null name shows the account settings label instead, so the header is never
     * blank.
     */
    private void setAccount(String name) {
        if (!TextUtils.isEmpty(name)) {
            userName.setText(name);
        } else {
            userName.setText(getString(R.string.account_setting));
        }
    }


}
