/*
 * Keeps one tracker instance that turns page views, page events, user actions, timed actions and
 * throwables into Event objects and hands them to TaskDispatcher queues as EventTask runnables.
 * start or startWithChannel must run first: initialize builds the event store and task factory and
 * marks the session initialized, then dispatchQueued opens a session, and startup tasks are
 * queued. Every event goes through sendEvent, which checks that the session is initialized and
 * that the server config enables the SDK. It then validates the event, attaches parameters,
 * resolves its priority, truncates long fields and either runs the task at once or queues it.
 * Parameters staged through addParam are shared state, and the next sendEvent call without its own
 * ParamMap takes and clears them.
 */
package com.lenovo.lps.reaper.sdk;

import android.content.Context;
import android.util.Log;

import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lps.reaper.sdk.config.LocalConfig;
import com.lenovo.lps.reaper.sdk.core.ManualConfig;
import com.lenovo.lps.reaper.sdk.core.NetworkStatus;
import com.lenovo.lps.reaper.sdk.core.SessionManager;
import com.lenovo.lps.reaper.sdk.core.UserConfig;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.db.storage.EventStore;
import com.lenovo.lps.reaper.sdk.monitor.AppMonitor;
import com.lenovo.lps.reaper.sdk.server.ServerConfig;
import com.lenovo.lps.reaper.sdk.task.DeviceInfoTask;
import com.lenovo.lps.reaper.sdk.task.EventTask;
import com.lenovo.lps.reaper.sdk.task.ServerConfigTask;
import com.lenovo.lps.reaper.sdk.task.TaskDispatcher;
import com.lenovo.lps.reaper.sdk.task.TaskFactory;
import com.lenovo.lps.reaper.sdk.task.UploadTask;
import com.lenovo.lps.reaper.sdk.util.DetectCallback;
import com.lenovo.lps.reaper.sdk.util.Logger;
import com.lenovo.lps.reaper.sdk.util.OsVersionHelper;
import com.lenovo.lps.reaper.sdk.util.Priority;
import com.lenovo.lps.reaper.sdk.util.PropertyReader;
import com.lenovo.lps.reaper.sdk.util.SdkUtils;

import java.util.Map;

public final class AnalyticsTracker2 {

    /**
     * Created eagerly when the class loads; the constructor is private, so getInstance always
     * returns this same object.
     */
    private static AnalyticsTracker2 INSTANCE = new AnalyticsTracker2();

    /**
     * Session singleton that supplies the page and user-action queue numbers, per-action counts
     * and durations, and the initialized flag that most entry points check before doing work.
     */
    private SessionManager sessionQueue;

    /**
     * Stays null until initialize succeeds, and initialize assigns it before marking the session
     * initialized. Methods that first check sessionQueue.isInitialized() therefore never see it
     * unset.
     */
    private TaskFactory taskFactory;

	/* sdk状态 */

    private boolean enabled, usageTracked, autoTrackEnabled;

    UserConfig userConfig;

    // 1 until start(Context) has run, then 0
    private int startState;

    /**
     * Server-side settings singleton; it decides whether the SDK is enabled, event priorities, and
     * when config or device info should be refreshed.
     */
    private ServerConfig serverConfig;

    /**
     * Re-entry guard for start and startWithChannel: a call that arrives while one of them is
     * running returns at once. It is reset in their finally blocks and by stopAndFlush.
     */
    private volatile boolean initializing;
    /**
     * Holds the components that initialize builds from appContext, namely the event store and the
     * task factory.
     */
    private final TrackerComponents settings;

    /**
     * Set only by start or startWithChannel. sendEvent reads the package name from it, and the
     * app-usage and monitor code also need it.
     */
    Context appContext;
    EventStore eventStore;

    /**
     * Parameters staged by addParam and waiting for the next event; see sendEvent for when they
     * are consumed or dropped.
     */
    private ParamMap pendingParams;

    static AnalyticsTracker2 getInstance() {
        return INSTANCE;
    }

