package com.lenovo.leos.cloud.sync.share.sina.weibo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The one Weibo client of the app: the app credentials, the redirect URL and the account's access
 * token, the OAuth 2 authorisation page, and the API requests signed with the token.
 */
public class Weibo {
    public static final String SERVER = "https://api.weibo.com/2/";
    public static final String URL_OAUTH2_AUTHORIZE = "https://api.weibo.com/oauth2/authorize";

    private static Weibo sInstance;

    private String mAppKey;
    private String mAppSecret;
    private String mRedirectUrl;
    private AccessToken mAccessToken;

    private Weibo() {
    }

    public static synchronized Weibo getInstance() {
        if (sInstance == null) {
            sInstance = new Weibo();
        }
        return sInstance;
    }

    public void setupConsumerConfig(String appKey, String appSecret) {
        mAppKey = appKey;
        mAppSecret = appSecret;
    }

    public void setRedirectUrl(String redirectUrl) {
        mRedirectUrl = redirectUrl;
    }

    public void setAccessToken(AccessToken token) {
        mAccessToken = token;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }

    /**
     * Sends one API request and returns the reply text. The token signs it through the header of
     * Utility.getmAuth() when one is set, else as an access_token parameter. A reply carrying
     * error_code, or a failed connection, throws.
     */
    public String request(Context context, String url, WeiboParameters params, String httpMethod,
            Token token) throws WeiboException {
        if (token != null && Utility.getmAuth() == null && !params.containsKey("access_token")) {
            params.add("access_token", token.getToken());
        }
        String query = params.encodeUrl();
        boolean post = "POST".equalsIgnoreCase(httpMethod);
        HttpURLConnection conn = null;
        try {
            String target = post || query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod(post ? "POST" : "GET");
            if (token != null && Utility.getmAuth() != null) {
                conn.setRequestProperty("Authorization", Utility.getmAuth().getWeiboAuthHeader(token));
            }
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = in == null ? "" : read(in);
            checkError(body, status);
            return body;
        } catch (IOException e) {
            throw new WeiboException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }

    private static void checkError(String body, int status) throws WeiboException {
        JSONObject json = null;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            // not JSON: only the HTTP status tells
        }
        if (json != null && json.has("error_code")) {
            throw new WeiboException(json.optString("error"), json.optInt("error_code", status));
        }
        if (status >= 400) {
            throw new WeiboException(json != null ? json.optString("error", body) : body, status);
        }
    }

    /**
     * Opens the authorisation page in a dialog. When the page goes to the redirect URL, its query
     * and fragment values reach onComplete, or onWeiboException when they hold an error; a page
     * that fails to load reaches onError and closing the dialog onCancel.
     */
    public void authorize(Activity activity, final WeiboDialogListener listener) {
        String url = Uri.parse(URL_OAUTH2_AUTHORIZE).buildUpon()
                .appendQueryParameter("client_id", mAppKey)
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("redirect_uri", mRedirectUrl)
                .appendQueryParameter("display", "mobile").build().toString();
        final Dialog dialog = new Dialog(activity);
        final boolean[] done = new boolean[1];
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleRedirect(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                if (!handleRedirect(url)) {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (!done[0]) {
                    done[0] = true;
                    listener.onError(new DialogError(description));
                    dialog.dismiss();
                }
            }

            private boolean handleRedirect(String url) {
                if (done[0] || mRedirectUrl == null || url == null || !url.startsWith(mRedirectUrl)) {
                    return false;
                }
                done[0] = true;
                Bundle values = parseUrl(url);
                String error = values.getString("error");
                if (error == null) {
                    listener.onComplete(values);
                } else {
                    int code = -1;
                    try {
                        code = Integer.parseInt(values.getString("error_code", "-1"));
                    } catch (NumberFormatException e) {
                        // keep -1
                    }
                    listener.onWeiboException(new WeiboException(error, code));
                }
                dialog.dismiss();
                return true;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (!done[0]) {
                    done[0] = true;
                    listener.onCancel();
                }
            }
        });
        dialog.setContentView(webView);
        dialog.show();
        webView.loadUrl(url);
    }

    /** The values of the URL's query and fragment ("a=1&b=2"), decoded. */
    static Bundle parseUrl(String url) {
        Bundle values = new Bundle();
        Uri uri = Uri.parse(url);
        String[] parts = {uri.getEncodedQuery(), uri.getEncodedFragment()};
        for (String part : parts) {
            if (part == null) {
                continue;
            }
            for (String pair : part.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.putString(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
                }
            }
        }
        return values;
    }
}
