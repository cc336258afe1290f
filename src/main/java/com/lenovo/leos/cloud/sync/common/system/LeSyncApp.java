/*
 * Process-wide Application that sets up the app's shared services at startup: dependency
 * injection, logging, settings bridges, the database, the cloud-disk filesystem, the HTTP facade,
 * activity lifecycle tracking and broadcast receivers. Background task restarts run at startup
 * only when stored settings flags allow them. The class also acts as a subject: media-store
 * changes seen by its content observer are passed to registered observers, and the outcome is
 * stored in the refresh flag. The static helpers initConfig, initMiitSdk and addHttpCommonParams
 * are left for other code to call later.
 */
package com.lenovo.leos.cloud.sync.common.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.activeandroid.ActiveAndroid;
import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.img.LaxImage;
import com.lenovo.base.lib.net.HTTPRequest;
import com.lenovo.base.lib.uss.PsDeviceInfo;
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.AppLifeUtil;
import com.lenovo.leos.cloud.lcp.common.TaskUtils;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpClientFactory;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.common.util.LeAppOpsManager;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.PhotoSettingManager;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.CommonServiceUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LCPOptions;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.UIv5.AppModelsKt;
import com.lenovo.leos.cloud.sync.UIv5.V5MainData;
import com.lenovo.leos.cloud.sync.UIv5.util.V5Misc;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IObserver;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.ISubject;
import com.lenovo.leos.cloud.sync.clouddisk.interceptor.DeviceRegisterInterceptor;
import com.lenovo.leos.cloud.sync.common.auto.FirstNotifyBroadcastReceiver;
import com.lenovo.leos.cloud.sync.common.auto.LenovoUserStatusReceiver;
import com.lenovo.leos.cloud.sync.common.auto.StartBghelper;
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoBackupTask;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.ImeiHelper;
import com.lenovo.leos.cloud.sync.common.util.MiitHelper;
import com.lenovo.leos.cloud.sync.common.util.PlatformUtil;
import com.lenovo.leos.cloud.sync.common.util.RestartFailedTaskUtil;
import com.lenovo.leos.cloud.sync.common.util.SettingsConfigUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.disk.task.DiskTaskHolder;
import com.lenovo.leos.cloud.sync.sdcard.activity.RestoreConfirmActivity;
import com.lenovo.leos.cloud.sync.settings.activity.PasswordProtectActivity;
import com.lenovo.leos.cloud.sync.settings.util.DeskBroadcastReceiver;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.lenovo.leos.cloud.v5track.V5TraceEx;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.syteza.cloudservice.sync.JobSyncService;
import com.syteza.filemanager.sync.LcgFS;
import com.syteza.net.OkHttpFacade;
import com.syteza.net.cache.CacheMode;
import com.syteza.net.cookie.CookieJarImpl;
import com.syteza.net.cookie.DBCookieStore;
import com.syteza.net.interceptor.HttpLoggingInterceptor;
import com.syteza.net.model.HttpParams;
import com.syteza.net.utils.HttpsUtils;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.koin.android.java.KoinAndroidApplication;
import org.koin.core.KoinApplication;
import org.koin.core.context.ContextFunctionsKt;
import org.koin.core.context.GlobalContext;
import org.koin.core.logger.Level;

public class LeSyncApp extends MultiDexApplication implements HTTPRequest.UserAgentListener, ISubject {

    private static final String TAG = "LeSyncApp";
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes of memory cache for the image loader.
     */
    private static final int MAX_MEMORY_CACHE_SIZE = 50 * 1024 * 1024;
    /**
     * Set before initConfig does any work, so a later call returns early; this holds for the
     * lifetime of the process.
     */
    private static volatile boolean hadInit = false;

    /**
     * Created in initCloudDisk before the content observer can fire. Structural changes happen
     * under this object's lock, and notifyObservers iterates a copy.
     */
    protected ArrayList<IObserver> mObservers;
    protected ContentObserver mContentObserver;
    /**
     * Written by every activity resume and read by the next pause to compute the time spent on the
     * page.
     */
    long startT = 0;
    /**
     * The receiver fields keep their instances so that registerRecevier creates each one only
     * once.
     */
    DeskBroadcastReceiver desktopBroadcastReceiver = null;
    FirstNotifyBroadcastReceiver firstNotifyBroadcastReceiver = null;
    LenovoUserStatusReceiver mLenovoUserStatusReceiver = null;
    com.lenovo.leos.cloud.lcp.sync.modules.common.auto.LenovoUserStatusReceiver extraLenovoUserStatusReceiver = null;
    /**
     * Set by notifyObservers: true when no observer reported that it handled the last media
     * change.
     */
    private boolean mRefresh = false;