    private AnalyticsTracker2() {
        sessionQueue = SessionManager.getInstance();
        serverConfig = ServerConfig.getInstance();

        startState = 1;

        enabled = true;
        usageTracked = false;
        autoTrackEnabled = true;

        initializing = false;

        pendingParams = new ParamMap();

        settings = TrackerComponents.getInstance();
    }

    /**
     * Marks the tracker as started through this path, which enables the session-timeout restart in
     * trackPageView, then runs the startup steps. Order matters: initialize creates eventStore
     * before dispatchQueued calls prepare on it. Any exception is logged and swallowed.
     */
    void start(Context context) {
        if (initializing) {
            return;
        }
        initializing = true;
        try {
            // Keeps the application context rather than the caller's context, so the long-lived
            // singleton does not hold a shorter-lived context.
            appContext = context.getApplicationContext();
            startState = 0;
            initialize();
            dispatchQueued();
            trackInitialEvent();
            scheduleStartupUpload();
            AppMonitor.getInstance(appContext).start();
        } catch (Exception e) {
                Logger.info(e.toString());
        } finally {
            initializing = false;
        }
    }

    /**
     * Runs only while startState is still 1, that is, before start(Context) has run. The channel
     * and input string go to ManualConfig before initialize so that the configuration holds them
     * when the components are built.
     */
    void startWithChannel(Context context, String channel, String inputStr) {
        if (initializing) {
            return;
        }
        initializing = true;
        try {
            appContext = context.getApplicationContext();
            if (startState == 1) {
                ManualConfig.getInstance(appContext).apply(channel, inputStr);

                initialize();
                dispatchQueued();
                trackInitialEvent();
                scheduleStartupUpload();
                AppMonitor.getInstance(appContext).start();
            }
        } catch (Exception e) {
                Logger.info(e.toString());
        } finally {
            initializing = false;
        }
    }

    void trackPageView(String pageName, String frameName, Map<String, String> params) {
        // The restart happens only after start(Context), because startState is 0 only then. If the
        // session has timed out, a new session opens before this page is recorded.
        if (startState == 0 && sessionQueue.isSessionTimeout()) {
            dispatchQueued();
        }
        sessionQueue.onPageView(pageName);
        ParamMap p = new ParamMap();
        if (params != null) {
            p.putExtras(params);
        }
        // Slot 2 carries the page queue number, slot 3 the optional frame name and slot 4 the
        // current user-action queue number. trackPageEvent uses the same category with value 3
        // instead of 2.0.
        p.put(2, "PAGE_QUEUE_NO",
                String.valueOf(sessionQueue.getPageQueueNo()));
        if (frameName != null) {
            p.put(3, "FRAME_PAGE", frameName);
        }
        p.put(4, "USER_ACTION_QUEUE_NO",
                String.valueOf(sessionQueue.getUserActionQueueNo()));
        sendEvent("__PAGEVIEW__", pageName, null, 2.0, null, p,
                false);
    }

    void trackPageEvent(String actionName, String pageName, Map<String, String> params) {
        ParamMap p = new ParamMap();
        if (params != null) {
            p.putExtras(params);
        }
        // The slot key is the action name itself, and its value is how many times the session has
        // counted that action.
        p.put(1, actionName,
                String.valueOf(sessionQueue.getActionCount(actionName)));
        p.put(2, "PAGE_QUEUE_NO",
                String.valueOf(sessionQueue.getPageQueueNo()));
        if (pageName != null) {
            p.put(3, "FRAME_PAGE", pageName);
        }
        sendEvent("__PAGEVIEW__", actionName, null, 3, null, p, false);
    }

    void trackUserAction(String eventCategory, String eventAction, Map<String, String> params) {
        // Registers the action before the queue number is read, so the number sent in slot 4 is
        // the one after this call.
        sessionQueue.newUserAction();
        ParamMap p = new ParamMap();
        if (params != null) {
            p.putExtras(params);
        }
        p.put(4,
                "USER_ACTION_QUEUE_NO",
                String.valueOf(sessionQueue.getUserActionQueueNo()));
        sendEvent("__NEWUA__", eventCategory,
                eventAction, 4.0, null,
                p, false);
    }

