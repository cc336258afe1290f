package com.lenovo.leos.cloud.lcp.common.httpclient;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.uss.push.PsPushUserData;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Facts about the sign-in state, for diagnosing refused (401) requests.
 */
public final class AuthorizationUtil {
    /** The package of the phone's account app. */
    static final String LENOVO_ID_PACKAGE = "com.lenovo.lsf";

    private AuthorizationUtil() {
    }

    /** The installed account app's version name, or null when it is not installed. */
    public static String getLenovoIdApkVersion() {
        Context context = ContextUtil.getContext();
        if (context == null) {
            return null;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(LENOVO_ID_PACKAGE, 0);
            return info.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /** The account's ticket-granting ticket as the sign-in service stored it, or null. */
    public static String getLenovoIdTgt() {
        Context context = ContextUtil.getContext();
        if (context == null) {
            return null;
        }
        return PsPushUserData.getValue(context, "LenovoUser", "TgtData");
    }

    /** The request's Authorization header value, or null when it has none. */
    public static String getAuthHeaderValue(HttpRequestBase request) {
        if (request == null) {
            return null;
        }
        Header header = request.getFirstHeader(BizURIRoller.AUTHORIZATION_HEADER);
        return header == null ? null : header.getValue();
    }
}
