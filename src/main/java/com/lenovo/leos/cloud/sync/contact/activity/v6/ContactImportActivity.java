/*
 * Runs a short launch flow that ends by either switching contact sync on or forwarding to another
 * page, then always closes itself. onCreate reads optional entry and impsrc query parameters from
 * the launching URI. It then asks for the CTA confirmation, then storage permission, then checks
 * the login state. Those steps finish asynchronously through callbacks, and the permission
 * callbacks re-enter at checkLogin. On a successful login, realStartPage either writes the sync
 * toggle through a content provider or forwards the two parameters in a new URI. A refusal, a
 * failure or a system-dialog close broadcast finishes the activity.
 */
package com.lenovo.leos.cloud.sync.contact.activity.v6;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.provider.OptionProvider;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

public class ContactImportActivity extends Activity {
    private static final String TAG = "ContactImportActivity";
    /**
     * Set only by checkIntent, from a hierarchical data URI, and null otherwise. realStartPage
     * forwards each one only when it is non-null.
     */
    private String entry;
    private String impsrc;
    /**
     * ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when the user presses home or opens recent apps, so
     * leaving the screen abandons the whole flow. The receiver is registered in onCreate and
     * released in onDestroy.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                ContactImportActivity.this.finish();
            }
        }
    };

    private void checkIntent(){
        Intent intent = getIntent();
        if(intent != null){
            Uri uri = intent.getData();
            // getQueryParameter throws UnsupportedOperationException on opaque URIs such as
            // mailto:, so those are skipped and both fields stay null.
            if(uri != null && uri.isHierarchical()){
                entry = uri.getQueryParameter("entry");
                impsrc = uri.getQueryParameter("impsrc");
            }
        }
        LogUtil.d(TAG,"impsrc "+impsrc+" entry "+entry);
        traceReport();
    }

    private void traceReport(){
        // Only launches that carry a non-empty entry parameter set the start-up origin and report
        // the click event.
        if(TextUtils.isEmpty(entry)){
            return;
        }
        V5TraceEx.INSTANCE.setStartUpOrigin(V5TraceEx.StartUpOrigin.from_addressbook_l);
        V5TraceEx.INSTANCE.traceExternalEvent("Click","addressbook_Login",null,"ZUIS_addressbook");
    }

    /**
     * The text is set on every call, but only the show branch re-hides the navigation bar and
     * starts the spinner animation.
     */
    private void showLoadingDialog(boolean show){
        TextView text = (TextView) findViewById(R.id.v6_progress_dialog_text);
        text.setText(R.string.guide_login_loading);

        View parent = findViewById(R.id.content);
        if(show){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            parent.setVisibility(View.VISIBLE);
            startAnim();
        }else {
            parent.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_import);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // The loading view starts hidden and appears only once realStartPage runs after a
        // successful login.
        showLoadingDialog(false);
        checkIntent();
        // The flow continues through CTA confirmation, then storage permission, then checkLogin.
        // Declining the CTA finishes the activity.
        ctaDialogIfNeed();

        registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

    }

    @Override
    protected void onDestroy() {
        try {
            LogUtil.i(TAG,"onDestroy unregisterReceiver");
            // unregisterReceiver throws IllegalArgumentException if the receiver was never
            // registered, for example when onCreate failed before registering it, so the error is
            // caught here and logged.
            unregisterReceiver(receiver);
        } catch(Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Both result hooks pass the request code and this callback to ExternalStorageHelper, and
        // checkLogin resumes the flow when the helper calls onGrantPermission.
        ExternalStorageHelper.IGrantPermission iGrantPermission = new ExternalStorageHelper.IGrantPermission() {
            @Override
            public void onGrantPermission() {
                checkLogin();
            }
        };
        ExternalStorageHelper.onActivityResult(this, requestCode, iGrantPermission);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ExternalStorageHelper.IGrantPermission iGrantPermission = new ExternalStorageHelper.IGrantPermission() {
            @Override
            public void onGrantPermission() {
                checkLogin();
            }
        };
        ExternalStorageHelper.onRequestPermissionsResult(this, requestCode, iGrantPermission);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void ctaDialogIfNeed() {
        BackgroundDataTools.CTAConfirmTitle(this, new BackgroundDataTools.ConfirmEven() {
            @Override
            public void go() {
                // A false return continues straight to checkLogin. Otherwise the flow continues
                // only through the permission result callbacks.
                if(!ExternalStorageHelper.storagePermissionWarningIfNeed(ContactImportActivity.this)) {
                    checkLogin();
                }
            }

            @Override
            public void nogo() {
                finish();
            }
        },null);
    }

    private void startAnim(){
        ImageView img = (ImageView) findViewById(R.id.v6_progress_dialog_img);
        Drawable drawable = img.getDrawable();
        // The instanceof test also skips a null or static drawable, which could not be started.
        if(drawable instanceof AnimationDrawable){
            ((AnimationDrawable)drawable).start();
        }
    }

    private boolean isNeedOpenSyncToggle() {
        // The boolean extra "open" makes realStartPage turn the sync toggle on instead of
        // forwarding to the contact page.
        return getIntent() != null && getIntent().getBooleanExtra("open", false);
    }

    private void realStartPage() {
        LogUtil.d(TAG, "realStartPage");
        // Both branches end in finish(), so the loading view is visible only until the next page
        // or the provider write completes.
        showLoadingDialog(true);
        if (isNeedOpenSyncToggle()) {
            updateSwitchStatus(true);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri.Builder builder = new Uri.Builder().scheme("lecloudsrv").authority("ptn").appendEncodedPath("contact.do");
            if (entry != null) {
                builder.appendQueryParameter("entry", entry);
            }
            if (impsrc != null) {
                builder.appendQueryParameter("impsrc", impsrc);
            }
            Uri uri = builder.build();
            intent.setData(uri);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Writes status 1 or 0 to the contact_sync_toggle row and reports whether any row was updated.
     * realStartPage ignores the result.
     */
    private Boolean updateSwitchStatus(boolean status) {
        int newStatus = status ? 1 : 0;
        ContentValues values = new ContentValues();
        values.put("status", newStatus);
        Uri uri = Uri.parse("content://" + OptionProvider.AUTHORITY + "/contact_sync_toggle");
        int returnNum = getContentResolver().update(uri, values, null, null);
        boolean success = returnNum > 0;
        return success;
    }

    private void checkLogin(){
        LoginAuthenticator authenticator = new LoginAuthenticator(this);
        authenticator.hasLogin("contact.cloud.example", new LoginAuthenticator.Callback() {
            @Override
            public void onSuccess(String account, String token) {
                // The login check is asynchronous, so the activity may already be closing (after a
                // home press or refusal). Starting the next page then is skipped.
                if(!isFinishing()){
                    realStartPage();
                }
            }

            @Override
            public void onFail(int failCode, String info) {
                finish();
            }

            @Override
            public void onServerUnReachable() {
                finish();
            }
        });
    }
}
