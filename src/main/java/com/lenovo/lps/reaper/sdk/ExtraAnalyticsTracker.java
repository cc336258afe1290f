/*
 * Provides static helpers that send page pause, page resume and user-action events to
 * AnalyticsTracker2 with an extra map of attributes, logging and swallowing any Exception. Each
 * operation has a HashMap overload and a Map overload that do the same work. The shorter overloads
 * pass null as the previous page. The Context forms use the runtime class's simple name as the
 * page.
 */
package com.lenovo.lps.reaper.sdk;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

public final class ExtraAnalyticsTracker {
    /**
     * Prevents instances, since every member is static.
     */
    private ExtraAnalyticsTracker() {
    }

    /**
     * Java picks the HashMap overloads for HashMap arguments because they are more specific. Both
     * overload families end in the same AnalyticsTracker2 call.
     */
    public static void trackPagePause(String curPage, String preActivity, HashMap extra) {
        try {
            AnalyticsTracker2.getInstance().trackPageEvent(curPage, preActivity, extra);
        } catch (Exception e) {
            Logger.error("ExtraAnalyticsTracker", "Exception when trackPagePause.", e);
        }

    }

    public static void trackPagePause(String curPage, String preActivity, Map extra) {
        try {
            AnalyticsTracker2.getInstance().trackPageEvent(curPage, preActivity, extra);
        } catch (Exception e) {
            Logger.error("ExtraAnalyticsTracker", "Exception when trackPagePause.", e);
        }

    }

    /**
     * Passes null as the previous page and keeps the argument's map type when choosing the
     * three-argument overload.
     */
    public static void trackPagePause(String curPage, HashMap extra) {
        trackPagePause(curPage, (String)null, extra);
    }

    public static void trackPagePause(String curPage, Map extra) {
        trackPagePause(curPage, (String)null, extra);
    }

    /**
     * A resume goes to trackPageView, while a pause goes to trackPageEvent.
     */
    public static void trackPageResume(String curPage, String preActivity, HashMap extra) {
        try {
            AnalyticsTracker2.getInstance().trackPageView(curPage, preActivity, extra);
        } catch (Exception e) {
            Logger.error("ExtraAnalyticsTracker", "Exception when trackPageResume.", e);
        }

    }

    public static void trackPageResume(String curPage, String preActivity, Map extra) {
        try {
            AnalyticsTracker2.getInstance().trackPageView(curPage, preActivity, extra);
        } catch (Exception e) {
            Logger.error("ExtraAnalyticsTracker", "Exception when trackPageResume.", e);
        }

    }

    public static void trackPageResume(String curPage, HashMap extra) {
        trackPageResume(curPage, (String)null, extra);
    }

    public static void trackPageResume(String curPage, Map extra) {
        trackPageResume(curPage, (String)null, extra);
    }

    /**
     * A null context throws a NullPointerException here, outside the catch of the overload that
     * this method calls.
     */
    public static void trackPause(Context context, HashMap extra) {
        trackPagePause(context.getClass().getSimpleName(), (String)null, extra);
    }

    public static void trackPause(Context context, Map extra) {
        trackPagePause(context.getClass().getSimpleName(), (String)null, extra);
    }

    public static void trackResume(Context context, HashMap extra) {
        trackPageResume(context.getClass().getSimpleName(), (String)null, extra);
    }

    public static void trackResume(Context context, Map extra) {
        trackPageResume(context.getClass().getSimpleName(), (String)null, extra);
    }

    /**
     * Sends user actions through trackUserAction with the page name and the extra map.
     */
    public static void trackUserAction(String userActionName, String pageName, HashMap extra) {
        try {
            AnalyticsTracker2.getInstance().trackUserAction(userActionName, pageName, extra);
        } catch (Exception e) {
            Logger.error("ExtraAnalyticsTracker", "Exception when trackUserAction.", e);
        }

    }

    public static void trackUserAction(String userActionName, String pageName, Map extra) {
        try {
            AnalyticsTracker2.getInstance().trackUserAction(userActionName, pageName, extra);
        } catch (Exception e) {
            Logger.error("ExtraAnalyticsTracker", "Exception when trackUserAction.", e);
        }

    }
}
