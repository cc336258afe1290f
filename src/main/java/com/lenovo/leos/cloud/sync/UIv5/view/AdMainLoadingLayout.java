/*
 * A splash-ad overlay that requests an ad, runs a visible countdown and hands control back through
 * a listener when it leaves. requestLoadingPageData first checks for a connection that is not 2G.
 * It then starts LoadTimerRunnable on watchingHandle, which updates the skip label once a second
 * and leaves at zero, and sends the ad request. A successful response stores the ad data and loads
 * its image into adImage; any failed step leaves at once. Every exit goes through
 * leaveMainLoadingLayout, which stops both handlers and posts PELeaveIfHaveRequested4Leaving. That
 * runnable, on the main thread, sets hasLeaved once, hides the view and calls OnLeaveListener with
 * whether to go to the main screen.
 */
package com.lenovo.leos.cloud.sync.UIv5.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.img.LaxImage;
import com.lenovo.base.lib.ui.WindowEx;
import com.lenovo.base.lib.util.HandlerDeputy;
import com.lenovo.base.lib.util.LeHandler;
import com.lenovo.base.lib.util.Tool;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.AdLoadingPageData;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsAgent;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsInteraction;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterAdData;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterCommon;
import com.lenovo.leos.cloud.sync.UIv5.util.AdUtilV6;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.util.TextUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

public class AdMainLoadingLayout extends RelativeLayout implements View.OnClickListener {

    private static final String TAG = "MainLoading";

    private static final String PV = "splashAD";


    private Context context;
    private AdLoadingPageData loadingData;

    /**
     * Start value of the load countdown in seconds: with 5 the label shows 5 down to 0, one step
     * per second, and the run that shows 0 leaves.
     */
    private static int loadDefSecs = 5;

    private ImageView logoSplash;
    private AdImageView adImage;
    private TextView skipBtn;
    private TextView mTvGuideToVip;
    /**
     * Set when a tap on the ad has been handled and never cleared, so onClick ignores later taps
     * on the image.
     */
    private volatile boolean adImageClicked = false;
    /**
     * Called at most once and then cleared by PELeaveIfHaveRequested4Leaving.
     */
    private volatile OnLeaveListener callbackLeave = null;
    private String referer="";
    /**
     * Written only on the main thread in PELeaveIfHaveRequested4Leaving; the image and response
     * callbacks check it so they do not show or act on an ad after leaving.
     */
    private volatile boolean hasLeaved=false;

    /**
     * Runs the load countdown; stopped when the layout leaves.
     */
    HandlerDeputy watchingHandle = new HandlerDeputy("AdLoadWatchingHandler");
    
    public AdMainLoadingLayout(Context context) {
        super(context);
        initUi(context);
    }

