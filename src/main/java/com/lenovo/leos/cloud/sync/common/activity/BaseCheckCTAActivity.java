/*
 * Base activity that runs a CTA confirmation each time it starts and, once that is confirmed,
 * launches the subclass's getActionIntent() for a result. It passes that result back to its own
 * caller and finishes; a declined confirmation finishes with RESULT_CANCELED instead. A home-key
 * watcher runs between onResume and onPause, and each home press resets the tracked-action set and
 * draws a new random code. trackOnCreate lets subclasses record which other package launched them.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.receiver.HomeListener;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil;

import java.util.HashSet;
import java.util.Random;

public abstract class BaseCheckCTAActivity extends Activity {

    public final static int CTA_REQUEST_CODE = 0x1001;
    private HomeListener mHomeWatcher;
    private HashSet<String> mTrackedAction;
    private int mRandomCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHomeWatcher = new HomeListener(this);
        mHomeWatcher.setOnHomePressedListener(new HomeListener.OnHomePressedListener() {

            @Override
            public void onHomePressed() {
                onHomePress();
            }

            @Override
            public void onHomeLongPressed() {
                onHomeLongPress();
            }
        });

        mTrackedAction = new HashSet<String>();
        clearTrackAction();

    }

    protected void onHomePress() {
        clearTrackAction();
    }

    protected void onHomeLongPress() {
        clearTrackAction();
    }

    private void clearTrackAction() {
        if (mTrackedAction != null) {
            mTrackedAction.clear();
        }
        // A new code from 0 to 999999 is drawn on creation and on each home press.
        mRandomCode = new Random().nextInt(1000000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        XUIUtil.setNavbarColor(this);
        mHomeWatcher.startWatch();

    }

    @Override
    protected void onPause() {
        super.onPause();
        mHomeWatcher.stopWatch();
    }

    @Override
    protected void onStart() {
        super.onStart();

        BackgroundDataTools.CTAConfirm(this, new BackgroundDataTools.ConfirmEven() {

            @Override
            public void nogo() {
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void go() {
                doAction();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d("BaseCheckCTAActivity", "onActivityResult " + requestCode + " " + resultCode + " " + data);
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked: any result is copied through unchanged, the activity
        // finishes, and only then is ApplicationUtil.killBackgroudProcess called.
        setResult(resultCode, data);
        finish();
        ApplicationUtil.killBackgroudProcess(getApplicationContext());
    }

    protected void doAction() {
        startActivityForResult(getActionIntent(), CTA_REQUEST_CODE);
    }

    protected abstract Intent getActionIntent();

    protected void trackOnCreate(Activity act, String actionType) {
        String callPackage = Utility.getActivityCallingPackage(act);
        // Only calls from another app are tracked; an empty calling package or this app's own
        // package records nothing.
        if (!TextUtils.isEmpty(callPackage) && !callPackage.equals(act.getPackageName())) {
            TrackServiceImpl.getInstance().trackEvent(actionType, callPackage, 0, null);
        }
    }
}
