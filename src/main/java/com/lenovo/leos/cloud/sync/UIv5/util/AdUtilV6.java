/*
 * Handles clicks and impressions of a loading-page ad described by AdLoadingPageData. adImageClick
 * opens the target URL directly unless rehandle is 1; in that case it first fills touch and device
 * tokens into the URL. Then, for targettype 1, it resolves a real download link through AmsAgent
 * and opens it in a chooser, and for targettype 2 it opens the URL directly. It then logs a click
 * trace and pings the third-party click trackers. Every tracking ping is posted as a Runnable to
 * the shared "ad" HandlerDeputy and becomes an InterCommon request whose response is only logged.
 */
package com.lenovo.leos.cloud.sync.UIv5.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.lenovo.base.lib.uss.PsDeviceInfo;
import com.lenovo.base.lib.util.HandlerDeputy;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.AdLoadingPageData;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsAgent;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsInteraction;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterCommon;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterGetRealDLUrl;
import com.lenovo.leos.cloud.sync.UIv5.view.AdImageView;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.List;

public class AdUtilV6 {


	public static final String TAG = "AdUtilV6";
	/**
	 * Every reporting Runnable in this class is handed to this single deputy.
	 */
	static HandlerDeputy handlerDeputy = new HandlerDeputy("ad");


	/**
	 * needReport is unboxed, so it must be non-null. The trace tag looks like
	 * "sid:42;clickurl:<url>" and is logged only when needReport is true. The third-party click
	 * pings are posted either way.
	 */
	public static void clickADReport(Context context, AdLoadingPageData loadingData, String clickGotoUrl, Boolean needReport) {
		ContentValues parametersC = new ContentValues();
		parametersC.put("cnt", clickGotoUrl);
		String TAG_C = "sid:" + loadingData.getItemId() + ";clickurl:" + clickGotoUrl;
		if (needReport) {
			V5TraceEx.INSTANCE.clickEvent("__Page__", "Loading",
					"Advert", null, TAG_C, null);
		}

		reportClickToThird(context, loadingData);
	}

	public static void adImageClick(Context context, AdImageView adImageView, final AdLoadingPageData loadingData, Boolean needReport) {
		if (loadingData != null) {
			String clickGotoUrl = loadingData.getTargetUrl();
			int targettype = loadingData.getTargettype();
			int rehandle = loadingData.getRehandle();
			LogUtil.d(TAG, "Ad-onClick--Targettype=" + targettype
					+ ",Rehandle=" + rehandle + ",traceUrl=" + loadingData.getTraceskeletonurl()
					+ ",clickGotoUrl=" + clickGotoUrl);
			if (!TextUtils.isEmpty(clickGotoUrl)) {
				// With rehandle 1, a targettype other than 1 or 2 opens nothing, yet the click is
				// still reported below.
				if (rehandle == 1) {
					//1.replace  tokens
					clickGotoUrl = replaceClickPos(context, adImageView, clickGotoUrl);

                    if (targettype == 1) {
                        getRealUrl(context, clickGotoUrl, loadingData.getTraceskeletonurl());
                    }
                    if (targettype == 2) {
                        IntentUtil.onClickGoTarget(context, clickGotoUrl);
                    }
				} else {
					IntentUtil.onClickGoTarget(context, clickGotoUrl);
				}
				// Reporting follows the start of navigation; a null loadingData or an empty target
				// URL skips both.
				clickADReport(context, loadingData, clickGotoUrl, needReport);
			}
		}
	}

	public static void reportClickToThird(final Context context, final AdLoadingPageData loadingData) {
		handlerDeputy.handle(new Runnable() {
			@Override
			public void run() {
				if (loadingData != null) {
					List<String> clickTrackUrls = loadingData.getClickUrlList();
					if (clickTrackUrls != null && clickTrackUrls.size() > 0) {
						// Only the first five entries are considered, and null or empty ones are
						// skipped but still count toward the five. For example, with seven URLs
						// where index 2 is empty, indices 0, 1, 3 and 4 are requested.
						for (int i = 0; i < clickTrackUrls.size() && i < 5; i++) {
							LogUtil.d(TAG, "Ad-reportClickToThird.url=" + clickTrackUrls.get(i));
							String clickturl = clickTrackUrls.get(i);
							if(clickturl!=null && !TextUtils.isEmpty(clickturl)) {
								requestCommonUrl(context, clickTrackUrls.get(i));
							}
						}
					}
				}
			}
		});
	}

	public static void reportShowToThird(final Context context, final AdLoadingPageData loadingData) {
		handlerDeputy.handle(new Runnable() {
			@Override
			public void run() {
				if (loadingData != null) {
					List<String> showTrackUrls = loadingData.getShowUrlList();
					if (showTrackUrls != null && showTrackUrls.size() > 0) {
						// Uses the same five-entry cap and empty-entry skipping as click
						// reporting.
						for (int i = 0; i < showTrackUrls.size() && i < 5; i++) {
							LogUtil.d(TAG, "Ad--reportShowToThird.url=" + showTrackUrls.get(i));
							String showturl = showTrackUrls.get(i);
							if(showturl!=null && !TextUtils.isEmpty(showturl)) {
								requestCommonUrl(context, showTrackUrls.get(i));
							}
						}
					}

				}
			}
		});
	}

