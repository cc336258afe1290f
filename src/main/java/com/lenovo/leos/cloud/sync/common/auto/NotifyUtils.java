/*
 * Fetches notification content from a server and shows it as system notifications, and also builds
 * some notifications locally. docheckChange is the main entry: after a clock check it sends a
 * legacy request and a V5 request. The V5 answer either leads straight to preSendNotify, which
 * loads images on a worker thread and then calls sendNotify on the UI thread, or to
 * pullNotificationFromNet. That method queries changed contacts and recent photos in parallel,
 * joins them through shared static fields, and posts the results back through requestNotification.
 * Local reminders (space, privacy, mass contact deletion) build a NotifyData themselves and reuse
 * sendNotify or sendLocalNotify.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.util.JavaTypeUtils;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.NotifyData;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsAgent;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsInteraction;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterNotifyData;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterNotifyDataV5;
import com.lenovo.leos.cloud.sync.UIv5.util.CommonUtils;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper;
import com.lenovo.leos.cloud.sync.common.util.BitmapUtil;
import com.lenovo.leos.cloud.sync.common.util.TextUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.contact.activity.v5.ContactMainActivityV2;
import com.lenovo.leos.cloud.sync.contact.service.ContactPrepareService;
import com.lenovo.leos.cloud.sync.contact.task.ContactChangeQueryTask;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;
import com.lenovo.leos.cloud.sync.photo.util.HotPhotosQueryHelper;
import com.lenovo.leos.cloud.sync.settings.util.GlobalBroadcastHelper;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.lenovo.leos.cloud.sync.verify.VerifyUserHelper;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 分发触发条件给服务端，并由服务端返回通知
 */
public class NotifyUtils {

	/**
	 * Besides tagging log lines, this constant string is the lock checkTimeInterval synchronizes
	 * on, so every caller of that method shares one monitor.
	 */
	private static final String TAG = "NotifyUtils";
	/**
	 * 通知触发点
	 */
	public static final int EVT_CONTACT_BACKUP = 1;
	/**
	 * Event codes carried by NotifyData; sendNotify turns each one into notification id and
	 * PendingIntent request code evt + 300, so two notifications with the same event replace each
	 * other.
	 */
	public static final int EVT_SMS_CHANGE = 2;
	public static final int EVT_CONTACT_RESTORE = 3;
	public static final int EVT_SPACE_REMIND = 4;
	public static final int EVT_CONTACT_MERGE = 5;
	public static final int EVT_EXP_REMIND = 6; // 过期提醒
	public static final int EVT_OTHER = 7;
	public static final int EVT_CONTACT_SYNC = 8;
    public static final int EVT_PHOTO_ADD = 9;
    public static final int EVT_TIME_ALBUM = 10;

	/**
	 * Event 12, like event 9, makes preSendNotify decode the icon from the local photo file
	 * instead of downloading iconUrl.
	 */
	public static final int EVT_UNLOGIN_CONTACT_BACKUP = 11;	// 通讯录未登录备份
    public static final int EVT_UNLOGIN_PHOTO_BACKUP = 12;		// 相册未登录备份

    /**
	 * 最后一次更新上述几项信息的时间
	 */
	private static final String LAST_SAVE_PHOTO_CONTACT_TIME = "LAST_SAVE_PHOTO_CONTACT_TIME";
	private static final String LAST_SAVE_PULL_CONTACT_TIME = "LAST_SAVE_PULL_CONTACT_TIME";
	private static final String LAST_SAVE_PULL_PHOTO_TIME = "LAST_SAVE_PULL_PHOTO_TIME";
    /**
     * 上次同步联系人的条数
     */
    private static final String LAST_SAVE_CONTACT_NUMBER = "LAST_SAVE_CONTACT_NUMBER";
    //上次同步相册照片的条数
    private static final String LAST_SAVE_PHOTO_NUMBER = "LAST_SAVE_PHOTO_NUMBER";

	/**
	 * 上次联系人发送备份的时间
	 */
	private static final String SEND_LAST_CONTACT_BACKUP = "SEND_LAST_CONTACT_BACKUP";
	/**
	 * 上次联系人发送同步的时间
	 */
	private static final String SEND_LAST_CONTACT_SYNC = "SEND_LAST_CONTACT_SYNC";

	/**
	 * 上次联系人发送恢复的时间
	 */
	private static final String SEND_LAST_CONTACT_RESTORE = "SEND_LAST_CONTACT_RESTORE";

	/**
	 * 上次联系人发送合并的时间
	 */
	private static final String SEND_LAST_CONTACT_MERGR = "SEND_LAST_CONTACT_MERGR";

	/**
	 * 上次短信变更时间
	 */
	private static final String SEND_LAST_SMS_CHANGE = "SEND_LAST_SMS_CHANGE";

	/**
	 * Six hours in milliseconds: 6 × 3600 × 1000 = 21,600,000, which still fits in an int.
	 */
	private static final int CHECK_NOTIFY_INTERVAL = 6 * 3600 * 1000;

	/**
	 * Fifteen days in milliseconds, computed in long because of the 15L literal: 15 × 24 × 3600 ×
	 * 1000 = 1,296,000,000.
	 */
	private static final long CHECK_LOCAL_NOTIFY_INTERVAL = 15L * 24 * 3600 * 1000;

	/**
	 * Settings key under which checkTimeInterval stores the wall-clock time of the last check.
	 */
	private static final String LAST_CHECK_NOTIFY_TIME = "LAST_CHECK_NOTIFY_TIME";

    private static final String INVALID = "INVALID";

    private static boolean showPhotoNotify = false;

    private static long currentContactNumber;

    private static long currentPhotoNumber;

    /**
     * Assigned in docheckChange before any network request is made, and dereferenced by
     * unregisterStatisticsListener.
     */
    private static StatisticsInfoDataSource dataSource;
	
