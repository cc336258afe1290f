package com.lenovo.leos.cloud.sync.common.webview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LeWebViewClient extends WebViewClient {
    private static final String TAG = "WebView";
    private Context mContext;
    private String mReferer;
    private static List<String> whiteList = new ArrayList<String>();
    private Dialog mDialog;
    private View mErrorRefresh;
    private View mLoadingView;
    private long timeStart = 0;
    private Map<String, String> mHeaders;

    private ICallback onPageStarted = null;
    private ICallback onPageFinished = null;
    private String errorMes;
    private boolean isError = false;

    public LeWebViewClient(Context context, Map<String, String> headers,
                           View loading, View errorRefresh, String referer) {
        mContext = context;
        mErrorRefresh = errorRefresh;
        mLoadingView = loading;
        mHeaders = headers;
        mReferer = referer;
        isError = false;
        this.errorMes = null;
    }

    public void setOnPageStarted(ICallback onPageStarted) {
        this.onPageStarted = onPageStarted;
    }
    
    public void setOnPageFinished(ICallback onPageFinished) {
        this.onPageFinished = onPageFinished;
    }

    private static boolean shouldBlockImageLoad(String url) {
        if(!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if(whiteList.contains(uri.getHost())){
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, final String url, Bitmap favicon) {
        LogHelper.d(TAG, "pageStarted url:"+url+", time :"+System.currentTimeMillis());
        isError = false;
        errorMes=null;
        if(null != onPageStarted) {
            onPageStarted.run(url);
        }
        if(shouldBlockImageLoad(url)) {
            view.getSettings().setLoadsImagesAutomatically(false);
            view.getSettings().setBlockNetworkImage(true);
        }
        timeStart = System.currentTimeMillis();
        if (Config.getSpaceCautionUrl().equals(url)) {
            contentReport("Start_reqpv", null, "WarnSpace_url", null, null);
        }

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, final String url) {
        super.onPageFinished(view, url);
        LogHelper.d(TAG, "pageFinished url:"+url+", time :"+System.currentTimeMillis()+","
                +(null != mErrorRefresh ? String.valueOf(mErrorRefresh.getVisibility()) : "null"));
        CookieSyncManager.getInstance().sync();
        LogHelper.v(TAG, "pageFinished sync:");
        if(null != mLoadingView) {
            mLoadingView.post(new Runnable(){
                @Override
                public void run() {
                    mLoadingView.setVisibility(View.GONE);
                }
            });
        }

        if(shouldBlockImageLoad(url)) {
            view.getSettings().setLoadsImagesAutomatically(true);
            view.getSettings().setBlockNetworkImage(false);
        }

        if (!TextUtils.equals(mReferer, url)) {
            mReferer = url;
        }
        if(null != onPageFinished) {
            onPageFinished.run(url, isError);
        }
        if (Config.getSpaceCautionUrl().equals(url)) {
            contentReport("End_reqpv", isError ? "0" : "1", "WarnSpace_url", errorMes,
                    String.valueOf(System.currentTimeMillis() - timeStart));
        }
        if(timeStart > 0)
            timeStart = 0;
        LogHelper.d(TAG, "pageFinished end:");
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        
        LogHelper.w(TAG, "pageReceivedError failingUrl:"+failingUrl
                +",errorCode:"+errorCode
                +",description:"+description);
        showErrorView();

        isError = true;
        errorMes = description;
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        LogHelper.w(TAG, "pageReceivedSslError error:"+error.getPrimaryError());
        if(null != mDialog && mDialog.isShowing()) {
            handler.cancel();
            return;
        }
        int msg = R.string.ssl_default;
        switch(error.getPrimaryError()) {
        case SslError.SSL_NOTYETVALID:
            msg = R.string.ssl_notyetvalid;
            break;

        case SslError.SSL_EXPIRED:
            msg = R.string.ssl_expired;
            break;

        case SslError.SSL_IDMISMATCH:
            msg = R.string.ssl_idmismatch;
            break;

        case SslError.SSL_UNTRUSTED:
            msg = R.string.ssl_untrusted;
            break;

        case SslError.SSL_DATE_INVALID:
            msg = R.string.ssl_date_invalid;
            break;

        case SslError.SSL_INVALID:
            msg = R.string.ssl_invalid;
            break;
        }

        // Tells the user of the certificate problem. Either button cancels the load: a page whose
        // certificate fails the check is never shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.ssl_title);
        builder.setMessage(mContext.getString(msg) + mContext.getString(R.string.ssl_continue_anyway));
        builder.setPositiveButton(R.string.ssl_continue,
        new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();

            }});
        builder.setNegativeButton(R.string.ssl_cancel,
        new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();

            }});
        builder.setCancelable(false);
        mDialog = builder.create();
        mDialog.show();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        LogHelper.i(TAG, "shouldOverrideUrlLoading url:"+url);
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "HTTP".equals(scheme)
                || "https".equals(scheme)) {
            if (view.getHitTestResult() == null
                    || view.getHitTestResult().getType() == WebView.HitTestResult.UNKNOWN_TYPE)
                return false;
            if (null != mHeaders)
                mHeaders.put("Referer", mReferer);
            mReferer = url;
            view.loadUrl(url, mHeaders);
            return true;
        } else if ("file".equals(scheme)) {
            String currentUrl = view.getUrl();
            if (currentUrl != null
                    && "file".equalsIgnoreCase(Uri.parse(currentUrl).getScheme())) {
                view.loadUrl(url);
            } else {
                LogHelper.w(TAG, "shouldOverrideUrlLoading ignored file url:" + url);
            }
            return true;
        } else if(scheme.equalsIgnoreCase("weixin")) {
            try {
                Intent intent = getIntent(url);
                mContext.startActivity(intent);
            } catch (Exception e) {
                LogHelper.e(TAG, "shouldOverrideUrlLoading url:" + url, e);
            }
            return true;
        } else {
            if (IntentUtil.isInternalUri(url)) {
                IntentUtil.onClickGoTarget(mContext, url);
            } else {
                Intent intent = getIntent(url);
                try {
					mContext.startActivity(intent);
				} catch (Exception e) {
					LogUtil.e(e);
					if (IntentUtil.isLestoreUri(url)) {
					}
				}
            }
            return true;
        }
    }

    private static Intent getIntent(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return intent;
    }

    private static boolean isIntentSupported(Context context, Intent intent) {
        PackageManager embeddedBrowser = context.getPackageManager();
        List<ResolveInfo> activities = embeddedBrowser.queryIntentActivities(intent, 0);
        if (null != activities && !activities.isEmpty())
            return true;
        return false;
    }

    private void showErrorView() {
        if(null != mLoadingView) {
            mLoadingView.post(new Runnable() {
                @Override
                public void run() {
                    mLoadingView.setVisibility(View.GONE);
                }
            });
        }
        if(null != mErrorRefresh) {
            mErrorRefresh.post(new Runnable(){
                @Override
                public void run() {
                    mErrorRefresh.setVisibility(View.VISIBLE);
                    View refreshButton = mErrorRefresh.findViewById(R.id.network_refresh);
                    if(null != refreshButton)
                        refreshButton.setEnabled(true);
                }
            });
        }
    }

    private void contentReport(String action, String result,
                               String contentID, String errCode, String duration) {
        String eventId = "__CONTENT__";
        V5TraceEx.INSTANCE.performanceEventC(eventId, null, action, null, null, null,
                result, contentID, errCode, duration, null, null, null, null);
    }

}