    void trackUrlDetect(String urlToDetect, String detector,
            DetectCallback callback) {

        // When both checks fail, the server-disabled warning is the one logged, because it is
        // tested first.
        if (!sessionQueue.isInitialized() || !serverConfig.isSdkEnabled()) {
            if (!serverConfig.isSdkEnabled()) {
                Logger.warning("server config analytics sdk disabled");
            } else {
                Logger.error("analytics sdk need initialize first");
            }
            return;
        }
        if (urlToDetect == null || urlToDetect.length() == 0) {
            Logger.error("detectUrl is empty");
            return;
        }
        // The detection runs on dispatcher queue 1. The callback is passed through to the task
        // created by the factory.
        TaskDispatcher.getInstance().submit(1,
                taskFactory.createUrlDetectTask(urlToDetect, detector, callback));
    }

    void trackDataWithLength(String eventAction, double dataLength) {
        if (eventAction == null || eventAction.length() == 0) {
            Logger.error("eventAction is empty");
            return;
        }
        if (dataLength < 0) {
            Logger.error("dataLength < 0");
            return;
        }

        // The label is the time the session measured since startAction for this name, and the
        // value is the data length. Negative lengths are rejected above, so a value below zero
        // never comes from this method.
        sendEvent("__DURA__", eventAction, String.valueOf(sessionQueue.getDuration(eventAction)),
                dataLength, null, null, false);
    }

    void trackData(String eventAction) {
        if (eventAction == null || eventAction.length() == 0) {
            Logger.error("eventAction is empty");
            return;
        }

        // Uses -1.0 as the value when no length is given; trackDataWithLength cannot produce a
        // negative value, so the two cases stay apart.
        sendEvent("__DURA__", eventAction, String.valueOf(sessionQueue.getDuration(eventAction)),
                -1.0, null, null, false);
    }

    void startAction(String actionName) {
        if (actionName == null || actionName.length() == 0) {
            Logger.error("eventAction is empty");
            return;
        }

        // Records the start of a timed action; trackData and trackDataWithLength later read its
        // duration by the same name.
        sessionQueue.startAction(actionName);
    }

    void addParam(int paramId, String type, String value) {
        // Staged rather than sent; attached to the next sendEvent call that gets no explicit
        // ParamMap.
        pendingParams.put(paramId, type, value);
    }

    /**
     * Returns -1 before initialization so callers can tell that case from an empty store.
     * Otherwise it returns the number of stored LV0 events plus LV1 events, for example 3 + 5 = 8.
     */
    int getEventCount() {
        if (!sessionQueue.isInitialized()) {
            Logger.error("analytics sdk need initialize first");
            return -1;
        }
        int cacheSize = eventStore.count(Priority.LV0);
        int cacheSize2 = eventStore.count(Priority.LV1);
        Logger.debug("AnalyticsTracker", "num1: " + cacheSize);
        Logger.debug("AnalyticsTracker", "num2: " + cacheSize2);
        return cacheSize + cacheSize2;
    }

    void disableTracking() {
        enabled = false;
    }

    void enableTracking() {
        enabled = true;
    }

    void setCacheSize(int size) {
        // Silently ignored before initialization, with no log line, unlike the other guarded
        // methods.
        if (!sessionQueue.isInitialized()) {
            return;
        }
        LocalConfig.getInstance().setCacheSize(size);
    }

    void sendPendingEvents(boolean sync) {
        if (!sessionQueue.isInitialized()) {
            Logger.error("analytics sdk need initialize first");
            return;
        }
        // Queues one send task for each of the two priority levels on dispatcher queue 2.
        TaskDispatcher.getInstance().submit(2, taskFactory.createSendTask(Priority.LV0, sync));
        TaskDispatcher.getInstance().submit(2, taskFactory.createSendTask(Priority.LV1, sync));
    }

