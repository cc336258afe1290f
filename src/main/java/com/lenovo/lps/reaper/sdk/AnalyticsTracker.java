/*
 * Holds one eagerly created facade for the analytics SDK. Its methods log their arguments through
 * printVal and forward to the AnalyticsTracker2 singleton or to the TrackerSettings, ServerConfig,
 * TaskScheduler and OsVersionUtil singletons. The initialize variants hand the context to
 * AnalyticsTracker2 through startWithChannel or start. The setters store app identity in
 * TrackerSettings. The track methods turn pages, durations, feedback and errors into events,
 * several of them under reserved categories such as __PAGEVIEW__, __DURA__ and __FEEDBACK__. Most
 * methods catch and log any Exception. The plain setters, the enable and disable toggles and
 * several query methods let exceptions reach the caller.
 */
package com.lenovo.lps.reaper.sdk;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.api.DeviceInfo;
import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lps.reaper.sdk.config.ServerConfig;
import com.lenovo.lps.reaper.sdk.setting.TrackerSettings;
import com.lenovo.lps.reaper.sdk.status.TrackerStatus;
import com.lenovo.lps.reaper.sdk.task.TaskScheduler;
import com.lenovo.lps.reaper.sdk.util.DetectType;
import com.lenovo.lps.reaper.sdk.util.Logger;
import com.lenovo.lps.reaper.sdk.util.OsVersionUtil;
import com.lenovo.lps.reaper.sdk.util.Priority;

import java.util.Map;

public final class AnalyticsTracker {
    /**
     * Created when the class loads, so getInstance needs no locking and never returns null.
     */
    private static AnalyticsTracker instance = new AnalyticsTracker();

    /**
     * Returns the server-supplied value for key from ServerConfig. If no AnalyticsTracker2
     * instance exists, the method throws a NullPointerException on purpose, and the catch turns it
     * into a null return, the same result as any other lookup failure.
     */
    public Object getOnlineConfiguration(String key) {
        Logger.debug("getOnlineConfiguration key=" + this.printVal(key));

        try {
            AnalyticsTracker2 tracker = AnalyticsTracker2.getInstance();
            if(tracker == null) {
                throw new NullPointerException();
            } else {
                return ServerConfig.getInstance().getConfig(key);
            }
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when get online configuration.", e);
            return null;
        }
    }

    /**
     * Uses the same guard as getOnlineConfiguration, but returns -1 on failure, so callers must
     * treat -1 as "no update time" and not as a timestamp.
     */
    public long getOnlineConfigurationUpdateTimeInMills() {
        Logger.debug("getOnlineConfigurationUpdateTimeInMills");

        try {
            AnalyticsTracker2 tracker = AnalyticsTracker2.getInstance();
            if(tracker == null) {
                throw new NullPointerException();
            } else {
                return ServerConfig.getInstance().getUpdateTime();
            }
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when get online configuration update time.", e);
            return -1L;
        }
    }

    /**
     * This setter has no catch. The NullPointerException thrown when AnalyticsTracker2 has no
     * instance reaches the caller. setAppToken, setAppVersionCode, setAppVersionName,
     * setInterOsVersion, setLocalServerUrl and showLog follow the same pattern.
     */
    public void setAppChannel(String appChannel) {
        Logger.debug("setAppChannel: appChannel=" + this.printVal(appChannel));
        AnalyticsTracker2 tracker = AnalyticsTracker2.getInstance();
        if(tracker == null) {
            throw new NullPointerException();
        } else {
            TrackerSettings.getInstance().setAppChannel(appChannel);
        }
    }

    public void setAppToken(String appToken) {
        Logger.debug("setAppToken: appToken=" + this.printVal(appToken));
        AnalyticsTracker2 tracker = AnalyticsTracker2.getInstance();
        if(tracker == null) {
            throw new NullPointerException();
        } else {
            TrackerSettings.getInstance().setAppToken(appToken);
        }
    }

    public void setAppVersionCode(int appVersionCode) {
        Logger.debug("appVersionCode: appVersionCode=" + appVersionCode);
        AnalyticsTracker2 tracker = AnalyticsTracker2.getInstance();
        if(tracker == null) {
            throw new NullPointerException();
        } else {
            TrackerSettings.getInstance().setAppVersionCode(appVersionCode);
        }
    }