	/**
	 * adImageView must be non-null whenever the URL is non-empty. __EVENT_TIME__ cannot match
	 * inside __EVENT_TIME_END__, because only one underscore follows TIME there, so the
	 * replacement order is harmless. For example, "x=__OFFSET_X__" with lastClickDx 12 becomes
	 * "x=12".
	 */
	public static String replaceClickPos(Context context, AdImageView adImageView, String clickGotoUrl) {
		if (!TextUtils.isEmpty(clickGotoUrl)) {
			clickGotoUrl = clickGotoUrl.replaceAll("__DEVICE__",PsDeviceInfo.getDeviceId(context))
					.replaceAll("__EVENT_TIME__",String.valueOf(adImageView.onTouchTime))
					.replaceAll("__EVENT_TIME_END__",String.valueOf(adImageView.onUpTime))
					.replaceAll("__OFFSET_X__", String.valueOf(adImageView.lastClickDx))
					.replaceAll("__OFFSET_Y__", String.valueOf(adImageView.lastClickDy));
			LogUtil.d(TAG, "onClick-after replace-clickGotoUrl=" + clickGotoUrl);
		}
		return clickGotoUrl;
	}


	/**
	 * The lookup is asynchronous. Only an InterGetRealDLUrl.Response with HTTP success triggers
	 * the download-start report to traceUrl and then opens resp.dstlink; any other outcome is only
	 * logged.
	 */
	public static void getRealUrl(final Context context, String clickGotoUrl, final String traceUrl) {
		AmsAgent.dealWith(new InterGetRealDLUrl.Request(context, clickGotoUrl), new AmsAgent.ResponseEvent() {
			@Override
			public void closeDeal(AmsInteraction.AmsResponse amsResponse) {
				LogUtil.i(TAG, "Ad-InterGetRealDLUrl -closeDeal=" + (amsResponse == null));
				if (amsResponse instanceof InterGetRealDLUrl.Response) {
					boolean success = amsResponse.isHttpSuccess();
					LogUtil.i(TAG, "Ad-InterGetRealDLUrl -isHttpSuccess=" + success);
					InterGetRealDLUrl.Response resp = (InterGetRealDLUrl.Response) amsResponse;
					if (success) {
						LogUtil.d(TAG, "Ad-getRealUrl Success-clickGotoUrl=" + resp.clickid + ",dstlink=" + resp.dstlink + " ,traceUrl=" + traceUrl);
						reportStartDownloadToThird(context, resp, traceUrl);

						startDownbyBrowser(context, resp);
					}
				}
			}
		});
	}

	public static void reportStartDownloadToThird(final Context context, final InterGetRealDLUrl.Response response, final String traceurl) {
		handlerDeputy.handle(new Runnable() {
			@Override
			public void run() {
				// traceurl must be non-null, since replaceAll runs on it inside the Runnable. For
				// example, "a=__ACTION_ID__&c=__CLICK_ID__" with clickid "abc" becomes
				// "a=5&c=abc".
				String traceUrl = traceurl.replaceAll("__ACTION_ID__", "5").replaceAll("__CLICK_ID__", response.clickid);
				LogUtil.d(TAG, "Ad-reportStartDownloadToThird--traceUrl=" + traceUrl);
				requestCommonUrl(context, traceUrl);
			}
		});
	}

	public static void startDownbyBrowser(Context context, InterGetRealDLUrl.Response response) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri content_url = Uri.parse(response.dstlink);
		intent.setData(content_url);
		// A chooser lets the user pick the handling app; when nothing resolves the ACTION_VIEW
		// intent, a toast is shown instead.
		if (intent.resolveActivity(context.getPackageManager()) != null) {  //用浏览器打开
			LogUtil.d("Ad-onClick-componentName = " + intent.resolveActivity(context.getPackageManager()).getClassName());
			Intent chooserIntent = Intent.createChooser(intent, context.getResources().getString(R.string.main_load_ad_choose_browse));
			context.startActivity(chooserIntent);
		} else {  //未安装浏览器
			Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.main_load_ad_install_browse), Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * The caller gets no result back: success or failure of the request only reaches the log.
	 */
	public static void requestCommonUrl(Context context, String url) {
		LogUtil.i(TAG, "Ad-requestCommonUrl url=" + url);
		AmsAgent.dealWith(new InterCommon.Request(context, url), new AmsAgent.ResponseEvent() {
			@Override
			public void closeDeal(AmsInteraction.AmsResponse amsResponse) {
				LogUtil.i(TAG, "Ad-requestCommonUrl -closeDeal- (response == null)=" + (amsResponse == null));
				if (amsResponse instanceof InterCommon.Response) {
					boolean success = amsResponse.isHttpSuccess();
					LogUtil.i(TAG, "Ad-requestCommonUrl -isHttpSuccess=" + success);
				}
			}
		});
	}
}
