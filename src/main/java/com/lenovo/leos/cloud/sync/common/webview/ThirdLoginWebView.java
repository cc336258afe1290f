/*
 * Hosts a login page in a WebView and turns the page's final redirect back into this app into a
 * login hand-off. onCreate configures the WebView and loads the URL from the "url" extra. The
 * WebViewClient keeps http(s) links inside the view, dials wtai mc links, and sends other schemes
 * to the system. A URL starting with the package name, or a new intent delivered to this activity,
 * goes to processThirdCallback. That method strips the callback prefix, URL-decodes and splits the
 * rest into key/value pairs, then either shows an error toast or forwards the values to
 * PsLoginActivity, after which the activity finishes.
 */
package com.lenovo.leos.cloud.sync.common.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.lsf.lenovoid.ui.BaseActivity;
import com.lenovo.lsf.lenovoid.ui.PsLoginActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class ThirdLoginWebView extends BaseActivity {

    /**
     * Replaces the WebView's default user agent, so the login page always sees this fixed mobile
     * browser string.
     */
    private static final String USER_AGENT_FAKE = "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19";
    private static String SCHEME;
    public static final String TAG = "ThirdLoginWebView";
    public static final String APPKEY = "appkey";
    public static final String ACCESSTOKEN = "accesstoken";
    public static final String EMAIL = "email";
    public static final String CTX = "ctx";
    public static final String REVEAL_SCREENNAME = "reveal_ScreenName";
    public static final String TTL = "ttl";
    public static final String OTHERINFO = "otherInfo";
    public static final String ERRORS = "errors";
    public static final String LPSUTGT = "lpsutgt";
    public static final String NAME = "name";
    public static final String UN = "un";
    public static final String PROFILEIMAGEURL = "profileimageurl";
    public static final String USERID = "Userid";

    /**
     * Prefixes of WTAI links; only mc gets special handling, where the rest of the URL becomes a
     * tel: URI.
     */
    private final static String SCHEME_WTAI_MC = "wtai://wp/mc;";
    private final static String SCHEME_WTAI_SD = "wtai://wp/sd;";
    private final static String SCHEME_WTAI_AP = "wtai://wp/ap;";

    private WebView mWebView;
    private   RelativeLayout titleLayout;
    private  ImageButton base_title_imb;
    /**
     * Overlay shown in onPageStarted and hidden again in onPageFinished.
     */
    private LinearLayout progressBarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_lenovo_lsf_webview_title);
        mWebView = (WebView) this.findViewById(R.id.webview);
        // From API 21 a WebView rejects third-party cookies by default, so cookies from other
        // sites on the login page need this explicit switch.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }
        base_title_imb = (ImageButton) this.findViewById(R.id.base_title_imb);
        base_title_imb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(false);
        // setDisplayZoomControls only exists from API 11.
        if (Build.VERSION.SDK_INT >= 11) {
            settings.setDisplayZoomControls(false);
        }

        settings.setUserAgentString(USER_AGENT_FAKE);

        mWebView.requestFocus();
        mWebView.setWebViewClient(mWebViewClient);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        progressBarLayout = (LinearLayout) findViewById(R.id.progressBar_layout);
        // A missing or empty extra loads nothing and leaves the view blank.
        String availableUrl = isAvailableUrl(url);
        if (availableUrl != null) {
            mWebView.loadUrl(availableUrl);
        }

    }

    /**
     * Returns null for a null or empty string, otherwise the same string unchanged.
     */
    private String isAvailableUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        } else {
            return url;
        }
    }

    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Reporting a null URL as handled makes the WebView do nothing with it.
            if (url == null)
                return true;
            try {
                if (url.startsWith(SCHEME_WTAI_MC)) {
                    Intent intent = new Intent("android.intent.action.VIEW",
                            Uri.parse("tel:" + url.substring(SCHEME_WTAI_MC.length())));
                    startActivity(intent);
                    return true;
                }
                // the sd and ap schemes are left to the WebView itself
                else if (url.startsWith(SCHEME_WTAI_SD)) {
                    return false;
                }
                else if (url.startsWith(SCHEME_WTAI_AP)) {
                    return false;
                }

                // for all other non-http schemes
                if (!url.startsWith("http")) {
                    String scheme = getPackageName();

                    // A URL starting with the package name is the redirect back into this app and
                    // is parsed here instead of being opened.
                    if (Uri.parse(url).toString().startsWith(scheme)) {
                        processThirdCallback(Uri.parse(url).toString());
                        finish();
                    } else {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri
                                .parse(url));
                        // Hands the URL to whichever activity handles that scheme; if none does,
                        // the thrown exception lands in the catch below.
                        startActivity(intent);
                    }
                    return true;
                }
            } catch (Exception e) {
                // Any failure still counts as handled, so the WebView never tries to load the URL
                // itself.
                return true;
            }
            // Loading the link into this same view keeps navigation out of an external browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            progressBarLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBarLayout.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
            mWebView.requestFocus();
        }

    };

    /**
     * Every options item reloads the current page before the default handling runs.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        mWebView.reload();

        return super.onOptionsItemSelected(item);
    }

    /**
     * The callback can also arrive as a new intent to this activity; it finishes even when the
     * intent carries no data.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String data = intent.getDataString();
        if (data != null) {
            processThirdCallback(data);
        }
        finish();
    }

    /**
     * The prefix is removed by length only, without checking its text; for package "a.b" the first
     * 23 characters are dropped.
     */
    private void processThirdCallback(String data) {
        String str = getPackageName();
        String urlStr = data.substring((str + ".openapp.lenovoid://").length());
        try {
            HashMap<String, String> map = parseCallBackData(URLDecoder.decode(urlStr, "UTF-8"));
            String errors = map.get(ThirdLoginWebView.ERRORS);
            // If an "errors" key is present, even with an empty value, the error branch is taken;
            // values without 191 or 193 show no toast.
            if (errors != null) {
                // error callback
                if (errors.contains("191")) {
                    Toast.makeText(this, "webview error191", Toast.LENGTH_SHORT).show();
                } else if (errors.contains("193")) {
                    Toast.makeText(this, "webview error193", Toast.LENGTH_SHORT).show();
                }
            } else {
                // success callback
                Intent ssoIntent = new Intent(this, PsLoginActivity.class);
                ssoIntent.putExtra(ThirdLoginWebView.APPKEY, map.get(ThirdLoginWebView.APPKEY));
                ssoIntent.putExtra(ThirdLoginWebView.ACCESSTOKEN, map.get(ThirdLoginWebView.ACCESSTOKEN));
                ssoIntent.putExtra(ThirdLoginWebView.EMAIL, map.get(ThirdLoginWebView.EMAIL));
                ssoIntent.putExtra(ThirdLoginWebView.NAME, map.get(ThirdLoginWebView.NAME));
                ssoIntent.putExtra(ThirdLoginWebView.TTL, map.get(ThirdLoginWebView.TTL));
                ssoIntent.putExtra(ThirdLoginWebView.UN, map.get(ThirdLoginWebView.UN));
                ssoIntent.putExtra(ThirdLoginWebView.LPSUTGT, map.get(ThirdLoginWebView.LPSUTGT));
                ssoIntent.putExtra("userid", map.get(ThirdLoginWebView.USERID));
                ssoIntent.putExtra("rid", "id_example.service.example");
                ssoIntent.putExtra("appPackageName", getPackageName());
                ssoIntent.putExtra("isbd", map.get("isbd"));
                startActivity(ssoIntent);
            }
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Splits on "&" and then on the first "=", so "a=1&b=x=y&c" gives {a=1, b=x=y}, and "c" is
     * dropped for having no "=". Keys are trimmed but values are not, and a repeated key keeps its
     * last value.
     */
    private HashMap<String, String> parseCallBackData(String data) {
        HashMap<String, String> hashMap = new HashMap<String, String>();

        String[] argu = data.split("&");
        if (argu != null) {
            for (int i = 0; i < argu.length; i++) {
                String subStr[] = argu[i].split("=", 2);
                if (subStr != null && subStr.length > 1) {
                    hashMap.put(subStr[0].trim(), subStr[1]);
                }
            }
        }
        return hashMap;
    }

    @Override
    protected void onDestroy() {
        try {
            // Errors during teardown are ignored, so super.onDestroy always runs.
            mWebView.setVisibility(View.INVISIBLE);
            mWebView.destroy();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

}