    public AdMainLoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUi(context);
    }

    public AdMainLoadingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUi(context);
    }

    public synchronized void setLoadingData(AdLoadingPageData loadingData) {
        this.loadingData = loadingData;
    }
    
    public synchronized AdLoadingPageData getLoadingData() {
        return loadingData;
    }

    public void setReferer(String str){
        referer = str;
    }

    private void initUi(Context context) {

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.ad_main_loading, this, true);


        adImage = (AdImageView) view.findViewById(R.id.ad_image);
        adImage.setAdjustViewBounds(true);

        adImage.setOnClickListener(this);
        skipBtn = (TextView) view.findViewById(R.id.btn_skip);
        skipBtn.setOnClickListener(this);
        mTvGuideToVip = (TextView) view.findViewById(R.id.tv_guide_to_vip);
        mTvGuideToVip.setOnClickListener(this);

        Point point = Tool.getDisplaySize(getContext());
        // The ad image gets a height of 80% to 85% of the screen, e.g. 1600 to 1700 px on a 2000
        // px screen; loadAdData sets the same bounds again.
        int min = (int) (point.y * 0.8f);
        int max = (int) (point.y * 0.85f); 
        adImage.setMinimumHeight(min);
        adImage.setMaxHeight(max);
    }


    /**
     * Set before the leave runnable is posted so that the runnable goes ahead; it is never reset.
     */
    private volatile boolean PErequest4Leaving = false;

    /**
     * needGoMain is true for a skip, a finished countdown or a failed load, and false when a tap
     * on the ad or on the VIP guide opens something else.
     */
    private void leaveMainLoadingLayout(final boolean needGoMain){
        PErequest4Leaving = true;

        if(!hasLeaved){
            // Stopping both handlers keeps a pending countdown step from starting another leave.
            watchingHandle.stop();
            handlerDeputy.stop();

            // Posted at the front of the queue so the leave runs before any other work already
            // waiting on LeHandler.
            LeHandler.getInstance().postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    PELeaveIfHaveRequested4Leaving(needGoMain);
                }
            });
        }
    }


    /**
     * Does nothing unless a leave was requested; the real work is moved to the main thread because
     * it touches views and the listener.
     */
    public void PELeaveIfHaveRequested4Leaving(final boolean needGoMain) {
        if (PErequest4Leaving) {
            TheApp.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Checking hasLeaved on the main thread makes the leave happen only once, even
                    // if several leave requests were queued.
                    if (!hasLeaved) {
                        hasLeaved = true;
                        LogUtil.d("Ad---leaveListener-PELeaveIfHaveRequested4Leaving-needGoMain=" + needGoMain);
                        if (getVisibility() == View.VISIBLE) {
                            // The listener is called right away below, while the view is hidden
                            // and its images and children are dropped only 2000 ms later.
                            TheApp.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setVisibility(View.GONE);
                                    adImage.setImageDrawable(null);
                                    adImage.setBackgroundDrawable(null);
                                    removeAllViews();
                                }
                            }, 2000);
                        }
                        if (callbackLeave != null) {
                            callbackLeave.onLeaved(needGoMain);
                            // Cleared so that the listener cannot be called twice.
                            callbackLeave = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Fills the skip label from the skip_ad_text string with the count as text.
     */
    public void setSkipCount(int count){
        if(skipBtn!=null){
            skipBtn.setText(context.getResources().getString(R.string.skip_ad_text, String.valueOf(count)));
        }
    }
    
    public void setCallbackLeave(OnLeaveListener listener){
        this.callbackLeave = listener;
    }

    @Override
    public void onClick(View v) {
        LogUtil.d(TAG,"Ad-onClick--"+(v==adImage));
        if(v == skipBtn){
            clickSkipBtn();
        }else if(v == adImage){
            // The flag stays set once a tap on the ad was handled, so further taps on the image
            // then do nothing.
            if(adImageClicked){
                return;
            }
            clickAdImage();
        }else if(v == mTvGuideToVip){
            clickVipGuideBtn();
        }
    }

    /**
     * Records the skip in tracking, drops the show timer from LeHandler and leaves toward the main
     * screen.
     */
    private void clickSkipBtn(){
        V5TraceEx.INSTANCE.clickEvent("__Page__", "Loading", "Ignore", null, null, null);
        if(showTimerRunnable!=null){
            LeHandler.getInstance().removeCallbacks(showTimerRunnable);
            showTimerRunnable = null;
        }
        leaveMainLoadingLayout(true);
    }

    private void clickVipGuideBtn(){
        V5TraceEx.INSTANCE.clickEvent("__Page__", "Loading", "Vip", null, null, null);
        String vipCenterUrl = Config.getAdUrl()+"?from=5";
        // Opens the VIP page and then leaves without going to the main screen.
        IntentUtil.onClickGoTargetWithPayCallback(context, vipCenterUrl, true, 613);
        if(showTimerRunnable!=null){
            LeHandler.getInstance().removeCallbacks(showTimerRunnable);
            showTimerRunnable = null;
        }
        leaveMainLoadingLayout(false);
    }

    /**
     * Counts down on LeHandler once a second and then leaves: with downCount 3 it posts itself
     * again three times, and the fourth run leaves.
     */
    class ShowTimerRunnable implements Runnable {

        long downCount = 3;

        public ShowTimerRunnable(long downCount) {
            this.downCount = downCount;
        }

        @Override
        public void run() {
            if (downCount > 0) {
                downCount --;
                LeHandler.getInstance().postDelayed(this, 1000);
            }else{
                leaveMainLoadingLayout(true);
            }
        }
    }

    private void clickAdImage() {
        LogUtil.d(TAG,"Ad-onClick--"
                +"lastClickDx="+adImage.lastClickDx
                +",Dy="+adImage.lastClickDy
                +",Upx="+adImage.lastClickUpx
                +",Upy="+adImage.lastClickUpy);
        final AdLoadingPageData loadingDataClick = getLoadingData();
        // With no ad data stored the tap does nothing, and adImageClicked stays false so a later
        // tap can still act.
        if(loadingDataClick!=null){
            adImageClicked = true;
            if(showTimerRunnable!=null){
                LeHandler.getInstance().removeCallbacks(showTimerRunnable);
                showTimerRunnable = null;
            }
            // The click is handed to AdUtilV6 before leaving, and the leave passes false so the
            // caller does not also go to the main screen.
            AdUtilV6.adImageClick(context, adImage, loadingDataClick, true);
            leaveMainLoadingLayout(false);
        }
    }

    public void requestLoadingPageData() {
        // With no connection or only 2G, no ad is requested and the layout leaves after one
        // second.
        LogUtil.d("Ad---showLoadingPage--needRequestLoadingData()-" + needRequestLoadingData());
        if (needRequestLoadingData()) {
            // Cleared so a URL from an earlier load is not kept.
            adImageUrl = null;
            Runnable loadTimerRunnable = new LoadTimerRunnable(loadDefSecs);
            // The countdown starts before the request, so a slow response still ends the splash
            // when the count reaches zero.
            watchingHandle.handle(loadTimerRunnable);
            loadAdData(loadTimerRunnable);
        }else{
            LeHandler.getInstance().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        leaveMainLoadingLayout(true);
                                                    }
                                                }, 1000
            );
        }
    }

    /**
     * Runs on watchingHandle; the label change is posted to the main handler because it updates a
     * view, and the count is copied into show first so the label shows the value before it is
     * decremented.
     */
    class LoadTimerRunnable implements Runnable {

        long downCount = 5;

        public LoadTimerRunnable(long downCount) {
            this.downCount = downCount;
        }

        @Override
        public void run() {
            final long show = downCount;
            if (skipBtn != null) {
                TheApp.getMainHandler().post(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     skipBtn.setText(context.getResources().getString(R.string.skip_ad_text, String.valueOf(show)));
                                                 }
                                             }
                );
            }
            if (downCount > 0) {
                downCount--;
                watchingHandle.handleDelayed(this, 1000);
            }else{
                leaveMainLoadingLayout(true);
            }
        }
    }

    /**
     * Has no tasks given to it here; it is stopped together with watchingHandle when the layout
     * leaves.
     */
    HandlerDeputy handlerDeputy = new HandlerDeputy("adLoading");
    /**
     * Removed from LeHandler and set to null by each click handler before it leaves.
     */
    Runnable showTimerRunnable = null;

    /**
     * Asks for an ad sized to the screen width and 80% of its height, and passes 85% of the height
     * as the size for loading the image.
     */
    private void loadAdData(final Runnable loadTimerRunnable) {
        Point point = Tool.getDisplaySize(getContext());

        final int adWidth = point.x;
        final int adMinHeight = (int) (point.y * 0.8f);
        final int adHeight = point.y;
        final int adMaxHeight = (int) (point.y * 0.85f);
        adImage.setMinimumHeight(adMinHeight);
        adImage.setMaxHeight(adMaxHeight);

        // elapsedRealtime measures the request time without effect from changes to the wall clock.
        final long startLoadingTime = SystemClock.elapsedRealtime();
        LogUtil.d(TAG,"Ad-----adWidth="+adWidth+",adMaxHeight"+adMaxHeight);
        V5TraceEx.INSTANCE.performanceEvent("Loading", "Start_reqad", null, null, null);
        InterAdData.Request request = new InterAdData.Request(context, "4", "app_start",adWidth,adMinHeight);
        AmsAgent.dealWith(request , new AmsAgent.ResponseEvent() {
            @Override
            public void closeDeal(AmsInteraction.AmsResponse response) {
                LogUtil.i(TAG, "Ad-requestGroupData -closeDeal=" + (response == null));
                long cst = SystemClock.elapsedRealtime()-startLoadingTime;
                String msg = null;
                int successFlag = 0;
                String imgUrl = null;
                if (response instanceof InterAdData.Response) {
                    successFlag = response.isHttpSuccess() ? 1 : 0;
                    LogUtil.d(TAG, "Ad----Response-isSuccess=" + (successFlag==1));
                    handleSuccess((InterAdData.Response)response, successFlag==1);
                    // When the server message is blank, the HTTP code is used as the message for
                    // tracking.
                    msg = ((InterAdData.Response) response).envelop.msg;
                    if(TextUtil.isNullOrEmptyWithTrim(msg)) {
                        msg = response.getHttpResult().getCode() +"";
                    }
                    // Reads the field that handleSuccess has just set when it took the data;
                    // otherwise it holds an earlier value or null.
                    imgUrl = (loadingData==null) ? null : loadingData.getImgUrl();
                    LogUtil.d(TAG, ", End_reqad-code=" + response.getHttpResult().getCode()
                                    +", msg : " + msg + ", imgUrl : " + imgUrl
                    );
                } else {
                    // Any response that is not an ad response, null included, ends the countdown
                    // and leaves.
                    cancelLoadTimer(loadTimerRunnable);
                }
                // Each response is tracked with the success flag, image URL, message and request
                // time in milliseconds.
                V5TraceEx.INSTANCE.performanceEvent("Loading", "End_reqad", null, null,  null,
                        String.valueOf(successFlag), imgUrl, msg, String.valueOf(cst));
            }

            // Takes the ad only if the request worked and the layout has not left; every other
            // case, an empty ad body included, cancels the countdown and leaves.
            private void handleSuccess(InterAdData.Response response,boolean isSuccess){
                LogUtil.d(TAG,"Ad----Response-isSuccess="+isSuccess+","
                        +"hasLeaved="+hasLeaved+",loadingData="+(loadingData!=null));
                if(isSuccess && !hasLeaved){
                    AdLoadingPageData loadingData = response.getAdPageData();
                    if(loadingData!=null) {
                        setLoadingData(loadingData);
                        loadingImg(getLoadingData(), adWidth, adMaxHeight, loadTimerRunnable);
                    }else{
                        cancelLoadTimer(loadTimerRunnable);
                    }
                }else{
                    cancelLoadTimer(loadTimerRunnable);
                }
            }
        });
    }

    /**
     * loadingData must not be null, because its item id is read for tracking. In portrait the
     * drawable is set as the background, which stretches it to the view; in landscape it is set as
     * the image content. The show is reported to third parties only when needReport is set.
     */
    public void setAdImage(Drawable drawable, String imgUrl, long cst, AdLoadingPageData loadingData, boolean needReport) {
        WindowEx.tryFullscreen(context);
        V5TraceEx.INSTANCE.contentShowEvent("Loading", null, loadingData.getItemId(), "imgUrl:"+imgUrl+";cst:"+cst);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            adImage.setBackgroundDrawable(drawable);
        } else {
            adImage.setImageDrawable(drawable);
        }
        skipBtn.setVisibility(View.VISIBLE);
        mTvGuideToVip.setVisibility(View.GONE);
        if(needReport){
            AdUtilV6.reportShowToThird(context, loadingData);
        }
    }

    private String adImageUrl=null;

    /**
     * Only a connection that is not 2G is worth an ad request.
     */
    private boolean needRequestLoadingData() {
        return Tool.isConnection(context) && (!Tool.is2GNetWork());
    }

    private void loadingImg(final AdLoadingPageData loadingData1, final int adWidth, final int adHeight, final Runnable loadTimerRunnable) {
        adImageUrl = loadingData1.getImgUrl();
        LogUtil.i(TAG,"Ad-loadingImg--adImageUrl="+adImageUrl);
        // An ad with no image URL ends the countdown and leaves at once.
        if(TextUtils.isEmpty(adImageUrl)){
            cancelLoadTimer(loadTimerRunnable);
            return;
        }

        final long startShowPicTime = SystemClock.elapsedRealtime();
        V5TraceEx.INSTANCE.performanceEvent("Loading", "Start_getad", null, null, null, null, adImageUrl);
        LaxImage.me().load(adImageUrl, adImage, new LaxImage.ILaxEasy() {
            @Override
            public void loaded(final Drawable draw, String url) {
                LogUtil.i(TAG,"Ad-VIEW-Imageloaded-detailPic="+(draw!=null)+","
                        +"hasLeaved="+hasLeaved);
                long cst =  SystemClock.elapsedRealtime()-startShowPicTime;
                V5TraceEx.INSTANCE.performanceEvent("Loading", "End_getad"
                        , null, null, null, String.valueOf(draw==null ? 0:1), adImageUrl
                        , null, String.valueOf(cst));
                // When the image fails to load, the countdown is cancelled and the layout leaves;
                // the timing is still tracked above.
                if (draw==null){
                    cancelLoadTimer(loadTimerRunnable);
                    return;
                }
                WindowEx.tryFullscreen(context);
                V5TraceEx.INSTANCE.contentShowEvent("Loading", null
                        , loadingData1.getItemId()
                        , "imgUrl:"+url+";cst:"+cst);
                // Here the image is always set as the background, whatever the orientation.
                adImage.setBackground(draw);
                // The skip button is shown and the show is reported only if the layout has not
                // left before this runnable runs.
                LeHandler.getInstance().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if(draw!=null && !hasLeaved){
                                    skipBtn.setVisibility(View.VISIBLE);
                                    mTvGuideToVip.setVisibility(View.GONE);
                                    AdUtilV6.reportShowToThird(context, loadingData1);
                                }
                            }
                        }
                );
            }
        });
    }

    /**
     * Cancels the countdown if one is given and always leaves toward the main screen, so every
     * load failure ends the splash.
     */
    private void cancelLoadTimer(final Runnable loadTimerRunnable) {
        if(loadTimerRunnable!=null){
            watchingHandle.cancel(loadTimerRunnable);
        }
        leaveMainLoadingLayout(true);
    }


    /**
     * Told once, on the main thread, that the splash has ended; needGoMain says whether the caller
     * should open the main screen.
     */
    public interface OnLeaveListener {
        void onLeaved(boolean needGoMain);
    }

    /**
     * Sends a request to the given URL and only logs whether it succeeded; the response is not
     * used otherwise.
     */
    private void requestCommonUrl(String url) {
        LogUtil.i(TAG, "Ad-requestCommonUrl url=" + url);
        AmsAgent.dealWith(new InterCommon.Request(context, url), new AmsAgent.ResponseEvent() {
            @Override
            public void closeDeal(AmsInteraction.AmsResponse response) {
                LogUtil.i(TAG, "Ad-requestCommonUrl -closeDeal- (response == null)=" + (response == null));
                if(response instanceof InterCommon.Response) {
                    boolean result = response.isHttpSuccess();
                    LogUtil.i(TAG, "Ad-requestCommonUrl -isHttpSuccess=" + result);
                }
            }
        });
    }

}