    void flushQueue(boolean sync) {
        if (!sessionQueue.isInitialized()) {
            Logger.error("analytics sdk need initialize first");
            return;
        }
        // A null event with the flag set to true; with sync the task runs on the caller's thread,
        // otherwise it goes to queue 1.
        Runnable task = taskFactory.createEventTask((Event) null, true);
        if (sync) {
            ((EventTask) task).run();
        } else {
            TaskDispatcher.getInstance().submit(1, task);
        }
    }

    void stopAndFlush(boolean sync) {
        // Clears the re-entry guard so that a later start call is not skipped, flushes queued
        // events, then stops the app monitor.
        initializing = false;
        flushQueue(sync);
        AppMonitor.getInstance(appContext).stop();
    }

    void trackAppUsage() {
        // Checks the permission first and then the server throttle. The throttle is marked right
        // after the task is submitted, so a second call inside the window is rejected.
        if (!SdkUtils.hasPermission(appContext, "android.permission.PACKAGE_USAGE_STATS")) {
            Logger.error("has no permission of tracking usage data.");
            return;
        }
        if (!ServerConfig.getInstance().canTrackAppUsage()) {
            Logger.error("trackAppUsageData only can be invoked once per 12 hours.");
            return;
        }
        TaskDispatcher.getInstance().submit(0, new AppUsageTask(this));
        ServerConfig.getInstance().markAppUsageTracked();
    }

    void disableAutoTrack() {
        autoTrackEnabled = false;
    }

    void enableAutoTrack() {
        autoTrackEnabled = true;
    }

    boolean isTrackingEnabled() {
        return enabled;
    }

    boolean isAutoTrackEnabled() {
        return autoTrackEnabled;
    }

    boolean isUsageTracked() {
        return usageTracked;
    }

    void markUsageTracked() {
        usageTracked = true;
    }

    // write a log to logcat.
    private static final String TAG = "AnalyticsTrackerLog";

    /**
     * Runs only when local config enables the initial event. It then needs an initialized session
     * and an enabled SDK; otherwise it logs why it stopped.
     */
    private void trackInitialEvent() {
        if (!LocalConfig.getInstance().isInitialEventEnabled()) {
            return;
        }
        if (sessionQueue.isInitialized() && serverConfig.isSdkEnabled()) {
            Logger.status("trackInitialEvent: category=__INITIAL__");
            TaskDispatcher.getInstance().submit(1, taskFactory.createInitialEventTask(appContext));
        } else {
            if (!serverConfig.isSdkEnabled()) {
                Logger.warning("server config analytics sdk disabled");
            } else {
                Logger.error("analytics sdk need initialize first");
            }
        }
    }

    void trackEvent(String category, String action, String label, double value,
            Priority priority, ParamMap extraParams, boolean urgent) {
        sendEvent(category, action, label, value, priority, extraParams, urgent);
    }