    public void setAppVersionName(String appVersionName) {
        Logger.debug("appVersionName: appVersionName=" + this.printVal(appVersionName));
        AnalyticsTracker2 tracker = AnalyticsTracker2.getInstance();
        if(tracker == null) {
            throw new NullPointerException();
        } else {
            TrackerSettings.getInstance().setAppVersionName(appVersionName);
        }
    }

    public void setInterOsVersion(boolean flag) {
        AnalyticsTracker2 tracker = AnalyticsTracker2.getInstance();
        if(tracker == null) {
            throw new NullPointerException();
        } else {
            OsVersionUtil.setInterOsVersion(flag);
        }
    }

    public void setLocalServerUrl(String localServerUrl) {
        AnalyticsTracker2 tracker = AnalyticsTracker2.getInstance();
        if(tracker == null) {
            throw new NullPointerException();
        } else {
            TrackerSettings.getInstance().setLocalServerUrl(localServerUrl);
        }
    }

    /**
     * Stores userId together with its class in TrackerSettings. Failures, including the case where
     * no tracker exists, are only logged. The one-argument setUserId overloads below all end here
     * with the class LenovoID.
     */
    public void setUserId(String userId, String userIdClass) {
        Logger.debug("setUserId: userId=" + this.printVal(userId) + " userIdClass=" + this.printVal(userIdClass));

        try {
            AnalyticsTracker2 tracker = AnalyticsTracker2.getInstance();
            if(tracker == null) {
                throw new NullPointerException();
            } else {
                TrackerSettings.getInstance().setUserId(userId, userIdClass);
            }
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when setUserId.", e);
        }
    }

    public void showLog(boolean enableLog) {
        AnalyticsTracker2 tracker = AnalyticsTracker2.getInstance();
        if(tracker == null) {
            throw new NullPointerException();
        } else {
            Logger.setShowLog(enableLog);
        }
    }

    /**
     * Records a page view as a __PAGEVIEW__ event with value 1.0 and no label, priority or params.
     * There is no try, so exceptions from AnalyticsTracker2 reach the caller.
     */
    public void trackActivity(String pageName) {
        AnalyticsTracker2.getInstance().trackEvent("__PAGEVIEW__", pageName, (String)null, 1.0D, (Priority)null, (ParamMap)null, false);
    }

    /**
     * Sends an event with value 0.0 and no label. The last argument is false here;
     * trackEventBySync is the only method that passes true.
     */
    public void trackEvent(String category, String action) {
        try {
            Logger.debug("trackEvent: category=" + this.printVal(category));
            AnalyticsTracker2.getInstance().trackEvent(category, action, (String)null, 0.0D, (Priority)null, (ParamMap)null, false);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when trackEvent.", e);
        }

    }

    /**
     * Same as the five-argument trackEvent, except that the last argument to
     * AnalyticsTracker2.trackEvent is true; the int value is widened to double.
     */
    public void trackEventBySync(String category, String action, String label, int value, ParamMap paramMap) {
        try {
            Logger.debug("trackEventBySync: category=" + this.printVal(category));
            AnalyticsTracker2.getInstance().trackEvent(category, action, label, (double)value, (Priority)null, paramMap, true);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when trackEvent.", e);
        }

    }

    /**
     * Reports a duration as a __DURA__ event. The action fills the action slot, the duration as a
     * decimal string fills the label, and dataLength becomes the value. Empty actions, negative
     * lengths and negative durations are logged as warnings and dropped, with length checked
     * before duration. For example, action "load", length 2048 and duration 350 send label "350"
     * and value 2048.0.
     */
    public void trackEventDuration(String eventAction, double dataLength, long duration) {
        Logger.debug("trackEventDuration: eventAction=" + this.printVal(eventAction));

        try {
            AnalyticsTracker2 tracker = AnalyticsTracker2.getInstance();
            if(tracker == null) {
                throw new NullPointerException();
            } else if(eventAction != null && eventAction.length() != 0) {
                if(dataLength < 0.0D) {
                    Logger.warn("dataLength < 0");
                } else if(duration < 0L) {
                    Logger.warn("duration < 0");
                } else {
                    tracker.trackEvent("__DURA__", eventAction, String.valueOf(duration), dataLength, (Priority)null, (ParamMap)null, false);
                }
            } else {
                Logger.warn("eventAction is empty");
            }
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when track event duration.", e);
        }

    }