	/**
	 * Removes the listener registered under TAG from the shared data source; this needs
	 * docheckChange to have run first, since that is the only place dataSource is assigned.
	 */
	private void unregisterStatisticsListener(){
		dataSource.removeDataChangeListener(TAG);
	}

    /**
     * Returns true whenever the wall clock has not moved backwards since the stored time,
     * including a delta of zero. The stored timestamp is rewritten in both branches, so a clock
     * set backwards skips only this one check and the next call compares against the new time.
     */
    private static boolean checkTimeInterval() {
        synchronized (TAG) {
            long currentTime = System.currentTimeMillis();
            long lastTime = SettingTools.readLong(LAST_CHECK_NOTIFY_TIME, 0);
            long delta = currentTime - lastTime;

            if (delta >= 0) {
                SettingTools.saveLong(LAST_CHECK_NOTIFY_TIME, currentTime);
                return true;
            } else {
                LogUtil.d(TAG, "Notify-当前时间小于上次检查时间，说明系统时间有修改，退出检查");
                SettingTools.saveLong(LAST_CHECK_NOTIFY_TIME, currentTime);
                return false;
            }
        }
    }

	/**
	 * Posts the check to the business handler so the caller's thread never runs the settings reads
	 * or request setup; the real work is in docheckChange.
	 */
	public static void checkChange(final Context context) {
		HandlerHelper.getBusinessHandler().post(new Runnable() {

            @Override
			public void run() {
                LogUtil.d(TAG, "Notify-call-checkChange--");
                docheckChange(context) ;
            }
        });
	}

	/**
	 * Order matters: the clock check runs first and records the time even if the later checks stop
	 * here. When CommonUtils says to hand off to the cloud service, neither request is sent.
	 * Otherwise the statistics source is initialised, then the legacy request with EVT_OTHER and
	 * no extra info is sent, then the V5 request.
	 */
	public static void docheckChange(final Context context) {
        LogUtil.d(TAG, "Notify-into-checkChange--");
        if (!checkTimeInterval()) {
            LogUtil.d(TAG, "Notify-checkChange-checkTimeInterval-false--return-");
            return;
        }

        if (CommonUtils.isNeedJumpToCloudService(context)) {
            LogUtil.d(TAG, "Notify-checkChange-CloudService-versionCode >= 9950000");
            return;
        }

        dataSource = StatisticsInfoDataSource.getInstance(context);

        pullNotiFromNet(context, EVT_OTHER, null);
        checkNotificationFromNet(context);
	}

    /**
     * Shows at most one space reminder per day: it stores the current time under
     * "photo_space_duration" and compares later calls with it. If the clock was set back, delta is
     * negative, so the reminder stays silent until the clock passes the stored time again.
     */
    public static void showSpaceNotification(Context context) {

        long photoDuration = SettingTools.readLong("photo_space_duration", 0);
        long delta = System.currentTimeMillis() - photoDuration;
        if (delta < DateUtils.DAY_IN_MILLIS) {
            return;
        }
        // The time is saved before the notification is built, so the one-day window starts even if
        // sendNotify returns early.
        SettingTools.saveLong("photo_space_duration", System.currentTimeMillis());
        NotifyData notifyData = new NotifyData();
        // Notification id 104 with event 4, which makes sendNotify post it under notification id
        // 304.
        notifyData.setNotiId(String.valueOf(EVT_LOCAL_SPACE_NOTE));
        notifyData.setEvt(EVT_SPACE_REMIND);
        notifyData.setNeedNoti(true);
        notifyData.setMainTitle(context.getResources().getString(R.string.noti_space_not_enough_title));
        notifyData.setSecdTitle(context.getResources().getString(R.string.noti_space_not_enough_content));
        notifyData.setBtnText(context.getResources().getString(R.string.v5_up_space));
        // The "?from=5" query is appended to the configured space URL; NotifyHelperActivity
        // receives the full string as the "targetUrl" extra.
        String spaceuserurl = Config.getSpaceUseUrl() + "?from=5";
        notifyData.setTargetUrl(spaceuserurl);
        // customView is true, so on Lollipop and later the button text becomes a notification
        // action, and on older systems it shows in the custom RemoteViews layout.
        sendNotify(context, true, notifyData);
    }

    /**
     * 隐私更新提示
     *
     * @param context
     */
    private static final int EVT_LOCAL_PRIVACY_NOTIFY_ID = 105;
    /**
     * Event 106, so sendNotify posts the privacy notice under notification id 406; the NotifyData
     * id is 105.
     */
    public static final int EVT_LOCAL_PRIVACY_NOTE = 106;
    /**
     * Builds a local privacy-update notice whose target is an in-app "lesync" scheme link and
     * shows it with the standard layout (customView false), so it has a title and text but no
     * action button.
     */
    public static void showPrivacyNotification(Context context) {
        NotifyData notifyData = new NotifyData();
        notifyData.setNotiId(String.valueOf(EVT_LOCAL_PRIVACY_NOTIFY_ID));
        notifyData.setEvt(EVT_LOCAL_PRIVACY_NOTE);
        notifyData.setNeedNoti(true);
        notifyData.setMainTitle(context.getResources().getString(R.string.v68_privacy_notify_main_title));
        notifyData.setSecdTitle(context.getResources().getString(R.string.v68_privacy_notify_second_title));
        String spaceuserurl = "lesync://ptn/privacy.do";
        notifyData.setTargetUrl(spaceuserurl);
        sendNotify(context, false, notifyData);
    }

    /**
     * 本地查询到的联系人最新id
     */
    private static final int EVT_LOCAL_CONTACT_ADD = 101;

    /**
     * 本地查询到有新照片添加
     */
    private static final int EVT_LOCAL_PHOTO_ADD = 102;

    /**
     * 本地查询联系人是否被删除
     */
    private static final int EVT_LOCAL_CONTACT_DELETE = 103;

