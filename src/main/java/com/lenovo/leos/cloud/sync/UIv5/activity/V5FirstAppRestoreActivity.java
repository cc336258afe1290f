/*
 * Shows a first-run app restore screen around an AppRestoreView in first-restore mode. The screen
 * is left either when the view reports a started task or when the user taps the right title
 * button. Both paths go through nextStep, which opens the main UI once. The public static flag is
 * true while the screen is up and cleared on leaving, and back presses only show a toast.
 */
package com.lenovo.leos.cloud.sync.UIv5.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.biz.trans.view.PTLightTitleView;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.V5ProcessKt;
import com.lenovo.leos.cloud.sync.appv2.view.AppRestoreView;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

public class V5FirstAppRestoreActivity extends SyncReaperActivity implements AppRestoreView.StartTaskListener, ISupportPageReport {
    public static boolean firstAppRestornLogin = false;
    /**
     * Set on the first exit so a tap and a task start together open the main UI only once.
     */
    private boolean finishActivity = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstAppRestornLogin = true;
        setContentView(R.layout.v5_first_app_restore);
        setStatusBarWhite();
        initView();
    }

    private void initView(){
        initTitle();
        AppRestoreView appRestoreView = (AppRestoreView) findViewById(R.id.apprestoreview);
        // Registers this activity as the listener, so the view's task start calls onStartTask.
        appRestoreView.setInFirstRestoreView(true, this);
        appRestoreView.initForLoad();
    }

    private void initTitle(){
        PTLightTitleView ptLightTitleView = (PTLightTitleView)findViewById(R.id.pt_light_title);
        ptLightTitleView.setTitleBgColor(R.color.white);
        ptLightTitleView.setTitleName(getString(R.string.app_recently_use_title));
        // The back button is hidden and the right text button becomes the skip action.
        ptLightTitleView.titleName.setGravity(Gravity.CENTER);
        ptLightTitleView.titleBtn.setVisibility(View.GONE);
        ptLightTitleView.rightTxtBtn.setVisibility(View.VISIBLE);
        ptLightTitleView.rightTxtBtn.setTextColor(getResources().getColor(R.color.new_style_color));
        ptLightTitleView.rightTxtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip is tracked only while the screen is still active, so repeated taps are not
                // counted twice.
                if(!finishActivity){
                    V5TraceEx.INSTANCE.clickEvent("__Page__", "Reapp", "Ignore", null, null, null);
                    nextStep();
                }
            }
        });
    }
    private void nextStep(){
        if(!finishActivity) {
            firstAppRestornLogin = false;
            finishActivity = true;
            V5ProcessKt.openMainUI(V5FirstAppRestoreActivity.this);
        }
    }
    @Override
    public void onStartTask() {
        nextStep();
    }

    @Override
    public void onBackPressed() {
        // Never calls super, so back does not close the screen; leaving goes only through
        // nextStep.
        ToastUtil.showMessage(V5FirstAppRestoreActivity.this,R.string.v52_sync_running_tips );
    }

    @Override
    public String pageNameReport() {
        return "FirstAppRestore";
    }
}
