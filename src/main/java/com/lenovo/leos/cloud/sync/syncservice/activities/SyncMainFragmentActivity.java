/*
 * Hosts one of two fragments in a single content frame, chosen by login state: the sign-in
 * fragment when no user is logged in and the settings fragment when one is. onCreate picks the
 * first fragment, and onResumeFragments swaps them whenever the login state no longer matches
 * mIsSettingFragment, so a login or logout done elsewhere updates the screen on return. Both
 * fragment instances are created once and reused for every switch. A background-task counter is
 * raised in onCreate and lowered in onDestroy.
 */
package com.lenovo.leos.cloud.sync.syncservice.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.syncservice.fragments.SettingFragmet;
import com.lenovo.leos.cloud.sync.syncservice.fragments.SyncMainFragment;

public class SyncMainFragmentActivity extends SyncReaperActivity {

    private SyncMainFragment syncMainFragment;
    private SettingFragmet settingFragment;
    /**
     * True while the settings fragment is the one shown; both jump methods set it, and
     * onResumeFragments reads it to decide whether a swap is needed.
     */
    private boolean mIsSettingFragment;


    /**
     * Sends the event only when the calling package found for the activity is non-empty and
     * differs from this app's own package, so launches from inside the app are not counted.
     */
    @Override
    protected void trackOnCreate(Activity activity, String eventId) {
        String packageName = Utility.getActivityCallingPackage(activity);
        if (TextUtils.isEmpty(packageName) || packageName.equals(activity.getPackageName())) {
            return;
        }
        LcpConfigHub.init().getTrackService().trackEvent(eventId, packageName, 0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        trackOnCreate(this, "V2_EXTERNAL_SYCSETTING_CLICK");
        super.onCreate(savedInstanceState);
        // Paired with decreaseBackgroundTask in onDestroy, so the two calls must stay balanced
        // across the activity's life.
        ApplicationUtil.increaseBackgroundTask();
        setContentView(R.layout.v4_system_setting_contentframe);

        // The fragments must exist before the jump methods below run, because switchFragment
        // silently skips a null fragment.
        initFragemnt();

        BackgroundDataTools.CTAReaperInit();


        ContextUtil.init(getApplication());


        if (!LsfWrapper.isUserLogin(getApplicationContext())) {
            jumpToSyncMainFragment();
        } else {
            jumpToSettingFragement();
        }
    }

    /**
     * Replaces whatever the content frame holds. commitAllowingStateLoss lets the switch go
     * through even after the state has been saved, but such a change can be lost on restore. Null
     * arguments make the call a no-op.
     */
    private void switchFragment(FragmentTransaction fragmentTransaction, Fragment fragment) {
        if (fragmentTransaction != null && fragment != null) {
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void initFragemnt() {
        settingFragment = new SettingFragmet();
        syncMainFragment = new SyncMainFragment();
    }

    public void jumpToSettingFragement() {
        mIsSettingFragment = true;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.common_slide_right_in, R.anim.common_slide_left_out);
        switchFragment(fragmentTransaction, settingFragment);
    }

    public void jumpToSyncMainFragment() {
        // The flag is set before the transaction, and the slide animations run in the opposite
        // direction to jumpToSettingFragement's.
        mIsSettingFragment = false;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.common_slide_left_in, R.anim.common_slide_right_out);
        switchFragment(fragmentTransaction, syncMainFragment);
    }


    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Runs each time the fragments resume, including right after onCreate's first jump, where
        // the flag already matches and nothing switches. For example, with settings shown (flag
        // true) and a logout done elsewhere, the first branch brings back the sign-in fragment.
        if (!LsfWrapper.isUserLogin(this) && mIsSettingFragment) {
            jumpToSyncMainFragment();
        } else if (LsfWrapper.isUserLogin(this) && !mIsSettingFragment) {
            jumpToSettingFragement();
        }
    }

    /**
     * Finishes outright; no fragment switch here is added to a back stack, so there is nothing to
     * pop.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ApplicationUtil.decreaseBackgroundTask(this);
    }

}