    /**
     * Schedules an InstalledAppsTask, with first argument 0, only when ServerConfig allows it,
     * then marks the tracking done so later calls are refused until ServerConfig allows it again.
     * The log text describes this limit as daily. The mark is set after scheduling, so if
     * scheduling throws, the mark stays unset.
     */
    public void trackInstalledApps(boolean isGPSLocation) {
        Logger.debug("trackInstalledApps");

        try {
            AnalyticsTracker2 tracker = AnalyticsTracker2.getInstance();
            if(tracker == null) {
                throw new NullPointerException();
            } else if(!ServerConfig.getInstance().canTrackInstalledApps()) {
                Logger.info("trackInstalledApps only can be invoked once per day.");
            } else {
                TaskScheduler.getInstance().schedule(0, new InstalledAppsTask(tracker, isGPSLocation));
                ServerConfig.getInstance().markInstalledAppsTracked();
            }
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when trackInstalledApps.", e);
        }

    }

    /**
     * Sends a category and action event that carries paramMap, with value 0.0 and no label.
     */
    public void trackEvent(String category, String action, ParamMap paramMap) {
        try {
            Logger.debug("trackEvent: category=" + this.printVal(category));
            AnalyticsTracker2.getInstance().trackEvent(category, action, (String)null, 0.0D, (Priority)null, paramMap, false);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when trackEvent.", e);
        }

    }

    /**
     * Sends a labelled event whose int value goes out as a double, without params.
     */
    public void trackEvent(String category, String action, String label, int value) {
        try {
            Logger.debug("trackEvent: category=" + this.printVal(category));
            AnalyticsTracker2.getInstance().trackEvent(category, action, label, (double)value, (Priority)null, (ParamMap)null, false);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when trackEvent.", e);
        }

    }

    /**
     * Sends -1.0 as the value. The three-argument form can never send that number, because it
     * drops negative lengths. Only empty actions and negative durations are dropped here.
     */
    public void trackEventDuration(String eventAction, long duration) {
        Logger.debug("trackEventDuration: eventAction=" + this.printVal(eventAction));

        try {
            AnalyticsTracker2 tracker = AnalyticsTracker2.getInstance();
            if(tracker == null) {
                throw new NullPointerException();
            } else if(eventAction != null && eventAction.length() != 0) {
                if(duration < 0L) {
                    Logger.warn("duration < 0");
                } else {
                    tracker.trackEvent("__DURA__", eventAction, String.valueOf(duration), -1.0D, (Priority)null, (ParamMap)null, false);
                }
            } else {
                Logger.warn("eventAction is empty");
            }
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when trackEventDuration.", e);
        }

    }

    /**
     * Full event form with label, widened value and params, but with a null priority.
     */
    public void trackEvent(String category, String action, String label, int value, ParamMap paramMap) {
        try {
            Logger.debug("trackEvent: category=" + this.printVal(category));
            AnalyticsTracker2.getInstance().trackEvent(category, action, label, (double)value, (Priority)null, paramMap, false);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when trackEvent.", e);
        }

    }

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * Returns the text "null" for a null string, for use in log messages; any other string is
     * returned unchanged.
     */
    private String printVal(String val) {
        return null == val?"null":val;
    }

    /**
     * Returns AnalyticsTracker2's event count, or -1 if the call throws, so -1 means failure, not
     * an empty queue.
     */
    public int countEvent() {
        Logger.debug("countEvent");

        try {
            return AnalyticsTracker2.getInstance().getEventCount();
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when countEvent.", e);
            return -1;
        }
    }

    /**
     * Not wrapped in try, so failures from AnalyticsTracker2 reach the caller. The same holds for
     * enableReport and both TransferOnly toggles.
     */
    public void disableReport() {
        Logger.debug("disableReport");
        AnalyticsTracker2.getInstance().disableTracking();
    }

    /**
     * Calls disableAutoTrack, not disableTracking. The TransferOnly names pair with the AutoTrack
     * calls here, in enableTransferOnly and in isPremitTransferOnly.
     */
    public void disableTransferOnly() {
        AnalyticsTracker2.getInstance().disableAutoTrack();
    }

    /**
     * Sends pending events with false; dispatchNow does the same with true.
     */
    public void dispatch() {
        Logger.debug("dispatch");

        try {
            AnalyticsTracker2.getInstance().sendPendingEvents(false);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when dispatch.", e);
        }

    }

