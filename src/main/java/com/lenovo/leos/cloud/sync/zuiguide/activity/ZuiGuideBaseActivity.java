/*
 * Base class for the guide screens. It fetches the tracking service in its constructor and applies
 * a transparent status bar on every onStart. On each resume it marks the page as resumed and
 * reapplies the bar colours through the overridable setBarColor, and onPause clears that mark.
 * Subclasses supply the UI setup, the page name and a tracking parameter map, and trackLoginStatus
 * uses that map to report the current login state.
 */
package com.lenovo.leos.cloud.sync.zuiguide.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.track.TrackParamMap;
import com.lenovo.leos.cloud.lcp.common.track.TrackService;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil;

/**
 * 引导页的基类Activity:
 * 将公共的逻辑抽象到此基类，
 * 模板方法，勾子方法
 *
 */
public abstract class ZuiGuideBaseActivity extends Activity {

    /**
     * Set in the constructor, so it is already usable in onCreate of subclasses.
     */
    protected TrackService trackService;
    /**
     * True between onResume and onPause, false otherwise.
     */
    protected boolean pageRusumed;

    public ZuiGuideBaseActivity(){
        trackService = LcpConfigHub.init().getTrackService();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected boolean isPageRusumed() {
        return pageRusumed;
    }

    protected void setPageRusumed(boolean pageRusumed) {
        this.pageRusumed = pageRusumed;
    }


    /**
     * Applied on every start rather than once, so the window flags are restored each time the
     * screen becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        initTransparentStatusBar();
    }

    private void setDarkStatusIcon(boolean isDark) {
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            int vis = decorView.getSystemUiVisibility();
            if (isDark){
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(vis);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setPageRusumed(true);
        setBarColor();
    }

    /**
     * 设置状态栏和导航栏
     */
    protected void setBarColor() {
        setDarkStatusIcon(true);
        XUIUtil.setNavbarColor(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setPageRusumed(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        }
    }



    protected abstract void initUI();


    /**
     * 页面名称
     */
    protected abstract String getPageName();

    /**
     * 推送页面参数
     * 页面名称以及对应的页面参数
     */
    protected abstract TrackParamMap getTrackParamMap();


    /**
     * Inside a LeRunnable, adds the login flag as "1" or "0", the user name and the user id under
     * keys 1, 2 and 3 of the subclass's map, then sends a "loginDetecte" event. Those keys
     * overwrite any entries the subclass put there.
     */
    protected void trackLoginStatus(){
        new LeRunnable(() -> {
            TrackParamMap tpm = getTrackParamMap();
            tpm.put(1,"isLogin", String.valueOf(LsfWrapper.isUserLogin() ? 1 : 0));
            tpm.put(2,"lenovoid",LsfWrapper.getUserName());
            tpm.put(3,"userid",LsfWrapper.getUserId());
            trackService.trackEvent("R","loginDetecte",tpm);
        }).start(2);
    }

}
