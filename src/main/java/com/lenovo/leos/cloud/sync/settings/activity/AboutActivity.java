/*
 * Builds the settings about page: the app name, which depends on the preload build, the installed
 * version, links to the terms and privacy pages, and a button that starts an update check. The
 * isCheckupdate flag stops a second check while one runs; it is saved across recreation, and
 * onCreateBody restarts a lost check before the result observer clears it. onCheckUpdateResult
 * hands a successful result to SelfUpdateMaster, otherwise reports the app is current, and always
 * clears the flag. A long press on the app name shows extra detail text.
 */
package com.lenovo.leos.cloud.sync.settings.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.BuildInfo;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.upgrade.SelfUpdateMaster;
import com.lenovo.leos.cloud.sync.common.upgrade.SelfUpgradeInfo;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.settings.model.SettingsViewModel;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class AboutActivity extends BaseActivity implements ISupportPageReport {

    public static final String TAG = "AboutActivity";

    /**
     * Returns the installed versionName, or "0.1.0" when it is null or empty; if the package
     * lookup throws, the empty string set before the try is returned.
     */
    private String getAppVersionName() {
        String name = "";
        try {
            name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (name != null && name.length() > 0) {
                return name;
            } else {
                return "0.1.0";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * True from a button press or a restored check until onCheckUpdateResult runs; it blocks a
     * second checkVersion call.
     */
    private boolean isCheckupdate;
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the flag under the same key that onCreateBody reads back.
        outState.putBoolean("IS_CHECKING_VERSION", isCheckupdate);
    }


    @Override
    public void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v5_setting_about_info);
        // A fresh start, or a saved state without the key, leaves the flag false.
        isCheckupdate = (savedInstanceState != null && savedInstanceState.getBoolean("IS_CHECKING_VERSION", false));

        // The view model is resolved through Koin for this activity, so the same instance and its
        // version check survive recreation.
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
                JvmClassMappingKt.getKotlinClass(SettingsViewModel.class), null, null);
        // The observer is registered before any check starts, so a result from the restart below
        // is delivered here.
        viewModel.getVersionCheck().observe(this,this::onCheckUpdateResult);
        if (isCheckupdate && !viewModel.getVersionCheckStarted()) {
            // A check was in flight when the page was saved and this model never ran it (the
            // process was killed); run it again so a result clears the flag.
            viewModel.checkVersion(4);
        }
        if (BuildInfo.isZuiPreload()){
            setWhiteHeader(R.string.setting_about_zui);
        } else {
            setWhiteHeader(R.string.setting_about);
        }
        TextView tvAppName = (TextView) findViewById(R.id.about_logo_name);
        if (BuildInfo.isZuiPreload()){
            tvAppName.setText(R.string.zui_app_name);
        } else {
            tvAppName.setText(R.string.le_sync);
        }
        TextView tvAboutVersion = (TextView) findViewById(R.id.about_version);
        // Example: versionName 5.2.1 shows V5.2.1; a null or empty one shows V0.1.0.
        tvAboutVersion.setText("V" + getAppVersionName());

        //update btn style
        TextView updateVerBtn = (TextView) findViewById(R.id.update_version_layout);
        // Tablets get a different button background; phones keep the layout default.
        if (getResources().getBoolean(R.bool.is_pad)) {
            updateVerBtn.setBackgroundResource(R.drawable.feedback_btn_selector);
        }
        updateVerBtn.setOnClickListener(view -> {
            V5TraceEx.INSTANCE.clickEvent("__Page__","About","Check_update",null,null,null);
            // A press during a running check only shows a toast; it does not queue another check.
            if (isCheckupdate) {
                ToastUtil.showMessage(ContextUtil.getContext(), R.string.su_toast_is_checking);
            } else {
                isCheckupdate = true;
                viewModel.checkVersion(4);
            }
        });

        /*
         * 服务条款
         */
        View update_service_layout = findViewById(R.id.about_service);
        update_service_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IntentUtil.onClickGoTarget(AboutActivity.this,"https://terms.example/html/agreement.html");
            }
        });

        /*
         * 隐私协议
         */
        View update_privacy_layout = findViewById(R.id.about_privacy);
        update_privacy_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.onClickGoTarget(AboutActivity.this,"file:///android_asset/www/privacy.html");
            }
        });

        // Only the long press is handled; a plain tap on the app name does nothing here.
        tvAppName.setOnLongClickListener(new View.OnLongClickListener(){

            @Override
            public boolean onLongClick(View v) {
                AboutExKt.showMoreAbout((TextView) findViewById(R.id.about_detail));
                // Returning false leaves the long press unconsumed.
                return false;
            }

        });

    }
    private SettingsViewModel viewModel;

    private void onCheckUpdateResult(com.lenovo.leos.cloud.sync.UIv5.Result<SelfUpgradeInfo> result){
        try{
            // Only a Success result reaches the upgrade handler; every other result, failures
            // included, shows the already newest toast.
            if(result instanceof com.lenovo.leos.cloud.sync.UIv5.Result.Success){
                com.lenovo.leos.cloud.sync.UIv5.Result.Success<SelfUpgradeInfo> success =
                        (com.lenovo.leos.cloud.sync.UIv5.Result.Success<SelfUpgradeInfo>) result;
                SelfUpdateMaster.handleUpgradeResult(this,success.getData());
            } else {
                ToastUtil.showMessage(ContextUtil.getContext(), R.string.su_toast_is_newest);
            }
        } finally{
            isCheckupdate = false;
            // re-register the observer so the next check result is delivered
            LiveDataKt.clear(viewModel.getVersionCheck(),this);
            viewModel.getVersionCheck().observe(this,this::onCheckUpdateResult);
        }
    }

    @Override
    public String pageNameReport() {
        // Name under which this page is reported.
        return "About";
    }

}