    /**
     * 检查材料空间是否不足，提醒开通
     */
    private static final int EVT_LOCAL_SPACE_NOTE = 104;

    // 通讯录被删除
    private static void checkContactDelete(final Context context) {
        // Only a logged-in user has cloud contacts to compare against; the task itself decides
        // whether enough contacts were deleted to warn about.
        if (LsfWrapper.isUserLogin(context)) {
            LogHelper.d(TAG,"checkContactDelete user is login");
            ContactQueryTask contactQueryTask = new ContactQueryTask(context);
            // The argument true reaches ContactQueryTask.doInBackground as params[0] and is passed
            // to ContactPrepareService.getInterfaces when the checksum comparison is fetched.
            contactQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        } else {
            LogHelper.d(TAG,"checkContactDelete user is !login");
        }
    }

	/**
	 * Sends the legacy request for one trigger event and shows whatever notification the server
	 * returns, without limit checks or image loading. Each response, even a null one or one of
	 * another type, ends in one "End_noti" performance event with the notification id, a 1/0
	 * success flag, the event if positive, an error code, the elapsed milliseconds and T/F for
	 * needNoti.
	 */
	public static void pullNotiFromNet(final Context context, final int evt, final String extInfo) {
		LogUtil.d(TAG, "Notify-pullNotiFromNet -evt=" + evt + ",extInfo=" + extInfo);

        // Elapsed realtime is used for the duration because it keeps counting when the wall clock
        // is changed.
        final long startTime = SystemClock.elapsedRealtime();
        V5TraceEx.INSTANCE.performanceEvent(null, "Start_noti");

        AmsAgent.dealWith(new InterNotifyData.Request(evt, extInfo), new AmsAgent.ResponseEvent() {
            @Override
            public void closeDeal(AmsInteraction.AmsResponse closeResponse) {
                LogUtil.d(TAG, "Notify-pullNotiFromNet -response is null=" + (closeResponse == null));

                long elapsedTime = SystemClock.elapsedRealtime() - startTime;
                boolean isSuc = false;
                int evt = 0;
                String id = null;
                String code = null;
                boolean needNoti = true;

                try {
                    // A null response or a response of another type fails this test, so only the
                    // finally block runs and success is reported as 0.
                    if (closeResponse instanceof InterNotifyData.Response) {
                        LogUtil.d(TAG, "Notify-pullNotiFromNet -isHttpSuccess=" + closeResponse.isHttpSuccess());
                        if (closeResponse.isHttpSuccess()) {
                            NotifyData notifyData = ((InterNotifyData.Response) closeResponse).getNotiData();
                            if (notifyData != null) {
                                id = notifyData.getNotiId();
                                evt = notifyData.getEvt();
                                needNoti = notifyData.isNeedNoti();
                                // Legacy notifications are shown at once with the plain layout;
                                // sendNotify itself drops data whose event is 0 or whose needNoti
                                // flag is false.
                                sendNotify(context, false, notifyData);
                            }
                            isSuc = true;
                        } else {
                            // On HTTP failure the server's envelope message is the error code; if
                            // it is empty or blank the HTTP status code is used, e.g. "500".
                            code = ((InterNotifyData.Response) closeResponse).envelop.msg;
                            if (TextUtil.isNullOrEmptyWithTrim(code)) {
                                code = "" + closeResponse.getHttpResult().getCode();
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.w(e);
                    V5TraceEx.INSTANCE.traceException("pullNotiFromNet-closeDeal", e);
                } finally {
                    V5TraceEx.INSTANCE.performanceEvent(null, "End_noti",
                            id, null, null, String.valueOf(isSuc ? 1 : 0),
                            evt > 0 ? String.valueOf(evt) : null, code,
                            String.valueOf(elapsedTime), null, null, needNoti ? "T" : "F");
                }
            }
        });
    }

    /**
     * Notif V5.0
     * @param context
     */
    public static void checkNotificationFromNet(final Context context){
        // The V5 check is the first of two possible V5 requests; trace events tagged "1" belong to
        // this step and those tagged "2" to requestNotification.
        final long startTime = SystemClock.elapsedRealtime();
        V5TraceEx.INSTANCE.performanceEventF(null, "Start_noti", "1");
        AmsAgent.dealWith(new InterNotifyDataV5.Request(), new AmsAgent.ResponseEvent() {
            @Override
            public void closeDeal(AmsInteraction.AmsResponse closeResponse) {
                LogUtil.d(TAG, "Notify-checkNotificationFromNet -response=" + closeResponse);

                long elapsedTime = SystemClock.elapsedRealtime() - startTime;
                boolean dataFound = false;
                int evt = 0;
                String id = null;
                String code = null;
                boolean needNoti = true;

                try {
                    if(closeResponse instanceof InterNotifyDataV5.Response){
                        LogUtil.d(TAG, "Notify-checkNotificationFromNet -isHttpSuccess="+closeResponse.isHttpSuccess());
                        if (closeResponse.isHttpSuccess()){
                            dataFound = true;
                            InterNotifyDataV5.Response response = (InterNotifyDataV5.Response)closeResponse;
                            NotifyData notifyData = response.getNotiData();
                            if (notifyData != null) {
                                id = notifyData.getNotiId();
                                evt = notifyData.getEvt();
                                needNoti = notifyData.isNeedNoti();

                                LogUtil.d(TAG, " checkNotificationFromNet notiId = " + id + " isLimit = " + notifyData.isLimit() + " isNeedNoti = " + notifyData.isNeedNoti());
                                // When the server marks the notification as limited, nothing more
                                // happens. Otherwise needNoti decides the next step: a matched
                                // notification is shown after its images load, and an unmatched
                                // one starts the local contact and photo queries, whose results go
                                // to the server in a second request.
                                if (!notifyData.isLimit()) {      // 不限制频率
                                    if (notifyData.isNeedNoti()) {    // 命中 且 第一次尝试下载图片
                                        preSendNotify(context, notifyData);
                                    } else {
                                        pullNotificationFromNet(context);
                                    }
                                }
                            } else {
                                LogUtil.d(TAG, " checkNotificationFromNet notiData is null!");
                            }
                        } else {
                            code = ((InterNotifyData.Response) closeResponse).envelop.msg;
                            if (TextUtil.isNullOrEmptyWithTrim(code)) {
                                code = "" + closeResponse.getHttpResult().getCode();
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.w(e);
                    V5TraceEx.INSTANCE.traceException("checkNotificationFromNet-closeDeal", e);
                } finally {
                    V5TraceEx.INSTANCE.performanceEventF(null, "End_noti",
                            "1", id, null, null, String.valueOf(dataFound ? 1 : 0),
                            evt > 0 ? String.valueOf(evt) : null, code,
                            String.valueOf(elapsedTime), null, null, needNoti ? "T" : "F");
                }
            }
        });
    }

    /**
     * Shared state for one run of pullNotificationFromNet: the contact callback fills contactName
     * and contactCount, the photo callback fills the photo fields, and requestNotification and
     * preSendNotify read them later. The two finish flags let whichever callback ends second send
     * the request.
     */
    private static String firstPhotoPath = "";
    private static String photoCount = "";
    private static String contactName = "";
    private static String contactCount = "";
    private static String[] albumNames;
    private static boolean checkContactsFinish = false;
    private static boolean checkPhotosFinish = false;
    /**
     * Must run before a new pair of queries starts; otherwise stale names, counts or finish flags
     * from an earlier run could go into the request or trigger it too early.
     */
    private static void resetNotificationParams(){
        contactName = "";
        contactCount = "";
        photoCount = "";
        firstPhotoPath = "";
        albumNames = null;
        checkContactsFinish = false;
        checkPhotosFinish = false;
    }
    /**
     * Notif V5.0
     * @param context
     */
    private static void pullNotificationFromNet(final Context context){
        LogUtil.d(TAG, " pullNotificationFromNet start");
        resetNotificationParams();

        ContactChangeQueryTask queryTask = new ContactChangeQueryTask(context, new ContactChangeQueryTask.ContactChangeQueryTaskListener() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onProgressUpdate(Object... values) {

            }

            @Override
            public void onPostExecute(Map<String, ArrayList<RawContact>> map) {
                LogHelper.d(TAG, " pullNotificationFromNet end, map = " + map);
                checkContactsFinish = true;
                // A null or empty map leaves contactCount and contactName as the empty strings set
                // by resetNotificationParams.
                if(map!=null && !map.isEmpty()){
                    int contactCountTemp = 0;
                    Iterator<Map.Entry<String, ArrayList<RawContact>>> it = map.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, ArrayList<RawContact>> entry = it.next();
                        // Counts every changed contact across all groups: for entries holding 3
                        // and 2 contacts the count becomes "5".
                        contactCountTemp += entry.getValue().size();
                        // Keeps the first non-empty display name found in iteration order; once a
                        // name is set, later groups are only counted.
                        if (TextUtils.isEmpty(contactName)) {
                            for (RawContact rawContact : entry.getValue()) {
                                if (!TextUtils.isEmpty(rawContact.displayName)) {
                                    contactName = rawContact.displayName;
                                    break;
                                }
                            }
                        }
                    }
                    contactCount = String.valueOf(contactCountTemp);
                }
                if(checkPhotosFinish){
                    requestNotification(context);
                }
            }
        }){
            @Override
            protected Map<String, ArrayList<RawContact>> doInBackground(Boolean... params) {
                VerifyUserHelper.Verify verify = VerifyUserHelper.INSTANCE.syncIsNeedVerify();
                if (verify == null || verify.getNeedVerify()) {
                    V5TraceEx.INSTANCE.traceDebug("Notification", " need verify, stop checking contacts.");
                    return null;
                }
                return super.doInBackground(params);
            }
        };
        queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);

        HotPhotosQueryHelper.getInstance().getHotPhotosTipEntry(context, new HotPhotosQueryHelper.HotPhotosQueryCallBack() {
            @Override
            public void onCallBack(HotPhotosQueryHelper.Entry entry) {
                checkPhotosFinish = true;
                // Without images the photo fields stay empty, yet the finish flag is set first, so
                // the join still completes.
                if(entry != null && entry.getImages()!=null && !entry.getImages().isEmpty()){
                    LogUtil.d(TAG, " getHotPhotosTipEntry end, entry : " + entry.toString());
                    photoCount = String.valueOf(entry.getImages().size());
                    // The first image's file path is kept so preSendNotify can decode it as the
                    // icon for photo events 9 and 12.
                    firstPhotoPath = entry.getImages().get(0).dataPath;
                    // Sends at most two album names, each passed through
                    // CommonUtils.decorateAlbumName; with fewer than two albums only the first is
                    // taken.
                    if(entry.getAlbums().size()<2){
                        albumNames = new String[1];
                        albumNames[0] = CommonUtils.decorateAlbumName(context, entry.getAlbums().get(0).albumName);
                    }else{
                        albumNames = new String[2];
                        albumNames[0] = CommonUtils.decorateAlbumName(context, entry.getAlbums().get(0).albumName);
                        albumNames[1] = CommonUtils.decorateAlbumName(context, entry.getAlbums().get(1).albumName);
                    }
                }
                if(checkContactsFinish){
                    requestNotification(context);
                }
            }
        });
    }

    /**
     * Posts the gathered contact and photo summary and shows the notification the server chooses.
     * If the data is missing, the early return still runs the finally block, so the "End_noti"
     * event tagged "2" is always recorded with found = 1.
     */
    private static void requestNotification(final Context context){
        LogUtil.d(TAG, " requestNotification start, contactName : " + contactName + " contactCount : " + contactCount + " photoCount : " + photoCount + " albumNames : " + Arrays.toString(albumNames));
        final long startTime = SystemClock.elapsedRealtime();
        V5TraceEx.INSTANCE.performanceEventF(null, "Start_noti", "2");
        AmsAgent.dealWith(new InterNotifyDataV5.RequestPost(contactName, contactCount, photoCount, albumNames), new AmsAgent.ResponseEvent() {
            @Override
            public void closeDeal(AmsInteraction.AmsResponse closeResponse) {
                long elapsedTime = SystemClock.elapsedRealtime() - startTime;

                boolean dataFound = false;
                int evt = 0;
                String id = null;
                String code = null;
                boolean needNoti = true;

                try {
                    if (closeResponse instanceof InterNotifyDataV5.Response) {
                        if (closeResponse.isHttpSuccess()) {
                            dataFound = true;
                            NotifyData notifyData = ((InterNotifyDataV5.Response) closeResponse).getNotiData();
                            if(notifyData == null){
                                LogUtil.d(TAG, " requestNotification notiData is null ");
                                return;
                            }
                            id = notifyData.getNotiId();
                            evt = notifyData.getEvt();
                            needNoti = notifyData.isNeedNoti();
                            LogUtil.d(TAG, " requestNotification notiId = " + id + " isLimit = " + notifyData.isLimit() + " isNeedNoti = " + notifyData.isNeedNoti());
                            // Unlike checkNotificationFromNet, the limit flag is not checked here;
                            // only needNoti decides whether the notification is shown.
                            if(notifyData.isNeedNoti()) {    // 命中 且 第一次尝试下载图片
                                preSendNotify(context, notifyData);
                            }
                        } else {
                            code = ((InterNotifyDataV5.Response) closeResponse).envelop.msg;
                            if (TextUtil.isNullOrEmptyWithTrim(code)) {
                                code = "" + closeResponse.getHttpResult().getCode();
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.w(e);
                    V5TraceEx.INSTANCE.traceException("requestNotification-closeDeal", e);
                } finally {
                    V5TraceEx.INSTANCE.performanceEventF(null, "End_noti",
                            "2", id, null, null, String.valueOf(dataFound ? 1 : 0),
                            evt > 0 ? String.valueOf(evt) : null, code,
                            String.valueOf(elapsedTime), null, null, needNoti ? "T" : "F");
                }
            }
        });
    }

    /**
     * Loads the notification's images on a new thread because both the file decode and the URL
     * downloads block, then switches to the UI thread to post it.
     */
    private static void preSendNotify(final Context context, final NotifyData notiData) {
        ThreadUtil.runOnNewThread(new Runnable() {

            @Override
            public void run() {

                // Events 9 (EVT_PHOTO_ADD) and 12 (EVT_UNLOGIN_PHOTO_BACKUP) use the local photo
                // found by the hot-photo query as the icon; every other event downloads iconUrl.
                if (notiData.getEvt() == 9 || notiData.getEvt() == 12) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 2 decodes at half the width and height, a quarter of the
                    // pixels, which keeps the bitmap small enough for a notification.
                    options.inSampleSize = 2;
                    // If firstPhotoPath is empty or unreadable, opening the stream throws an
                    // IOException, which is caught, so setBitmapIcon is not called and the
                    // notification is still sent.
                    try (FileInputStream in = new FileInputStream(firstPhotoPath)) {
                        notiData.setBitmapIcon(BitmapFactory.decodeStream(in, null, options));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    notiData.setBitmapIcon(BitmapUtil.imageUrl2Bitmap(notiData.getIconUrl()));
                }
                notiData.setBitmapLargeImg(BitmapUtil.imageUrl2Bitmap(notiData.getLargeUrl()));

                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The custom layout is used only when there is an icon but no large image,
                        // e.g. a photo notification whose largeUrl gave no bitmap; with a large
                        // image the standard layout is kept so buildBigPictureStyle can expand it.
                        if(notiData.getBitmapIcon() != null && notiData.getBitmapLargeImg() == null){
                            sendNotify(context, true, notiData);
                        }else{
                            sendNotify(context, false, notiData);
                        }

                    }
                });
            }
        });
    }

	/**
	 * Central point where a NotifyData becomes a posted notification. Nothing is shown for null
	 * data, event 0, or needNoti false, and a merge notification is dropped when the user is
	 * logged out or contact auto-sync is on. After a post, a "__NOTI__" statistics record is
	 * submitted with the id, whether notifications are enabled, and the event.
	 */
	private static void sendNotify(final Context context, boolean customView, final NotifyData notifyData) {
        if (notifyData == null || notifyData.getEvt() == 0) return;
        if (!notifyData.isNeedNoti()) {
            LogUtil.d(TAG,"Notify-show-evt-needNoti=false return");
            return;
        }
        if (notifyData.getEvt() == EVT_CONTACT_MERGE) {
            if(!LsfWrapper.isUserLogin(context) || SyncSwitcherManager.readBoolean("CONTACT_IS_AUTO_SYNC", false)) {		// 若自动同步开启状态，日志备份合并的通知也不发出
                return;
            }
        }
        final int evt = notifyData.getEvt();
        final String id = notifyData.getNotiId();
        String title = notifyData.getMainTitle();
        String content = notifyData.getSecdTitle();
        String comTxt = notifyData.getBtnText();
        final String targetUrl = notifyData.getTargetUrl();
        LogUtil.d(TAG, "Notify-show-evt=" + evt + ",title=" + title + ",content=" + content + ",btnText=" + comTxt + ",targetUrl=" + targetUrl);
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder = null;
        Notification notification = null;
        // Every notification from this class shares channel "201" at high importance; creating a
        // channel that already exists with this id does not add a new one.
        final String channelId = "201";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "com.lenovo.leos.cloud.sync", NotificationManager.IMPORTANCE_HIGH);
            if(manager!=null){
                manager.createNotificationChannel(channel);
            }else{
                LogUtil.d(TAG, " NotificationManager is null, create NotificationChannel failed.");
            }
            builder = new Notification.Builder(context,channelId);
        } else {
            builder = new Notification.Builder(context);
        }

        // Taps go through NotifyHelperActivity, which receives the event, the server id, the
        // optional target URL and the request code as extras.
        final Intent intent = new Intent(context, NotifyHelperActivity.class);
        intent.putExtra("evt", evt);
        intent.putExtra("id", id);
        if(!TextUtils.isEmpty(targetUrl)) {
        	intent.putExtra("targetUrl", targetUrl);
        }
        // A fixed request code per event means the space reminder (event 4) always uses 304, so a
        // later one replaces both the earlier notification and its PendingIntent extras.
        final int id_dex = getNotificationId(notifyData.getEvt());
        intent.putExtra("requestCode", id_dex);
        // Intents that differ only in extras still match. FLAG_UPDATE_CURRENT replaces the extras
        // of an existing PendingIntent for the same evt with the current ones.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, id_dex, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // customView only adds presentation: on Lollipop and later the standard template gets a
        // large icon and an optional action; on older systems a RemoteViews layout with title,
        // description, optional button and icon is set as content. In both cases the default logo
        // is used when there is no icon.
        if(customView) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                //大于5.0，使用系统自带通知UI
                if(notifyData != null && notifyData.getBitmapIcon() != null){
                    builder.setLargeIcon(notifyData.getBitmapIcon());
                }else{
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.logo_new));
                }
                if(!TextUtils.isEmpty(comTxt)) builder.addAction(0, comTxt, mPendingIntent);
            }else{
                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notify_btn_v55);
                contentView.setTextViewText(R.id.noti_title, title);
                contentView.setTextViewText(R.id.noti_desc, content);
                if(!TextUtils.isEmpty(comTxt)){
                    contentView.setViewVisibility(R.id.btn_up_space, View.VISIBLE);
                    contentView.setTextViewText(R.id.btn_up_space, comTxt);
                }
                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inScaled = true;
                options.inSampleSize = 2;
                if(notifyData != null && notifyData.getBitmapIcon() != null){
                    contentView.setImageViewBitmap(R.id.ivIcon, notifyData.getBitmapIcon());
                }else{
                    contentView.setImageViewBitmap(R.id.ivIcon, BitmapFactory.decodeResource(context.getResources(), R.mipmap.logo_new));
                }
                builder.setContent(contentView);
                // Below Lollipop the click target sits on the layout's content view, so a tap
                // anywhere on the custom layout fires the same PendingIntent as the notification
                // itself.
                contentView.setOnClickPendingIntent(R.id.notify_content, mPendingIntent);
            }
        }

        builder.setSmallIcon(R.drawable.icon_notify_leyun);
        builder.setAutoCancel(true);
        // DEFAULT_ALL asks for the default sound, vibration and lights, and on the high-importance
        // channel the notification can appear as a heads-up.
        builder.setDefaults(android.app.Notification.DEFAULT_ALL);
        builder.setContentTitle(title);
        builder.setContentText(content);

        builder.setContentIntent(mPendingIntent);

        // The big-picture style is applied only when a large image exists, so a notification with
        // just an icon keeps the layout chosen above.
        if (notifyData != null && notifyData.getBitmapLargeImg() != null) {
            buildBigPictureStyle(context, builder, notifyData);
        }
        notification = builder.build();
        if(manager != null) {
        	// Posting under id_dex instead of the server id means only the event decides which
        	// notification is replaced.
        	manager.notify(id_dex, notification);
        } else {
            LogUtil.d(TAG, " NotificationManager is null, send notification failed.");
        }

        //通知弹出统计
        Map<String, String> map = new HashMap<String, String>();
        map.put("id", id);
        boolean enable = NotificationManagerCompat.from(context).areNotificationsEnabled();
        map.put("flag", enable ? "T" : "F");
        map.put("info", notifyData.getEvt() + "");
        V5TraceEx.INSTANCE.submit("P", "__NOTI__", map);
    }

    /**
     * Expands the notification with the downloaded large image and, when there is one, the icon as
     * the expanded large icon. The method returns before API 16 because
     * Notification.BigPictureStyle does not exist there; if neither bitmap is set, no style is
     * applied.
     */
    private static void buildBigPictureStyle(Context context, Notification.Builder builder, NotifyData notifyData) {
        if (Build.VERSION.SDK_INT < 16) {
            return;
        }

        Notification.BigPictureStyle style = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = true;
        options.inSampleSize = 2;

        if (notifyData.getBitmapIcon() != null) {
            style = new Notification.BigPictureStyle();
            style.bigLargeIcon(notifyData.getBitmapIcon());
        }
        if (notifyData.getBitmapLargeImg() != null) {
            if (style == null) {
                style = new Notification.BigPictureStyle();
            }
            style.bigPicture(notifyData.getBitmapLargeImg());
        }
        if (style != null) {
            builder.setStyle(style);
        }
    }

    public static int getNotificationId(int evt) {
        // Maps an event to its notification id and request code, e.g. event 4 gives 304 and event
        // 103 gives 403.
        return evt + 300;
    }

    /**
     * 发送本地通知，点击后打开指定页面
     */
    public static void sendLocalNotify(Context context, NotifyData notifyData, Class<?> cls, String targetUrl) {

        LogHelper.e(TAG, "sendLocalNotify + cls :" + cls);
        if (notifyData == null)
            return;
        if (!notifyData.isNeedNoti()) {
            LogUtil.d(TAG,"Notify-show-evt-needNoti = false return");
            return;
        }

        int evt = notifyData.getEvt();
        String id = notifyData.getNotiId();
        String title = notifyData.getMainTitle();
        String content = notifyData.getSecdTitle();

        LogUtil.d(TAG, "Notify-show-evt=" + evt + ",title=" + title + ",content=" + content);
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = null;
        Notification notification = null;
        final String channelId = "201";
        if(Build.VERSION.SDK_INT >= 26){
            NotificationChannel channel = new NotificationChannel(channelId, "com.lenovo.leos.cloud.sync", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context,channelId);
        }else {
            builder = new Notification.Builder(context);
        }
        LogHelper.e(TAG, "sendLocalNotify + builder.build");
        android.content.Intent intent = new android.content.Intent(context, cls);
        intent.setData(Uri.parse(targetUrl));
        // The current time in milliseconds cast to int keeps only its low 32 bits and may be
        // negative; it makes the request code, and so the PendingIntent, differ between calls.
        final int id_dex = (int) System.currentTimeMillis();
        intent.putExtra("requestCode", id_dex);
        // These extras tell the opened activity that it was started from a local notification and
        // should return to the main screen, and they carry the notification id and event for its
        // own statistics.
        intent.putExtra("skip", true);
        intent.putExtra("NotifyNeedBackToMain", true);
        intent.putExtra("isFromNotification", true);
        intent.putExtra("Localnotify", true);
        intent.putExtra("localnotifyid", id);
        intent.putExtra("localnotifyinfo", notifyData.getEvt());

        // With flags 0 and a new request code each time, every notification gets its own
        // PendingIntent instead of updating an earlier one's extras.
        PendingIntent pDIntent = PendingIntent.getActivity(context, id_dex, intent, 0);

        builder.setSmallIcon(R.drawable.icon_notification);

        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(pDIntent);

        notification = builder.build();
        LogHelper.e(TAG, "sendLocalNotify + notification.build");
        manager.notify(evt, notification);
        LogHelper.e(TAG, "anager.notify + evt:" + evt);

        //统计通知弹出/状态
        Map<String, String> map = new HashMap<String, String>();
        map.put("id", id);
        boolean enable = NotificationManagerCompat.from(context).areNotificationsEnabled();
        map.put("flag",  enable ? "T" : "F");
        map.put("info", notifyData.getEvt()+"");
        V5TraceEx.INSTANCE.submit("P", "__NOTI__", map);
    }

    /**
     * Returns true only when the given package is installed with versionCode 50200 or higher; any
     * lookup failure, such as the package being missing, is logged and gives false.
     */
    private static boolean isZuiRom(Context context) {

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo("com.syteza.cloudservice", 0);
            if (pi != null && pi.versionCode >= 50200) {
                LogHelper.e(TAG, "isZuiRom true");
                return true;
            }
            LogHelper.e(TAG, "isZuiRom false");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.e(TAG, "isZuiRom false");
            return false;
        }

    }

    /**
     * Returns the stored "OPENED_CLOUD_SERVICE" flag, which defaults to false when it was never
     * written.
     */
    public static boolean CloudServiceStart(Context context) {

        if(!SettingTools.readBoolean("OPENED_CLOUD_SERVICE", false)){
            return false;
        }else{
            return true;
        }
    }

    /**
     * 判断设备是否有设置过备份选项或者开启过自动备份。
     */
    private static boolean setedSyncSetting(Context context) {
        boolean isCallLogAutoSync = SyncSwitcherManager.readBoolean("CALLLOG_IS_AUTO_SYNC", false);
        boolean isContactAutoSync = SyncSwitcherManager.readBoolean("CONTACT_IS_AUTO_SYNC", false);
        boolean isMessageAutoSync = SyncSwitcherManager.readBoolean("SMS_IS_AUTO_SYNC", false);
        boolean isAppAutoSync = SyncSwitcherManager.readBoolean("APP_IS_AUTO_SYNC", false);
        boolean isPhotoAutoSync = SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC", false);
        boolean isDesktopAutoSync = SyncSwitcherManager.readBoolean("DESKTOP_IS_CAN_SHOW", false)
                && GlobalBroadcastHelper.isAutoBackup(context);
        boolean isLbsAutoSync = SettingTools.readBoolean("lbs_bgenabled", false);
        return isCallLogAutoSync || isContactAutoSync || isMessageAutoSync || isAppAutoSync || isPhotoAutoSync || isDesktopAutoSync || isLbsAutoSync;
    }

    /**
     * Compares local and cloud contacts in the background and returns a code for a mass deletion.
     * onPostExecute turns any non-zero code into a local notification that opens the contact
     * screen, but only if a user is still logged in and contact auto-sync is on.
     */
    static class ContactQueryTask extends AsyncTask<Boolean, Object, Integer> {

        private static final String TAG = "ContactQueryTask";

        /**
         * Result codes from doInBackground; 0 means no warning, and each non-zero code picks one
         * title string in onPostExecute.
         */
        private static final int LOCAL_CONTACT_ALL_DELETE = 1;
        private static final int LOCAL_CONTACT_DELETE_MANY = 2;
        private static final int CLOUD_CONTACT_ALL_DELETE = 3;
        private static final int CLOUD_CONTACT_DELETE_MANY = 4;


        private Context mContext;
        /**
         * Taken when the task is created; doInBackground uses it to map cloud ids to local contact
         * ids, while onPostExecute reads the user name again.
         */
        private String currentUser;

        public ContactQueryTask(Context c) {
            mContext = c;
            currentUser = LsfWrapper.getUserName(c);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Object... values) {

        }

        @Override
        protected Integer doInBackground(Boolean... params) {
            // A missing or empty argument counts as true, the same value checkContactDelete
            // passes.
            boolean autoSyncStart = params != null && params.length > 0 ? params[0] : true;
            // Cancellation is checked before work starts, after the counts and after the checksum
            // fetch; each check returns 0, which means no notification.
            if (isCancelled() || Thread.interrupted()) {
                return 0;
            }
            long t1 = System.nanoTime();
            int localContactSum = 0;
            int cloudContactSum = 0;

            localContactSum = JavaTypeUtils.convertInteger(ContactUtil.doQueryLocalContactNumber(mContext));

            // Progress is published first with the local count alone and again once the cloud
            // count is known; onProgressUpdate is empty, so this only matters if it is overridden.
            publishProgress(localContactSum, 0);
            if (LsfWrapper.isUserLogin()) {
                //云端联系人数量
                cloudContactSum = com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil.doQueryCloudContactNumber();
            }

            if (isCancelled() || Thread.interrupted()) {
                return 0;
            }
            publishProgress(localContactSum, cloudContactSum);

            // The checksum comparison lists contacts added, changed and deleted on each side;
            // without one the task reports no deletion.
            SyncChecksumResponse syncChecksumResponse = ContactPrepareService.getInterfaces(autoSyncStart).getSyncChecksumResponse(mContext);

            if (syncChecksumResponse == null) {
                return 0;
            }


            if (isCancelled() || Thread.interrupted()) {
                return 0;
            }

            StringBuilder sb = new StringBuilder();
            final List<Long> cLocalAddIdList = new ArrayList<Long>();
            final List<Long> cLocalDelIdList = syncChecksumResponse.getContactCDel();
            final List<Long> cCloudDelIdList = new ArrayList<Long>();

            final List<Long> sCloudAddIdList = syncChecksumResponse.getContactSAdd();
            final List<Long> sCloudDiffIdList = syncChecksumResponse.getContactSDiff();
            final List<Long> sCloudDeletdList = new ArrayList<Long>();

            List<Integer> contactCAdd = syncChecksumResponse.getContactCAdd();
            for (Integer id : contactCAdd) {
                if (id != null) {
                    sb.append(",");
                    sb.append(id);

                    cLocalAddIdList.add(Long.valueOf(id));
                }
            }

            List<Long> contactCDiff = syncChecksumResponse.getContactCDiff();
            for (Long id : contactCDiff) {
                // Changed contacts arrive as cloud ids and are converted to local contact ids for
                // the current user through PrivateContactData, the same way cloud deletions are
                // converted below.
                long cId = PrivateContactData.getContactCid(id.toString(), currentUser);
                sb.append(",");
                sb.append(cId);
                cCloudDelIdList.add(cId);
            }

            List<Long> contactSDel = syncChecksumResponse.getContactSDel();

            for (Long cloudId : contactSDel) {
                long contactCid = PrivateContactData.getContactCid(cloudId.toString(), currentUser);
                sb.append(",");
                sb.append(contactCid);
                sCloudDeletdList.add(contactCid);
            }

            // Local deletions are judged first, so a local code wins over a cloud one. With local
            // contacts remaining, 30 or more deletions give DELETE_MANY, e.g. 200 contacts and 35
            // deleted returns 2. With no local contacts left, any deletion means all were deleted,
            // e.g. 0 contacts and 5 deleted returns 1.
            int loacalDelSize = cLocalDelIdList.size();
            if (localContactSum > 0) {
                if (loacalDelSize >= 30) {
                    return LOCAL_CONTACT_DELETE_MANY;
                }
            } else {
                if (loacalDelSize > 0)
                    return LOCAL_CONTACT_ALL_DELETE;
            }

            // Cloud deletions follow the same rule using the cloud count fetched only for
            // logged-in users, so a logged-out run has a cloud sum of 0 and any cloud deletion
            // returns CLOUD_CONTACT_ALL_DELETE.
            int cloudDelSize = sCloudDeletdList.size();
            if (cloudContactSum > 0) {
                if (cloudDelSize >= 30) {
                    return CLOUD_CONTACT_DELETE_MANY;
                }
            } else {
                if (cloudDelSize > 0)
                    return CLOUD_CONTACT_ALL_DELETE;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The login is checked again on the UI thread because the user may have logged out
            // while the comparison ran.
            String currentUser = LsfWrapper.getUserName(mContext);
            //未登录或者登录信息被清除，直接返回
            if(currentUser == null || TextUtils.isEmpty(currentUser))
                return ;

            if (result == 0) { // 本地无删除，或少于30个
                return;
            }
            // The warning is shown only while contact auto-sync is on, the case in which deletions
            // would be synced; sendNotify uses the same switch the other way round, to drop merge
            // notifications.
            if (!SyncSwitcherManager.readBoolean("CONTACT_IS_AUTO_SYNC", false)) {
                return;
            }
            NotifyData notifyData = new NotifyData();
            notifyData.setNotiId(String.valueOf(EVT_LOCAL_CONTACT_DELETE));
            notifyData.setEvt(EVT_LOCAL_CONTACT_DELETE);
            notifyData.setNeedNoti(true);
            notifyData.setSecdTitle(mContext.getResources().getString(R.string.v52_contact_delete_content));
            if (result == LOCAL_CONTACT_ALL_DELETE) {
                notifyData.setMainTitle(mContext.getResources().getString(R.string.v52_local_contact_delete_all_title));
            } else if (result == LOCAL_CONTACT_DELETE_MANY) {
                notifyData.setMainTitle(mContext.getResources().getString(R.string.v52_local_contact_delete_many_title));
            } else if (result == CLOUD_CONTACT_ALL_DELETE) {
                notifyData.setMainTitle(mContext.getResources().getString(R.string.v52_cloud_contact_delete_all_title));
            } else if (result == CLOUD_CONTACT_DELETE_MANY) {
                notifyData.setMainTitle(mContext.getResources().getString(R.string.v52_cloud_contact_delete_many_title));
            }

            // The empty target URL becomes empty intent data, so the notification just opens the
            // contact main screen.
            sendLocalNotify(mContext, notifyData, ContactMainActivityV2.class, "");
        }
	}

}
