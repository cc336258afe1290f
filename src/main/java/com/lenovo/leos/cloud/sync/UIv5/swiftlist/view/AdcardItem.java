/*
 * Shows one advertising card in the main list and handles its clicks and tracking. Binding keeps
 * the card's ad page data and loads its image, which is scaled to the shorter screen side and then
 * triggers impression pings to the ad's show URLs. A tap on the image may fill recorded touch
 * coordinates into the target URL. It then either resolves a real download link through AmsAgent
 * and offers it to a browser, or opens the URL directly, and finally logs a click event and pings
 * the click URLs. All outbound pings are posted to the business handler; a second button opens a
 * VIP page with a payment callback.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.base.lib.ex.ScreenEx;
import com.lenovo.base.lib.img.LaxImage;
import com.lenovo.base.lib.util.LeHandler;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.AdLoadingPageData;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsAgent;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsInteraction;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterCommon;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterGetRealDLUrl;
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.AdcardData;
import com.lenovo.leos.cloud.sync.UIv5.view.AdImageView;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdcardItem extends MainListItem implements View.OnClickListener {

    private static final String TAG = "AdcardItem";
    private AdImageView adView;
    private TextView adImgLogo;
    private TextView mTvVipGuide;

    private Context context;

    private AdcardData adCardData;

    /**
     * Set only by bindOnMainThread and read later by click handling and by the impression
     * runnable, so these see whichever ad was bound most recently.
     */
    private AdLoadingPageData loadingData;

    /**
     * Blocks a second image click while clickAdImage is running; every path through that method
     * resets it, including the early return when no ad data is bound.
     */
    private boolean adImageClicked = false;


    @Override
    protected void findViews() {
        adView = (AdImageView) findViewById(R.id.ad_image);
        adImgLogo = (TextView) findViewById(R.id.ad_img_logo);
        mTvVipGuide = (TextView) findViewById(R.id.tv_guide_to_vip);
        // Both clickable views share this listener, and onClick tells them apart by view id.
        adView.setOnClickListener(this);
        mTvVipGuide.setOnClickListener(this);
    }

    @Override
    protected void bindOnMainThread(Object data) {
        LogUtil.d(TAG, "Ad--AdcardItem-bindOnMainThread");
        // Data of another type, or a card without adInfo, leaves the fields from an earlier bind
        // in place and starts no image load.
        if (data instanceof AdcardData) {
            adCardData = (AdcardData) data;
            if (adCardData != null && adCardData.adInfo != null) {
                loadingData = adCardData.adInfo;
                // This context comes from ContextUtil, not from the view, and is reused by every
                // later intent, toast, screen-size lookup and network request.
                context = ContextUtil.getContext();
                loadingImg();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ad_image:
                if (adImageClicked) return;
                clickAdImage();
                break;
            case R.id.tv_guide_to_vip:
                clickVipGuideBtn();
                break;
        }
    }

    private void clickAdImage() {
        adImageClicked = true;
        LogUtil.d(TAG, "Ad--AdcardItem-lastClickDx=" + adView.lastClickDx + ",Dy=" + adView.lastClickDy + ",Upx=" + adView.lastClickUpx + ",Upy=" + adView.lastClickUpy);
        if (loadingData == null) {
            adImageClicked = false;
            return;
        }
        String url = loadingData.getTargetUrl();
        int targettype = loadingData.getTargettype();
        int rehandle = loadingData.getRehandle();
        LogUtil.d(TAG, "Ad--AdcardItem-Targettype=" + targettype + ",Rehandle=" + rehandle + ",traceUrl=" + loadingData.getTraceskeletonurl() + ",clickGotoUrl=" +url);
        // An empty target URL means no navigation and no click report at all.
        if (!TextUtils.isEmpty(url)) {
            // With rehandle 1 the touch placeholders are substituted first. Target type 1 is then
            // resolved asynchronously through getRealUrl, and type 2 is opened directly. Any other
            // type opens nothing but is still reported below.
            if (rehandle == 1) {
                url = replaceClickPos(url);
                if (targettype == 1) {
                    getRealUrl(url, loadingData.getTraceskeletonurl());
                }
                if (targettype == 2) {
                    IntentUtil.onClickGoTarget(context, url);
                }
            } else {
                IntentUtil.onClickGoTarget(context, url);
            }
            // The report carries the URL after coordinate substitution.
            clickADReport(loadingData, url);
        }
        adImageClicked = false;
    }

    private void clickVipGuideBtn() {
        V5TraceEx.INSTANCE.clickEventGroup(adCardData.itemType().name(), "card",
                "click", "Vip", null);
        String url = Config.getAdUrl() + "?from=5";
        IntentUtil.onClickGoTargetWithPayCallback(context, url, true, 613);
    }

    /**
     * The placeholders contain no regex metacharacters, so replaceAll acts as a plain text swap;
     * for example, with lastClickDx of 120, "x=__DOWN_X__" becomes "x=120".
     */
    private String replaceClickPos(String url) {
        if (!TextUtils.isEmpty(url)) {
            url = url.replaceAll("__DOWN_X__", String.valueOf(adView.lastClickDx));
            url = url.replaceAll("__DOWN_Y__", String.valueOf(adView.lastClickDy));
            url = url.replaceAll("__UP_X__", String.valueOf(adView.lastClickUpx));
            url = url.replaceAll("__UP_Y__", String.valueOf(adView.lastClickUpy));
            LogUtil.d(TAG, "onClick-after replace-clickGotoUrl=" + url);
        }
        return url;
    }

    private void loadingImg() {
        String imgUrl = loadingData.getImgUrl();
        LogUtil.d(TAG, "Ad--AdcardItem-loadingImg=" + imgUrl);
        if (!TextUtils.isEmpty(imgUrl)) {
            // Elapsed-realtime start mark; the load callback subtracts it to get the load cost in
            // milliseconds.
            final long startShowPicTime = SystemClock.elapsedRealtime();
            // Reading and clearing the flag means the start, end and content-show events go out
            // only for the first bind of this data object. Impression pings in reportShowToThird
            // are not gated by it and repeat on every successful load.
            final boolean needReport = adCardData.needAdRepot;
            adCardData.needAdRepot = false;
            if (needReport) {
                V5TraceEx.INSTANCE.performanceEvent("Mainpage", "Start_getad", null, null, null,
                        null, imgUrl);
            }
            LaxImage.me().load(imgUrl, adView, new LaxImage.ILaxEasy() {
                @Override
                public void loaded(final Drawable draw, String url) {
                    LogUtil.i(TAG, "Ad--AdcardItem-detailPic=" + (draw != null));
                    final long loadImageTime = SystemClock.elapsedRealtime();
                    long costTime = loadImageTime - startShowPicTime;
                    if (needReport) {
                        // The end event records 1 or 0 for success, a failure note when the
                        // drawable is null, and the cost in milliseconds.
                        V5TraceEx.INSTANCE.performanceEvent("Mainpage", "End_getad", null, null,
                                null, String.valueOf(draw == null ? 0 : 1), url, draw == null ? "load failed" : null, String.valueOf(costTime));
                    }

                    if (draw != null) {
                        int height = loadingData.getImgHeight();
                        int width = loadingData.getImgWidth();

                        int maxWidth = ScreenEx.getMinScreenSize(context);
                        // Scales height by the same factor as width, multiplying before dividing
                        // to keep integer precision. For example, a 720x360 image with a 1080
                        // shorter screen side gives 1080x540. A non-positive dimension leaves the
                        // layout params as they were.
                        if (width > 0 && height > 0) {
                            int concurrentHeight = height * maxWidth / width;
                            ViewGroup.LayoutParams lp = adView.getLayoutParams();
                            lp.width = maxWidth;
                            lp.height = concurrentHeight;
                            adView.setLayoutParams(lp);
                        }

                        if (needReport) {
                            String itemId = loadingData.getItemId();
                            V5TraceEx.INSTANCE.contentShowEvent("Mainpage", "Group", adCardData.itemType().name(),
                                    "imgUrl:" + url + ";cst:" + costTime+ ";itemId:" + itemId);
                        }

                        // The ad logo label becomes visible only once an image has actually been
                        // loaded.
                        adView.setImageDrawable(draw);
                        adImgLogo.setVisibility(View.VISIBLE);
                        // Impression reporting is queued through LeHandler first, and
                        // reportShowToThird then hops again to the business handler for the
                        // requests.
                        LeHandler.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                if (draw != null) {
                                    reportShowToThird();
                                }
                            }
                        });
                    }
                }
            });
        }
    }


    /**
     * Logs a fixed-shape click event tagged with the card type and the final URL, then pings the
     * ad's click URLs.
     */
    private void clickADReport(AdLoadingPageData data, String url) {
        //v5 log
        Map<String, String> extraInfo = new HashMap<>();
        extraInfo.put("source", adCardData.itemType().name());
        extraInfo.put("pid", "card");
        extraInfo.put("cn", "click");
        extraInfo.put("flag", "Advert");
        extraInfo.put("info", url);
        V5TraceEx.INSTANCE.submit("C", "__Group__", extraInfo);
        //third report
        reportClickToThird(data);
    }

    private void reportShowToThird() {
        HandlerHelper.getBusinessHandler().post(new Runnable() {
            @Override
            public void run() {
                // loadingData is read when the runnable runs rather than when it was posted, so a
                // rebind in between reports the newer ad.
                List<String> showUrlList = loadingData.getShowUrlList();
                if (showUrlList != null && showUrlList.size() > 0) {
                    for (int i = 0; i < showUrlList.size(); i++) {
                        // Only the first five URLs are requested; any further entries are ignored.
                        if (i >= 5)
                            break;
                        String url = showUrlList.get(i);
                        LogUtil.d(TAG, "Ad--AdcardItem-reportShowToThird.url=" + url);
                        requestCommonUrl(url);
                    }
                }
            }
        });
    }

    /**
     * The data is passed in and captured, so the pings belong to the ad that was clicked even if
     * the item is rebound before the runnable runs.
     */
    private void reportClickToThird(final AdLoadingPageData loadingData) {
        HandlerHelper.getBusinessHandler().post(new Runnable() {
            @Override
            public void run() {
                List<String> clickUrlList = loadingData.getClickUrlList();
                if (clickUrlList != null && clickUrlList.size() > 0) {
                    for (int i = 0; i < clickUrlList.size(); i++) {
                        if (i >= 5)
                            break;
                        String url = clickUrlList.get(i);
                        LogUtil.d(TAG, "Ad--AdcardItem-reportClickToThird.url=" + url);
                        requestCommonUrl(url);
                    }
                }
            }
        });
    }

    /**
     * Only an InterGetRealDLUrl.Response with HTTP success is acted on; any other outcome is
     * silently dropped. On success, the trace ping is posted before the browser chooser is
     * launched.
     */
    private void getRealUrl(String gotoUrl, final String traceurl) {
        InterGetRealDLUrl.Request request = new InterGetRealDLUrl.Request(context, gotoUrl);
        AmsAgent.dealWith(request, new AmsAgent.ResponseEvent() {
            @Override
            public void closeDeal(AmsInteraction.AmsResponse rspon) {
                LogUtil.i(TAG, "Ad-InterGetRealDLUrl -closeDeal=" + (rspon == null));
                if (rspon instanceof InterGetRealDLUrl.Response) {
                    LogUtil.i(TAG, "Ad-InterGetRealDLUrl -isHttpSuccess=" + rspon.isHttpSuccess());
                    if (rspon.isHttpSuccess()) {
                        InterGetRealDLUrl.Response resp = (InterGetRealDLUrl.Response) rspon;
                        LogUtil.d(TAG, "Ad-getRealUrl Success-clickGotoUrl=" + resp.clickid + ",dstlink=" + resp.dstlink + " ,traceUrl=" + traceurl);
                        reportStartDownloadToThird(resp, traceurl);
                        startDownbyBrowser(resp);
                    }
                }
            }
        });
    }

    private void startDownbyBrowser(InterGetRealDLUrl.Response resp) {
        Intent in = new Intent();
        in.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(resp.dstlink);
        in.setData(uri);
        // When no activity can handle the link, a toast is shown instead of starting the chooser.
        if (in.resolveActivity(context.getPackageManager()) != null) {
            LogUtil.d("Ad--AdcardItem-startDownbyBrowser = " + in.resolveActivity(context.getPackageManager()).getClassName());
            context.startActivity(Intent.createChooser(in, context.getResources().getString(R.string.main_load_ad_choose_browse)));
        } else {
            Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.main_load_ad_install_browse), Toast.LENGTH_SHORT).show();
        }
    }

    private void reportStartDownloadToThird(final InterGetRealDLUrl.Response resp, final String traceurl) {
        HandlerHelper.getBusinessHandler().post(new Runnable() {
            @Override
            public void run() {
                // Fills the action and click-id placeholders in the trace URL, taking the click id
                // from the resolve response.
                String traceUrl = traceurl.replaceAll("__ACTION_ID__", "5")
                        .replaceAll("__CLICK_ID__", resp.clickid);
                LogUtil.d(TAG, "Ad-reportStartDownloadToThird--traceUrl=" + traceUrl);
                requestCommonUrl(traceUrl);
            }
        });
    }

    /**
     * Fire-and-forget request: the response is only logged, and nothing is retried or reported
     * back to callers.
     */
    private void requestCommonUrl(String url) {
        LogUtil.i(TAG, "Ad-requestCommonUrl url=" + url);
        InterCommon.Request request = new InterCommon.Request(context, url);
        AmsAgent.dealWith(request, new AmsAgent.ResponseEvent() {
            @Override
            public void closeDeal(AmsInteraction.AmsResponse rspon) {
                LogUtil.i(TAG, "Ad-requestCommonUrl -closeDeal=" + (rspon == null));
                if (rspon instanceof InterCommon.Response) {
                    LogUtil.i(TAG, "Ad--AdcardItem-requestCommonUrl -isHttpSuccess=" + rspon.isHttpSuccess());
                }
            }
        });
    }

    @Override
    public int layoutResId() {
        return R.layout.v5_ad_card;
    }
}