    public boolean isRefresh() {
        return mRefresh;
    }

    public void setRefresh(boolean refresh) {
        mRefresh = refresh;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ContextUtil.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PlatformUtil.disableShareIfNeed(this);

        /*
         * v5 start
         */
        KoinApplication koin = KoinAndroidApplication.create(this, Level.NONE).modules(AppModelsKt.getAppModule());
        // Koin is started first so that modules resolved during the rest of startup are available.
        ContextFunctionsKt.startKoin(new GlobalContext(), koin);

        V5TraceEx.INSTANCE.getProcessKey();
        TheApp.init(this);
        LogUtil.init(this);
        V5Misc.logStart();

        notifyAppStoreIfNeed();
        StartBghelper.startFilemanager(this);

        // Stores the inverse of the saved flag; with the default false, the field becomes true.
        LenovoIDApi.getCustomBean(this, "contact.cloud.lps.lenovo.com").is_contect_apk = !SettingTools
                .readBoolean("V54_WE_CHAT_AUTHENTICATE", false);

        SettingsConfigUtil configUtil = SettingsConfigUtil.INSTANCE;
        SyncSwitcherManager.setBridgeInterface(configUtil);
        SettingTools.setBridgeInterface(configUtil);

        initDB();

        initCloudDisk();
        RestoreConfirmActivity.DEL_SD_APP_NOTIFY = true;
        // Runtime settings and the service registration sit inside a try block, so an exception
        // there is printed and startup continues; the track service below is set outside it and is
        // always registered.
        try {

            initRuntimeEnviroment();
            LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        } catch (Exception e) {
            e.printStackTrace();
        }

        LcpConfigHub.init().setTrackService(TrackServiceImpl.getInstance());

        boolean is_syssync_set_first = SettingTools.readBoolean("system_paramter_get",
                false);

        boolean[] privacyAccepted = new boolean[1];

        privacyAccepted[0] = SettingTools.readBoolean("PRIVACY_DIALOG", false);

        // The five restart and scheduling calls run only when no background-data confirmation is
        // pending and both stored flags are true; otherwise none of them runs at startup.
        if (!BackgroundDataTools.isNeedConfirm()) {
            if (is_syssync_set_first && privacyAccepted[0]) {
                TaskUtils.restartDropTasksByAccident(this);

                RestartFailedTaskUtil.restartFailedTaskByWifi(getApplicationContext());

                AutoBackupTask.getIntance(this).tryToAutoBackPhoto();

                JobSyncService.Companion.scheduleWork(this);

                BackgroundDataTools.CTAImeiForceInit();

            }
        }

        activityLifecycleListen();

        // Special ROM
        if (Devices.getZuiVersion() != -1) {
            // Runs only when Devices.getZuiVersion() returns something other than -1.
            CommonServiceUtil.scanSerivces();
        }

        registerRecevier();
        // From here on, HTTPRequest obtains its user agent through onGetUserAgent on this object.
        HTTPRequest.setUserAgentListener(this);

    }

    /**
     * The scan package is set before initialize so ActiveAndroid looks for models under that
     * package. Any exception is logged and swallowed, so startup continues even if the database
     * fails to initialise.
     */
    private void initDB() {
        try {
            ActiveAndroid.setScanPackage("com.lenovo.leos.cloud");
            ActiveAndroid.initialize(this,false);
        } catch (Exception tr) {
            LogUtil.e(tr);
        }

    }

    /**
     * Returns at once when promulgator is false, and the callback is then never passed on.
     * Otherwise the SDK helper is started with the callback. When ids become available,
     * ImeiHelper.initImei receives the same callback, so it can be reached from both places.
     */
    public static void initMiitSdk(Context context,boolean promulgator,MiitHelper.InitMiitSdkCallBack callback){
        LogHelper.i(TAG, "Miit--initMiitSdk-start "+promulgator);
        if (!promulgator){
            return;
        }

        MiitHelper.MiitIdsUpdater appIdsUpdater = new MiitHelper.MiitIdsUpdater() {
            @Override
            public void OnIdsAvalid(String ids) {
                LogHelper.i(TAG, "Miit--initMiitSdk-OnIdsAvalid-ids=" + ids);
                ImeiHelper.initImei(context,callback);
            }
        };

        MiitHelper mMiitHlper = new MiitHelper(context, appIdsUpdater);
        mMiitHlper.initMiitSdk(callback);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Releases the ActiveAndroid database opened in initDB.
        ActiveAndroid.dispose();
    }

