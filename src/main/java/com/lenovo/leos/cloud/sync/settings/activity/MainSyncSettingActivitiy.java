/*
 * Hosts the sync and account settings as a MainSettingFragment under a top bar whose left button
 * closes the page. The fragment is added only when the frame is empty, so the one restored after
 * recreation is kept rather than doubled. Unlike the first-entry page, no page value is set on the
 * fragment.
 */
package com.lenovo.leos.cloud.sync.settings.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.activity.v4.fragment.MainSettingFragment;
import com.lenovo.leos.cloud.sync.common.compnent.v4.SettingMainTopBar;

public class MainSyncSettingActivitiy extends SyncReaperActivity implements ISupportPageReport{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarWhite();

        setContentView(R.layout.v4_main_sync_setting);

        SettingMainTopBar topBar = (SettingMainTopBar)findViewById(R.id.main_top_bar);
        topBar.initInflater();
        // The left button only finishes this activity; nothing is passed back.
        topBar.setOnClickLeftlistener(view ->
            MainSyncSettingActivitiy.this.finish()
        );
        topBar.setTitle(R.string.sync_setting_account);

        // After recreation the fragment manager has already restored the fragment into the frame,
        // so a second one is not added.
        if(getSupportFragmentManager().findFragmentById(R.id.content_frame) == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            Fragment mainSettingFragment = new MainSettingFragment();
            transaction.replace(R.id.content_frame, mainSettingFragment);
            // The commit is allowed after state is saved, so a late onCreate does not throw.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public String pageNameReport() {
        // Name under which this page is reported.
        return "CoSetting";
    }
}