    public void dispatchNow() {
        Logger.debug("dispatchNow");

        try {
            AnalyticsTracker2.getInstance().sendPendingEvents(true);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when dispatch.", e);
        }

    }

    /**
     * The two dispatch methods differ only in the flag: uploadEvents(false) here,
     * uploadEvents(true) in dispatchStandAloneAppData.
     */
    public void dispatchOtherAppData() {
        Logger.debug("dispatchOtherAppData");

        try {
            AnalyticsTracker2.getInstance().uploadEvents(false);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when dispatch other app data.", e);
        }

    }

    public void dispatchStandAloneAppData() {
        Logger.debug("dispatchStandAloneAppData");

        try {
            AnalyticsTracker2.getInstance().uploadEvents(true);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when dispatch stand alone app data.", e);
        }

    }

    public void enableReport() {
        Logger.debug("enableReport");
        AnalyticsTracker2.getInstance().enableTracking();
    }

    public void enableTransferOnly() {
        AnalyticsTracker2.getInstance().enableAutoTrack();
    }

    /**
     * Passes the flag unchanged to flushQueue and only logs errors.
     */
    public void forceFlush(boolean forceFlush) {
        try {
            AnalyticsTracker2.getInstance().flushQueue(forceFlush);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "force flush.", e);
        }

    }

    /**
     * forceUpdateOnlineConfiguration and updateOnlineConfiguration both call sendDeviceInfo, with
     * true here and false there.
     */
    public void forceUpdateOnlineConfiguration() {
        Logger.debug("forceUpdateOnlineConfiguration");

        try {
            AnalyticsTracker2.getInstance().sendDeviceInfo(true);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when update online configuration.", e);
        }

    }

    /**
     * Reads directly from TrackerSettings, with no tracker check and no catch.
     */
    public String getApplicationToken() {
        return TrackerSettings.getInstance().getAppToken();
    }

    public String getChannel() {
        String channel = TrackerSettings.getInstance().getChannel();
        Logger.debug("getChannel: channel=" + channel);
        return channel;
    }

    /**
     * Returns null if TrackerSettings throws while building the device info.
     */
    public DeviceInfo getDeviceInfo(Context context) {
        Logger.debug("getDeviceInfo");

        try {
            return TrackerSettings.getInstance().getDeviceInfo(context);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when get device info.", e);
            return null;
        }
    }

    /**
     * Calls startWithChannel with a null device ID and a null ID type. initializeWithDeviceID
     * makes the same call with the caller's values.
     */
    public void initialize(Context context) {
        try {
            Logger.debug("sdk initialize");
            AnalyticsTracker2.getInstance().startWithChannel(context, (String)null, (String)null);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when initialize.", e);
        }

    }

    /**
     * Synchronized, so calls to the synchronized initialize overloads run one after another.
     * setAppToken runs after initialize and has no catch, so its NullPointerException reaches the
     * caller if no AnalyticsTracker2 instance exists.
     */
    public synchronized void initialize(Context context, String appToken, int versionCode) {
        this.initialize(context);
        this.setAppToken(appToken);
    }

    /**
     * Same as the token overload, then also stores the channel. Both setters run only after
     * initialize.
     */
    public synchronized void initialize(Context context, String appToken, String channel) {
        this.initialize(context);
        this.setAppToken(appToken);
        this.setAppChannel(channel);
    }

    public void initializeWithDeviceID(Context context, String deviceID, String deviceIDType) {
        try {
            Logger.debug("sdk initialize");
            AnalyticsTracker2.getInstance().startWithChannel(context, deviceID, deviceIDType);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when initialize.", e);
        }

    }

    /**
     * isPermitReportData, isPremitTransferOnly and isStopReportData read the tracking, auto-track
     * and usage-tracked flags. isStopReportData reads the flag that stopEventReport sets through
     * markUsageTracked.
     */
    public boolean isPermitReportData() {
        return AnalyticsTracker2.getInstance().isTrackingEnabled();
    }

    public boolean isPremitTransferOnly() {
        return AnalyticsTracker2.getInstance().isAutoTrackEnabled();
    }

    public boolean isStopReportData() {
        return AnalyticsTracker2.getInstance().isUsageTracked();
    }

    public boolean isTrackerInitialized() {
        return TrackerStatus.getInstance().isInitialized();
    }

    /**
     * Asks ServerConfig whether the category and action pair should be reported, always passing
     * 0.0 as the value.
     */
    public boolean needReport(String category, String action) {
        return ServerConfig.getInstance().needReport(category, action, 0.0D);
    }

    /**
     * Forwards type to AnalyticsTracker2.setCacheSize and logs failures.
     */
    public void sendType(int type) {
        try {
            AnalyticsTracker2.getInstance().setCacheSize(type);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "sendType.", e);
        }

    }

    /**
     * Stores the name first, then the code, through the guarded setters. Each setter throws if no
     * AnalyticsTracker2 instance exists, so a failure on the name skips the code.
     */
    public void setAppVersion(String appVersionName, int appVersionCode) {
        Logger.debug("appVersionName: appVersionName=" + this.printVal(appVersionName) + " appVersionCode=" + appVersionCode);
        this.setAppVersionName(appVersionName);
        this.setAppVersionCode(appVersionCode);
    }

    /**
     * Forwards bit, key and value unchanged to addParam, without a catch.
     */
    public void setParam(int bit, String key, String value) {
        AnalyticsTracker2.getInstance().addParam(bit, key, value);
    }

    /**
     * The value -1 means "no user" and is stored as a null ID. Any other value becomes its decimal
     * string; for example, 12345 becomes "12345". Both cases use the class LenovoID.
     */
    public void setUserId(long lenovoUserId) {
        Logger.debug("setUserId: lenovoUserId=" + lenovoUserId);
        String uid = lenovoUserId == -1L ? null : String.valueOf(lenovoUserId);
        this.setUserId(uid, "LenovoID");
    }

    public void setUserId(String userID) {
        this.setUserId(userID, "LenovoID");
    }

    public void shutdown() {
    }

    /**
     * Starts the tracker through start(context) instead of startWithChannel, and logs errors.
     */
    public void smartInitialize(Context context) {
        try {
            Logger.debug("sdk smartInitialize");
            AnalyticsTracker2.getInstance().start(context);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when smartInitialize.", e);
        }

    }

    public void stopEventReport() {
        Logger.debug("stopeventreporting");
        AnalyticsTracker2.getInstance().markUsageTracked();
    }

    /**
     * Asks AnalyticsTracker2 to record app usage and logs errors.
     */
    public void trackAppUsageData() {
        Logger.debug("trackAppUsageData");

        try {
            AnalyticsTracker2.getInstance().trackAppUsage();
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when trackAppUsageData.", e);
        }

    }

    /**
     * A null or empty domain is logged as a warning and dropped. Otherwise the domain and its
     * result are recorded as a DetectType.Domain check. trackHttpDetectEvent has no such empty
     * check.
     */
    public void trackDomainDetectEvent(String testDomain, String testDomainResult) {
        try {
            Logger.debug("trackDomainDetectEvent: testDomain=" + this.printVal(testDomain));
            if(testDomain != null && testDomain.length() != 0) {
                AnalyticsTracker2.getInstance().trackUrlDetect(testDomain, testDomainResult, DetectType.Domain);
            } else {
                Logger.warn("testDomain is empty");
            }
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when trackDomainDetectEvent.", e);
        }

    }

    /**
     * Any priority other than 0 maps to LV1. For example, 0 gives LV0, while 1, 2 and -1 all give
     * LV1.
     */
    public void trackEvent(String category, String action, String label, int value, int priority, ParamMap paramMap) {
        try {
            Logger.debug("trackEvent: category=" + this.printVal(category));
            Priority level = priority == 0?Priority.LV0:Priority.LV1;
            AnalyticsTracker2.getInstance().trackEvent(category, action, label, (double)value, level, paramMap, false);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when trackEvent.", e);
        }

    }

    /**
     * Pairs with trackEventEnd: this method hands the action name to startAction, and
     * trackEventEnd passes the same name to trackData or trackDataWithLength.
     */
    public void trackEventBegin(String eventAction) {
        Logger.debug("trackEventBegin: eventAction=" + this.printVal(eventAction));

        try {
            AnalyticsTracker2.getInstance().startAction(eventAction);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when trackEventBegin.", e);
        }

    }

    public void trackEventEnd(String eventAction) {
        Logger.debug("trackEventEnd: eventAction=" + this.printVal(eventAction));

        try {
            AnalyticsTracker2.getInstance().trackData(eventAction);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when trackEventEnd.", e);
        }

    }

    /**
     * Same end call as above, but with a data length, through trackDataWithLength.
     */
    public void trackEventEnd(String eventAction, double dataLength) {
        Logger.debug("trackEventEnd: eventAction=" + this.printVal(eventAction));

        try {
            AnalyticsTracker2.getInstance().trackDataWithLength(eventAction, dataLength);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when trackEventEnd.", e);
        }

    }

    /**
     * Sends feedback as a __FEEDBACK__ event, with the message as the action and value 1, through
     * the guarded four-argument trackEvent.
     */
    public void trackFeedback(String message) {
        Logger.debug("trackFeedback: " + this.printVal(message));
        this.trackEvent("__FEEDBACK__", message, (String)null, 1);
    }

    public void trackHttpDetectEvent(String testHttpUri, String testHttpResult) {
        try {
            Logger.debug("trackHttpDetectEvent: testHttpUri=" + this.printVal(testHttpUri));
            AnalyticsTracker2.getInstance().trackUrlDetect(testHttpUri, testHttpResult, DetectType.Http);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when trackHttpDetectEvent.", e);
        }

    }

    /**
     * Records a pause with no previous page. Both pause overloads end in trackPageEvent with a
     * null extra map; ExtraAnalyticsTracker passes a real map.
     */
    public void trackPagePause(String curPage) {
        Logger.debug("trackPagePause: pageName=" + this.printVal(curPage));
        this.trackPagePause(curPage, (String)null);
    }

    public void trackPagePause(String curPage, String preActivity) {
        Logger.debug("trackPagePause: pageName=" + this.printVal(curPage) + " framePageName=" + this.printVal(preActivity));

        try {
            AnalyticsTracker2.getInstance().trackPageEvent(curPage, preActivity, (Map)null);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when trackPagePause.", e);
        }

    }

    public void trackPageResume(String curPage) {
        Logger.debug("trackPageResume: pageName=" + this.printVal(curPage));
        this.trackPageResume(curPage, (String)null);
    }

    /**
     * A resume goes to trackPageView, the counterpart of the trackPageEvent call used for pause.
     */
    public void trackPageResume(String curPage, String preActivity) {
        Logger.debug("trackPageResume: pageName=" + this.printVal(curPage) + " framePageName=" + this.printVal(preActivity));

        try {
            AnalyticsTracker2.getInstance().trackPageView(curPage, preActivity, null);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when trackPageResume.", e);
        }

    }

    /**
     * Uses the runtime class's simple name as the page name; a MainActivity context, for example,
     * gives "MainActivity". A null context throws before any catch is reached.
     */
    public void trackPause(Context context) {
        Logger.debug("trackPause");
        this.trackPagePause(context.getClass().getSimpleName(), (String)null);
    }

    public void trackResume(Context context) {
        Logger.debug("trackResume");
        this.trackPageResume(context.getClass().getSimpleName(), (String)null);
    }

    /**
     * The debug log reads the throwable before the try, so a null throwable throws a
     * NullPointerException to the caller instead of being logged.
     */
    public void trackThrowable(Throwable throwable) {
        Logger.debug("trackThrowable: message=" + this.printVal(throwable.getClass().getSimpleName()) + ":" + this.printVal(throwable.getMessage()));

        try {
            AnalyticsTracker2.getInstance().reportError(throwable);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when trackThrowable.", e);
        }

    }

    public void trackUserAction(String userActionName) {
    }

    /**
     * Records the action with its page name and no extra map.
     */
    public void trackUserAction(String userActionName, String pageName) {
        Logger.debug("trackUserAction: userActionName=" + this.printVal(userActionName) + " pageName=" + this.printVal(pageName));

        try {
            AnalyticsTracker2.getInstance().trackUserAction(userActionName, pageName, null);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when trackUserAction.", e);
        }

    }

    /**
     * Calls stopAndFlush with isClearCache unchanged and only logs errors.
     */
    public void unInitialize(boolean isClearCache) {
        try {
            Logger.debug("sdk unInitialize");
            AnalyticsTracker2.getInstance().stopAndFlush(isClearCache);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when unInitialize.", e);
        }

    }

    public void updateOnlineConfiguration() {
        Logger.debug("updateOnlineConfiguration");

        try {
            AnalyticsTracker2.getInstance().sendDeviceInfo(false);
        } catch (Exception e) {
            Logger.error("AnalyticsTracker", "Exception when update online configuration.", e);
        }

    }
}