    /**
     * Runs once per process because of hadInit. The device-id lookup is kept off the main thread:
     * on the main thread it is moved to a new thread, and on any other thread it runs inline. The
     * image loader setup, option fetch and unfinished-disk-task check then run on the caller's
     * thread without waiting for the lookup.
     */
    public static void initConfig(final Context context) {
        if (hadInit) {
            LogUtil.d(TAG, "initConfig had done");
            return;
        } else {
            hadInit = true;
        }
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            String ids = TextUtils.join(",", ImeiHelper.getOnlyIDLocal(context.getApplicationContext()));
            LogUtil.d(TAG, "getOnlyIDLocal " + ids);
        } else {
            ThreadUtil.runOnNewThread(() -> {
                String ids = TextUtils.join(",", ImeiHelper.getOnlyIDLocal(context.getApplicationContext()));
                LogUtil.d(TAG, "getOnlyIDLocal " + ids);
            });
        }
        initImageLoader(context.getApplicationContext());
        V5MainData.INSTANCE.fetchOptCfg();
        DiskTaskHolder.getInstance().checkUnfinishTask(context.getApplicationContext());
    }

    private void initRuntimeEnviroment() {
        LCPOptions.I().backupSimCardContact(false);
        ApplicationUtil.initScreenParams(getApplicationContext());
        LeAppOpsManager.enableSmsWriteOperation();
        PhotoSettingManager.setSupportPhotoAutoSyncSetting(true);

        // Changes the JVM default zone for the whole process, so every later date formatting or
        // calendar call that uses the default zone works in GMT+8.
        TimeZone tz = TimeZone.getTimeZone("GMT+8");
        TimeZone.setDefault(tz);
    }


    /**
     * Start and stop keep TheApp's running-activity count; resume and pause set the foreground
     * flag, open and close the tracking session and send page-view events. The image loader is
     * started on create, resumed on resume, and paused with its loads cancelled on pause.
     */
    private final void activityLifecycleListen() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {
                LogHelper.d("onActivityStopped(" + activity.getLocalClassName() + " taskId:" + activity.getTaskId());
                AppLifeUtil.record(activity, false);

                // Balances incrementRunningActivityCount in onActivityStarted.
                TheApp.decrementRunningActivityCount();
                PlatformUtil.changeIconIfNeed(activity);
                PlatformUtil.changeLoginChannel(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                LogHelper.d("onActivityStarted(" + activity.getLocalClassName() + " taskId:" + activity.getTaskId());
                TheApp.incrementRunningActivityCount();

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                LogHelper.d("onActivitySaveInstanceState(" + activity.getLocalClassName() + " taskId:" + activity.getTaskId());

            }

            @Override
            public void onActivityResumed(Activity activity) {
                LogHelper.d("onActivityResumed(" + activity.getLocalClassName() + " taskId:" + activity.getTaskId());
                AppLifeUtil.record(activity, true);
                TheApp.setRunningForeground(true);
                TheApp.setCurActivity(activity);
                V5TraceEx.Session.INSTANCE.open();
                // The timestamp is taken before the network check, so the next pause still
                // measures from this resume even when this report was skipped.
                startT = System.currentTimeMillis();
                // Without network access the page report is skipped; the image loader is still
                // resumed before the early return.
                if (!BackgroundDataTools.canConnectInternet()) {
                    LogUtil.w(TAG, "onActivityResumed report ignored");
                    LaxImage.me().resumeWork();
                    return;
                }
                // Only activities that implement ISupportPageReport are reported;
                // PasswordProtectActivity also passes its current type.
                if (activity instanceof ISupportPageReport) {
                    ISupportPageReport report = (ISupportPageReport) activity;
                    if (activity instanceof PasswordProtectActivity) {
                        V5TraceEx.INSTANCE.pageViewEvent(report.pageNameReport(), "2", null, null,
                                PasswordProtectActivity.getCurrentType(), null, null);
                    } else {
                        V5TraceEx.INSTANCE.pageViewEvent(report.pageNameReport(), "2", null);
                    }
                }


                LaxImage.me().resumeWork();

            }

            @Override
            public void onActivityPaused(Activity activity) {
                LogHelper.d("onActivityPaused(" + activity.getLocalClassName() + " taskId:" + activity.getTaskId());
                TheApp.setRunningForeground(false);
                V5TraceEx.Session.INSTANCE.close();
                // Milliseconds since the last resume, as text; for example, a resume at 1000 and a
                // pause at 4500 give "3500".
                String duration = "" + (System.currentTimeMillis() - startT);
                // When offline, the early return also skips pausing the image loader and
                // cancelling its pending loads.
                if (!BackgroundDataTools.canConnectInternet()) {
                    LogUtil.w(TAG, "onActivityPaused report ignored");
                    return;
                }
                if (activity instanceof ISupportPageReport) {
                    ISupportPageReport report = (ISupportPageReport) activity;
                    if (activity instanceof PasswordProtectActivity) {
                        V5TraceEx.INSTANCE.pageViewEvent(report.pageNameReport(), "3", duration, null,
                                PasswordProtectActivity.getCurrentType(), null, null);
                    } else {
                        V5TraceEx.INSTANCE.pageViewEvent(report.pageNameReport(), "3", duration);
                    }
                }

                LaxImage.me().pauseWork();
                // Cancels pending loads after pausing; work resumes in the next onActivityResumed.
                LaxImage.me().allCancel();
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                LogHelper.d("onActivityDestroyed(" + activity.getLocalClassName() + " taskId:" + activity.getTaskId());
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                LogHelper.d("onActivityCreated(" + activity.getLocalClassName() + " taskId:" + activity.getTaskId());
                LaxImage.me().work();
            }
        });
    }


    /**
     * Each receiver is created once and then registered. The two user-status receivers share one
     * filter, so both get the same action.
     */
    private void registerRecevier() {
        if (desktopBroadcastReceiver == null) {
            desktopBroadcastReceiver = new DeskBroadcastReceiver();
        }
        IntentFilter deskFilter = new IntentFilter();
        deskFilter.addAction("com.syteza.launcher.BACKUP_RESULT");
        deskFilter.addAction("com.syteza.launcher.RETURN_TIME");
        deskFilter.addAction("com.syteza.launcher.RETURN_PROGRESS");
        registerReceiver(desktopBroadcastReceiver, deskFilter);

        // 监听网络变化
        if (firstNotifyBroadcastReceiver == null) {
            firstNotifyBroadcastReceiver = new FirstNotifyBroadcastReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(firstNotifyBroadcastReceiver, filter);

        if (mLenovoUserStatusReceiver == null) {
            mLenovoUserStatusReceiver = new LenovoUserStatusReceiver();
        }
        IntentFilter accountFilter = new IntentFilter("com.lenovo.leos.cloud.sync.android.intent.action.LENOVOUSER_STATUS");
        registerReceiver(mLenovoUserStatusReceiver, accountFilter);
        if (extraLenovoUserStatusReceiver == null) {
            extraLenovoUserStatusReceiver = new com.lenovo.leos.cloud.lcp.sync.modules.common.auto.LenovoUserStatusReceiver();
        }
        registerReceiver(extraLenovoUserStatusReceiver, accountFilter);

        LsfWrapper.registerUserChangeListener(() -> {
        });
    }

    @Override
    public String onGetUserAgent() {
        return HttpClientFactory.getUserAgent();
    }

    /**
     * The observer list is created before the async thread starts, so notifyObservers always has a
     * list. The content-observer registration runs on a plain new thread while the network library
     * is set up on the calling thread.
     */
    private void initCloudDisk() {
        LcgFS.init(this);
        mObservers = new ArrayList<IObserver>();
        new Thread(() -> asyncInit()).start();
        initNetLib();
    }

    private static void initImageLoader(Context context) {
        // Thread pool size follows the CPU count; for example, 8 available processors give 8
        // loader threads.
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(77, 77)
                .threadPoolSize(Runtime.getRuntime().availableProcessors())
                .memoryCacheSize(MAX_MEMORY_CACHE_SIZE).build();
        ImageLoader.getInstance().init(imageLoaderConfiguration);
    }

    private void asyncInit() {
        // With a null Handler, onChange is not posted to a looper. It runs on whatever thread the
        // resolver delivers it on, which is why notifyObservers copies the list under a lock.
        mContentObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                LeSyncApp.this.notifyObservers(selfChange, uri);
            }
        };

        // All four registrations pass true for descendants, so changes to sub-URIs of each
        // collection also reach the observer.
        getContentResolver().registerContentObserver(MediaStore.Files.getContentUri("external"), true, mContentObserver);
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);
        getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);

    }


    /**
     * No response caching (NO_CACHE with cache time -1), and failed requests are retried up to 3
     * times through the facade.
     */
    private void initNetLib() {
        OkHttpFacade.getInstance().init(this)
                .setOkHttpClient(getOkHttpClient())
                .setCacheMode(CacheMode.NO_CACHE)
                .setCacheTime(-1L)
                .setRetryCount(3);
    }

    /**
     * These parameters go to the facade as common parameters. A null channel becomes an empty
     * string; the other values are passed as returned.
     */
    public static void addHttpCommonParams(Context context) {
        HttpParams common = new HttpParams();
        common.put("imei", PsDeviceInfo.getDeviceId(context));
        common.put("cvern", Devices.getVersionName());
        common.put("cverc", Devices.getVersionCode());
        common.put("cpkg", Devices.getPackageName());
        common.put("chid", Devices.getChannel() == null ? "" : Devices.getChannel());
        common.put("model",Devices.getDeviceModel());
        OkHttpFacade.getInstance().addCommonParams(common);
    }


    /**
     * The logging interceptor is added before DeviceRegisterInterceptor and logs at BODY level.
     * Read, write and connect timeouts are 60000 ms each, and cookies are kept in a
     * database-backed store.
     */
    private OkHttpClient getOkHttpClient() {

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(OkHttpFacade.TAG);
        //log打印级别，决定了log显示的详细程度
        loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY);
        //log颜色级别，决定了log在控制台显示的颜色
        loggingInterceptor.setColorLevel(java.util.logging.Level.INFO);
        HttpsUtils.SSLParams sslParams = HttpsUtils.getSslSocketFactory(this);


        return new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .addInterceptor(new DeviceRegisterInterceptor())
                .readTimeout(60000L, TimeUnit.MILLISECONDS)   //全局的读取超时时间
                .writeTimeout(60000L, TimeUnit.MILLISECONDS) //全局的写入超时时间
                .connectTimeout(60000L, TimeUnit.MILLISECONDS)   //全局的连接超时时间
                .sslSocketFactory(sslParams.sSLSocketFactory, sslParams.trustManager)
                .cookieJar(new CookieJarImpl(new DBCookieStore(getApplicationContext()))) //使用数据库保持cookie，如果cookie不过期，则一直有效
                .build();
    }

    @Override
    public synchronized void registerObserver(IObserver o) {
        // indexOf uses equals, so an observer already in the list is not added a second time.
        if (mObservers.indexOf(o) < 0) {
            mObservers.add(o);
        }
    }

    @Override
    public synchronized void removeObserver(IObserver o) {
        // Removes only the first match; an observer that is not registered is ignored.
        int i = mObservers.indexOf(o);
        if (i >= 0) {
            mObservers.remove(i);
        }
    }

    @Override
    public void notifyObservers(boolean selfChange, Uri uri) {
        boolean hit = false;
        ArrayList<IObserver> observers;
        synchronized (this) {
            observers = new ArrayList<IObserver>(mObservers);
        }
        for (IObserver o : observers) {
            hit |= o.update(uri);
        }

        mRefresh = !hit;
    }

    @Override
    public synchronized void removeAllObserver() {
        // Empties the list; media changes still arrive, but with no observers mRefresh becomes
        // true.
        mObservers.clear();
    }

    private void notifyAppStoreIfNeed() {
        LogUtil.d(TAG, "notifyAppStoreIfNeed");
        Intent intent = new Intent("com.lenovo.leos.appstore.action.STARTUP_NOTIFY");
        intent.putExtra("from", "lesync");

        // Also delivered to packages in the stopped state. The broadcast is sent on every
        // onCreate, with no condition checked first.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);
    }


}
