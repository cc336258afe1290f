/*
 * Base screen that wraps each subclass layout inside a shared frame with a title bar and a back
 * button. Each setContentView overload first installs the frame layout, then places the subclass
 * content in its "container" view and sets the title from getPageTitle. onResume registers a
 * CloseSdkReceiver once and onDestroy unregisters it, so a CLOSE_SDK_ALL_ACTIVITIES broadcast
 * finishes each instance that has resumed at least once. Resource IDs are looked up by name at run
 * time through ResourceUtil.
 */
package com.renretra.cashpay.ui;

import android.accounts.AccountAuthenticatorActivity;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renretra.cashpay.StatusBarHelper;
import com.renretra.cashpay.receiver.CloseSdkReceiver;
import com.renretra.cashpay.util.ResourceUtil;

public abstract class BaseActivity extends AccountAuthenticatorActivity {
    protected boolean enabled = true;
    private ImageButton backButton;
    private CloseSdkReceiver closeReceiver;
    private Context context;
    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The translucent status and navigation flags exist from KitKat (API 19) on, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            StatusBarHelper.getInstance().setStatusBarMode(window, false);
        }
        // requestWindowFeature must run before any content is added, so subclasses need to call
        // super.onCreate before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check keeps repeated onResume calls from registering a second receiver; the
        // same instance stays registered until onDestroy.
        if (closeReceiver == null) {
            closeReceiver = new CloseSdkReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("CLOSE_SDK_ALL_ACTIVITIES");
            registerReceiver(closeReceiver, intentFilter);
        }
        // The frame layout must contain a view with the ID base_title_imb, because the result is
        // used without a null check.
        backButton = (ImageButton)findViewById(getIdResId("base_title_imb"));
        backButton.setOnClickListener(new BackClickListener(this));
    }

    @Override
    protected void onDestroy() {
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
        }
        super.onDestroy();
    }
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(getLayoutResId("com_renretra_cashpay_activity_base_layout"));
        // Inflating with the container as parent attaches the new views to it directly.
        getLayoutInflater().inflate(layoutResID, getContainer());
        refreshTitle();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(getLayoutResId("com_renretra_cashpay_activity_base_layout"));
        getContainer().addView(view);
        refreshTitle();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(getLayoutResId("com_renretra_cashpay_activity_base_layout"));
        getContainer().addView(view,params);
        refreshTitle();
    }
    private void refreshTitle() {
        ((TextView)findViewById(getIdResId("custom_title"))).setText(getPageTitle());
    }

    public abstract String getPageTitle();
    /**
     * When the frame is not installed yet, installs it first and refreshes the title, so content
     * can be added even before setContentView is called.
     */
    protected ViewGroup getContainer() {
        ViewGroup container = (ViewGroup) findViewById(getIdResId("container"));
        if (container == null) {
            super.setContentView(getLayoutResId("com_renretra_cashpay_activity_base_layout"));
            container = (ViewGroup) findViewById(getIdResId("container"));
            refreshTitle();
        }
        return container;
    }
    /**
     * Falls back to finish if onBackPressed throws, so the back control still closes the screen.
     */
    protected void onBackClick(View view){
        try{
            onBackPressed();
        }catch(Exception e){
            finish();
        }

    }
    protected int getIdResId(String idName){
        return ResourceUtil.getIdentifier(this, "id", idName);
    }

    protected int getLayoutResId(String layoutName){
        return ResourceUtil.getIdentifier(this, "layout", layoutName);
    }
}
