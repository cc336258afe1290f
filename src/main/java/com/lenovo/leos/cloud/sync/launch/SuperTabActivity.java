/*
 * Base tab activity that subclasses extend for shared behavior. It makes the status bar
 * translucent on API 19 and up, closes itself when the app's local "finish" broadcast arrives, and
 * opens the password screen in onStart while protection is on and not yet passed. A home-key
 * watcher runs only between onResume and onPause. Each home press resets a tracking session made
 * of a random code and a set of behaviors already sent. trackClick and trackQuit tag their events
 * with a session key built from that code.
 */
package com.lenovo.leos.cloud.sync.launch;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.track.TrackParamMap;
import com.lenovo.leos.cloud.sync.common.receiver.HomeListener;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.TextUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.settings.activity.PasswordProtectActivity;
import com.lenovo.leos.cloud.sync.smsv2.util.DefaultSMSUtil;

import java.util.HashSet;
import java.util.Random;

public class SuperTabActivity extends TabActivity {
    private HomeListener mHomeWatcher;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_TRANSLUCENT_STATUS exists only from API 19, so older versions keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        BackgroundDataTools.CTAReaperInit();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("finish");
        // This receiver is unregistered in onDestroy. Registered locally, so only this app's own
        // "finish" broadcast reaches it and closes this activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);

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

        // The set must exist before any track call, because trackQuit and trackClick read it
        // without a null check; clearTrackAction then picks the first random code.
        mTrackedAction = new HashSet<String>();
        clearTrackAction();
    }

    /**
     * Added to hashCode() to form the session_key; a new value after each home press starts a new
     * session for the same activity instance.
     */
    private int mRandomCode;
    /**
     * Distinct behaviors sent in the current session; repeats count once, so tracking "a", "b",
     * "a" leaves size 2.
     */
    private HashSet<String> mTrackedAction;

    private void clearTrackAction() {
        if (mTrackedAction != null) {
            mTrackedAction.clear();
        }
        mRandomCode = new Random().nextInt(0xF4240);
    }

    protected void onHomePress() {
        clearTrackAction();
    }

    protected void onHomeLongPress() {
        clearTrackAction();
    }

    protected void trackQuit(String behavior, String quitType) {
        // The label is the count taken before this quit event is itself added to the set.
        String label = mTrackedAction.isEmpty() ? "0" : (mTrackedAction.size() + "");
        TrackParamMap param = new TrackParamMap();
        param.put(4, "session_key", String.valueOf(hashCode() + mRandomCode));
        param.put(5, "quit_type", quitType);
        trackClick(behavior, label, 0, param);
    }

    protected void trackClick(String behavior) {
        TrackParamMap param = new TrackParamMap();
        param.put(4, "session_key", String.valueOf(hashCode() + mRandomCode));
        trackClick(behavior, "", 0, param);
    }

    private void trackClick(String behavior, String label, int value, TrackParamMap trackParamMap) {
        // A null or blank behavior is neither recorded in the set nor sent.
        if (TextUtil.isNullOrEmptyWithTrim(behavior)) {
            return;
        }
        mTrackedAction.add(behavior);
        LcpConfigHub.init().getTrackService().trackEvent(behavior, label, value, trackParamMap);
    }

    protected void trackOnCreate(Activity activity, String behaveId) {
        String oughtTrackPkg = Utility.getActivityCallingPackage(activity);
        // Sends only when another package started this activity, using that package as the label;
        // a launch from this app or from an unknown caller sends nothing.
        if (!TextUtils.isEmpty(oughtTrackPkg) && !oughtTrackPkg.equals(activity.getPackageName())) {
            LcpConfigHub.init().getTrackService().trackEvent(behaveId, oughtTrackPkg, 0, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHomeWatcher.stopWatch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHomeWatcher.startWatch();
    }


    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    protected void onBackKeyPressed() {

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent kEvent) {
        // Only the up event of back is consumed, so the framework's own back handling doesn't run
        // and back does just what onBackKeyPressed does; the down event still goes to super.
        if (kEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (kEvent.getAction() == KeyEvent.ACTION_UP) {
                onBackKeyPressed();
                return true;
            }
        }
        return super.dispatchKeyEvent(kEvent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from the background after onStop cleared the
        // passed flag.
        if (needPwdProtect()) {
            Intent intent = new Intent(this, PasswordProtectActivity.class);
            intent.putExtra("start_type", 3);
            startActivity(intent);
        }
    }
    
    /**
     * 判断是否密码保护
     * @return boolean
     */
    public boolean needPwdProtect() {
    	if (!ApplicationUtil.isPasswordPassed() && PasswordProtectActivity.isPasswordProtected(this)) {
    		return true;
    	}
    	return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The check is posted to run after onStop returns; the flag is kept while this app is
        // still on top or DefaultSMSUtil.isSendDefaultSmsIntent() is true.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!Utility.isTopApp(SuperTabActivity.this) && !DefaultSMSUtil.isSendDefaultSmsIntent()) {
                    ApplicationUtil.setPasswordPassed(false);
                }
            }
        });
    }

    //广播接收者，接收结束消息，用于关闭当前Activity
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

}