    /**
     * Builds and dispatches one Event. On every early return the staged pendingParams are cleared,
     * so they cannot attach to a later, unrelated event.
     */
    private void sendEvent(String category, String action, String label, double value,
            Priority priority, ParamMap extraParams, boolean urgent) {

        if (!sessionQueue.isInitialized()) {
            Logger.error("analytics sdk need initialize first");
            pendingParams.clear();
            return;
        }

        // Only non-urgent events sent while online trigger the server-config refresh and the
        // device-info upload, so urgent events do no extra work.
        if (!urgent && NetworkStatus.isOnline()) {

            if (serverConfig.shouldUpdateConfig()) {
                TaskDispatcher.getInstance().submit(2, new ServerConfigTask());
            }

            if (serverConfig.shouldSendDeviceInfo()) {
                TaskDispatcher.getInstance().submit(0, new DeviceInfoTask(false));
            }
        }

        if (!serverConfig.isSdkEnabled()) {
            pendingParams.clear();
            Logger.warning("server config analytics sdk disabled");
            return;
        }

        // Event.check validates the category, action and value; a rejected event is dropped here.
        if (!Event.check(category, action, value)) {
            pendingParams.clear();
            return;
        }

        ParamMap params = null;
        // Explicit extraParams are copied and used, and pendingParams stay untouched for a later
        // event. Without explicit params, a copy of pendingParams is taken and the staged map is
        // cleared.
        if (extraParams == null) {
            if (!pendingParams.isEmpty()) {
                params = pendingParams.copy();
                pendingParams.clear();
            }
        } else {
            params = extraParams.copy();
        }

        // A priority resolved from the category and the caller's priority wins; only when that
        // gives null does the server config pick one by category and action.
        Priority p = SdkUtils.resolvePriority(category, priority);
        if (p == null) {
            p = serverConfig.getPriority(category, action);
        }

        // When an internal OS version exists, both OS version strings are added, creating the map
        // if no parameters were present.
        if (OsVersionHelper.hasInterOsVersion()) {
            if (params == null) {
                params = new ParamMap();
            }
            params.putExtra("interOsVersion", OsVersionHelper.getInterOsVersion());
            params.putExtra("extOsVersion", PropertyReader.get(
                    "ro.build.display.id",
                    "none"));
        }

        LocalConfig config = LocalConfig.getInstance();
        // Limits are 128 characters for category and action and 5120 for the label. For example, a
        // 200-character action keeps only its first 128 characters.
        category = truncateValue(category, 128);
        action = truncateValue(action, 128);
        label = truncateValue(label, 5120);
        Event event = new Event(appContext.getPackageName(), config.getAppKey(),
                category, action, label, value, config.getChannel(), config.getVersion(),
                p, params);

        if (Logger.isLogEnabled()) {
            Logger.log("AnalyticsTracker", "category = "+category+" action = "+action);
        }

        Runnable sendTask = taskFactory.createEventTask(event, false);
        // Urgent events run synchronously on the calling thread; all others go to dispatcher queue
        // 1.
        if (urgent) {
            ((EventTask) sendTask).run();
        } else {
            TaskDispatcher.getInstance().submit(1, sendTask);
        }
    }

