/*
 * Settings page for turning a password lock on, turning it off or changing its password. Each
 * button starts PasswordProtectActivity with a "start_type" extra of 0 for start, 1 for stop and 2
 * for change. Which buttons show is chosen in onResume from
 * PasswordProtectActivity.isPasswordProtected, so the page reflects whatever the user did in that
 * activity once they come back. Creation finds the views, builds the listeners, attaches them and
 * reports the page to V5TraceEx.
 */
package com.lenovo.leos.cloud.sync.settings.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

public class SafeLockSetting extends BaseActivity implements ISupportPageReport {
    private final static String TAG = "SafeLockSetting";
    private View.OnClickListener startSafeLockButtonListener, stopSafeLockButtonListener,
    		changeSafeLockButtonListener;
    private Context mContext = this;
    
    private TextView startSafeLockButton, stopSafeLockButton, changeSafeLockButton;
    private ImageView mIvLock;
    
    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        
        setContentView(R.layout.v54_safe_lock_setting_layout);
        setWhiteHeader();
        hideTitleLine();
        setTitle(R.string.safe_lock);
        
        // Order matters: setListeners attaches the listeners built in initListeners to the views
        // found in initView, and reversing it would attach null listeners or dereference null
        // views.
        initView();
        initListeners();
        setListeners();
        contentReport();
    }

    /**
     * Protected: only stop and change are offered. Not protected: only start. The three buttons
     * are never all visible at once.
     */
    private void checkForDisplayButton() {
        if (PasswordProtectActivity.isPasswordProtected(mContext)) {
            // make visible the stop button
            startSafeLockButton.setVisibility(View.GONE);
            stopSafeLockButton.setVisibility(View.VISIBLE);
            changeSafeLockButton.setVisibility(View.VISIBLE);
            mIvLock.setImageResource(R.drawable.v54_safe_lock_off);
        } else {
            //make visible the start button
            startSafeLockButton.setVisibility(View.VISIBLE);
            stopSafeLockButton.setVisibility(View.GONE);
            changeSafeLockButton.setVisibility(View.GONE);
            mIvLock.setImageResource(R.drawable.v54_safe_lock_on);
        }
    }
    
    private void setListeners() {
        startSafeLockButton.setOnClickListener(startSafeLockButtonListener);
        stopSafeLockButton.setOnClickListener(stopSafeLockButtonListener);
        changeSafeLockButton.setOnClickListener(changeSafeLockButtonListener);
    }

    private void initListeners() {
        // Each listener logs, sends a click event ("open", "close" or "modify") and starts
        // PasswordProtectActivity; the start_type value is what tells that activity which flow to
        // run.
        startSafeLockButtonListener = v -> {
            LogUtil.i(TAG, "***START SafeLock");
            V5TraceEx.INSTANCE.clickEventPage("SafeLockSet", "open", null, null, null);

            // launch activity for getting the new password
            Intent it = new Intent(mContext, PasswordProtectActivity.class);
            it.putExtra("start_type", 0);
            startActivity(it);
        };

        stopSafeLockButtonListener = v -> {
            LogUtil.i(TAG, "***STOP SafeLock");
            V5TraceEx.INSTANCE.clickEventPage("SafeLockSet", "close", null, null, null);

            // launch activity for getting the password => validation
            Intent it = new Intent(mContext, PasswordProtectActivity.class);
            it.putExtra("start_type", 1);
            startActivity(it);
        };

        changeSafeLockButtonListener = v -> {
            LogUtil.i(TAG, "***CHANGE SafeLock");
            V5TraceEx.INSTANCE.clickEventPage("SafeLockSet", "modify", null, null, null);

            // launch activity for getting the password => validation
            Intent it = new Intent(mContext, PasswordProtectActivity.class);
            it.putExtra("start_type", 2);
            startActivity(it);
        };
    }
    
    private void initView(){
    	TextView tv = (TextView)findViewById(R.id.setting_desc);
    	// On tablet layouts (the is_pad resource) the description text is centred horizontally.
    	if(getResources().getBoolean(R.bool.is_pad)){
    		tv.setGravity(Gravity.CENTER_HORIZONTAL);
    	}
    	mIvLock = (ImageView)findViewById(R.id.ivLock);

        startSafeLockButton = (TextView) findViewById(R.id.start_safe_lock_button);
        stopSafeLockButton = (TextView) findViewById(R.id.stop_safe_lock_button);
        changeSafeLockButton = (TextView) findViewById(R.id.change_safe_lock_button);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Run on every resume rather than once in onCreateBody, so a lock set or removed in
        // PasswordProtectActivity updates the buttons and image when the user returns.
        checkForDisplayButton();
    }

    /**
     * The reported item is the action the page currently offers: "close" when a password is
     * already set, otherwise "open".
     */
    private void contentReport() {
        V5TraceEx.INSTANCE.contentShowEvent(
                "SafeLockSet",
                "Item",
                PasswordProtectActivity.isPasswordProtected(mContext) ? "close" : "open",
                null
        );
    }

    @Override
    public String pageNameReport() {
        return "SafeLockSet";
    }
}