    /**
     * Synchronized and idempotent: it returns at once if the session is already initialized.
     * setInitialized is the last step, so after a failure the session stays uninitialized and a
     * later start can try again. Exceptions are logged, not rethrown.
     */
    private synchronized void initialize() {
        try {
            if (sessionQueue.isInitialized()) {
                return;
            }
            Logger.status("analytics sdk is initializing");
            Logger.banner("----########################----");
            Logger.title("[sdk instruction]");
            Logger.info("thanks for using Avatar analytics sdk!");
            Logger.title("[log instruction]");
            Logger.info("[call] means you called the api");
            Logger.info("[status] report the analytics sdk status");
            Logger.info("[info] some useful info, for instance, the manifest config");
            Logger.info("[warning] attention please, which may cause the unexpected result");
            Logger.info("[error] something error happened, fix it");
            Logger.title("[debug instraction]");
            Logger.info("call api: showLog(true) , then you can watch the \"" +
                    TAG + "\" Tag for debug infomation.");
            Logger.banner("----########################----");

            settings.init(appContext);
            eventStore = settings.getEventStore();
            taskFactory = settings.getTaskFactory();

            // A disabled local config turns off the tracking flag that isTrackingEnabled reports.
            if (!LocalConfig.getInstance().isEnabled()) {
                enabled = false;
            }

            if (!sessionQueue.isInitialized()) {
                Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
                // Chains to the handler that was installed before, so uncaught throwables are
                // reported as type 0 and then still reach it.
                Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandlerWrapper(this, defaultHandler));
            }

            Logger.status("initialize finished");
            sessionQueue.setInitialized();
        } catch (Exception e) {
            Logger.error("error occured when initital. check configuration please.");
            Log.e(TAG, "[error]");
            String err = e.getMessage() == null ? "" : e.getMessage();
            if (Logger.isDebugEnabled()) {
                Log.e(TAG, err, e);
            } else {
                Log.e(TAG, err);
            }
            Logger.error("AnalyticsTracker", e.getMessage(), e);
        }
    }

    private void dispatchQueued() {
        // Prepares the store, queues a StartupTask on queue 3, then starts a new session in the
        // session manager.
        eventStore.prepare();
        TaskDispatcher.getInstance().submit(3, new StartupTask(this));
        sessionQueue.startSession();
    }

    /**
     * Null values pass through unchanged; longer strings are cut to the first maxCharCount
     * characters.
     */
    private String truncateValue(String value, int maxCharCount) {
        try {
            if (value != null && value.length() > maxCharCount) {
                Log.e("AnalyticsTracker",
                        "Each length of parameters value should less than 128 character, or will be CUT");
                value = value.substring(0, maxCharCount);
            }
        } catch (Exception i) {
        }
        return value;
    }

    void reportThrowable(Throwable throwable, int type) {
        // Only types 0 (uncaught, from the exception handler) and 1 (from reportError) are
        // accepted; other types return without a log line.
        if (throwable == null || (type != 0 && type != 1)) {
            if (throwable == null) {
                Logger.error("throwable is null");
            }
            return;
        }

        // walk down to the root cause
        while (throwable != null && throwable.getCause() != null) {
            throwable = throwable.getCause();
        }
        if (throwable == null) {
            return;
        }
        String label;
        String className = throwable.getClass().getName();
        String exMessage = throwable.getMessage();
        if (className.length() == 0) {
            return;
        }
        StringBuilder actionBuilder = new StringBuilder(4096);
        // The label is the message followed by one line per stack frame, written as class.method()
        // file:line.
        actionBuilder.append(exMessage).append("\n");
        StackTraceElement stes[] = throwable.getStackTrace();
        for (StackTraceElement se : stes) {
            actionBuilder.append(se.getClassName()).append(".").append(se.getMethodName()).append("() ")
                    .append(se.getFileName()).append(":").append(se.getLineNumber()).append("\n");
        }
        // Caps the label at 4096 characters; a 5000-character trace keeps its first 4096.
        // sendEvent's 5120 limit then leaves it unchanged.
        if (actionBuilder.length() >= 4096) {
            label = actionBuilder.toString().substring(0, 4096);
        } else {
            label = actionBuilder.toString();
        }

        // Sent at LV0 with the type as its value, so uncaught throwables and reported ones are
        // recorded as 0.0 and 1.0.
        sendEvent("__THROWABLE__", className, label, type, Priority.LV0, null, false);
    }

    void reportError(Throwable ex) {
        reportThrowable(ex, 1);
    }

    void sendDeviceInfo(boolean urgent) {
        // Works only while online, and the urgent flag is passed on to DeviceInfoTask; when
        // offline it just logs a warning.
        if (NetworkStatus.isOnline()) {
            TaskDispatcher.getInstance().submit(0, new DeviceInfoTask(urgent));
        } else {
            Logger.warning("network is offline");
        }
    }

    /**
     * Uploads on a new thread instead of a dispatcher queue. With ignoreFlag the upload runs
     * regardless of the server upload list; without it, a null or empty list skips the upload.
     */
    void uploadEvents(boolean ignoreFlag) {
        if (NetworkStatus.isOnline()) {
            Thread thread;
            if (ignoreFlag) {
                thread = new Thread(new UploadTask(appContext, true));
            } else {
                if (ServerConfig.getInstance().getUploadList() == null
                        || ServerConfig.getInstance().getUploadList().size() <= 0) {
                    return;
                }
                thread = new Thread(new UploadTask(appContext, false));
            }
            thread.start();
        } else {
            Logger.status("network is offline");
        }
    }

    private void scheduleStartupUpload() {
        int reportPolicy = LocalConfig.getInstance().getReportPolicy();
        int serverPolicy = ServerConfig.getInstance().getReportPolicy();
        // A server policy of 1 always schedules the upload. A server policy of -1 defers to the
        // local policy, so server -1 with local 1 schedules it, while server 0 with local 1 does
        // not.
        if (serverPolicy == 1
                || (serverPolicy == -1 && reportPolicy == 1)) {
            TaskDispatcher.getInstance().submit(3, taskFactory.createStartupUploadTask());
        }
    }
}
