/*
 * Exposes the sync app's login, contact-sync, per-app backup, task, reset-backup, cloud-space and
 * cloud-photo state to other apps through a ContentProvider, with every URI routed by one static
 * UriMatcher. Most reads build a one-row MatrixCursor on the spot from login state and settings
 * stores, and many retry the login check once after a 500 ms pause. Per-app backup toggles and
 * task statuses live in SQLite tables behind two open helpers, and contact sync info behind a
 * third. Writes go through insert or update, which share upsert helpers; each helper returns a URI
 * whose trailing number carries a row id, a changed-row count or a status, and sends a change
 * notice. The cloud photo summary takes two steps: update starts an asynchronous fetch that
 * downloads thumbnails into a local folder and stores a row in a volatile field, then notifies the
 * URI, and a later query returns that row.
 */
package com.lenovo.leos.cloud.sync.common.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.img.ImageRemoteLoader;
import com.lenovo.base.lib.net.HTTPRequest;
import com.lenovo.base.lib.net.HttpResult;
import com.lenovo.base.lib.util.JavaTypeUtils;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserStorageDeTail;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.MediaScanner;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.lcp.task.TaskStatusOpenHelper;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.V5Conf;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.provider.dao.SelfBackupAppsInfoManager;
import com.lenovo.leos.cloud.sync.common.provider.dao.SelfBackupAppsOpenHelper;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.CommonUtils;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.UserSpace;
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseLineActivity;
import com.lenovo.leos.cloud.sync.contact.activity.v6.ContactImportActivity;
import com.lenovo.leos.cloud.sync.contact.activity.v6.ContactLoadingActivity;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupConstants;
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupHelper;
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupSettings;
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.lenovo.leos.cloud.sync.zuiguide.util.AppSelfRegisterInfo;
import com.lenovo.leos.cloud.sync.zuiguide.util.QuerySelfBackupAppHelper;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate sets every helper, the image task and rootPath, and all query and write paths below
 * depend on them.
 */
public class OptionProvider extends ContentProvider {
    public static final String TAG = "OptionProvider";

    /**
     * Authority used both by the matcher and by every notification URI built below; a caller's URI
     * must carry it for any path to match.
     */
    public static final String AUTHORITY = "com.lenovo.leos.cloud.sync.option";

    /** DB uri **/
    // 判断用户是否登录及是否已经进入过主页
    private static final String URI_PATH_IS_USER_LOGIN = "is_user_login";
    // 判断通讯录真实同步状态
    public static final String URI_PATH_IS_CONTACT_SYNC_INFO = "contact_sync_info";
    /**
     * Table name inside the cloudSettings database, written only by insertOrUpdateSyncInfo; it has
     * the same text as the public path but is used only in SQL.
     */
    private static final String TABLE_OF_CONTACT_SYNC_INFO = "contact_sync_info";
    // 判断通讯录同步开关状态
    private static final String URI_PATH_IS_CONTACT_SYNC_TOGGLE = "contact_sync_toggle";
    // 打开指定APP应用内机型备份开关
    private static final String URI_PATH_APP_BACKUP_TOGGLE = "dialect_toggle";
    // 查看指定APP应用内机型备份开关
    private static final String URI_APP_INTERNAL_BACKUP_TOGGLE = "app_internal_backup_toggle";
    // 打开指定APP的后台任务的机型备份开关，查询是否完结
    private static final String URI_PATH_TASK_STATUS = "task_status";
    // 备份恢复出厂设置信息uri
    private static final String URI_PATH_BACKUP_INFO_OF_RESET = "backup_info_of_reset";
    // 云空间信息uri
    private static final String URI_PATH_SPACE = "cloud_space";
    /**
     * Read-only path: query returns the photo auto-sync switch, while insert has no case for it
     * and update reaches its default, so both throw.
     */
    private static final String URI_PATH_PHOTO_BACKUP_TOGGLE = "photo_backup_toggle";
    /**
     * Path for the cloud photo summary: update starts a refresh, and query returns the last stored
     * row.
     */
    private static final String URI_PATH_PHOTO_CLOUD_BRIEF = "photo_cloud_brief";

    // 判断用户是否登录及是否已经进入过主页
    private static final int MATCH_IS_USER_LOGIN = 0;
    // 判断通讯录真实同步状态
    private static final int MATCH_IS_CONTACT_SYNC_INFO = 1;
    // 判断通讯录同步开关状态
    private static final int MATCH_IS_CONTACT_SYNC_TOGGLE = 2;
    // 打开指定APP应用内机型备份开关
    private static final int MATCH_CODE_APP_AUTO_BACKUP_TOGGLE = 3;
    // 查看指定APP应用内机型备份开关
    private static final int MATCH_APP_INTERNAL_BACKUP_TOGGLE = 4;
    // 打开指定APP的后台任务的机型备份开关，查询是否完结
    private static final int MATCH_TASK_STATUS = 5;
    // 备份恢复出厂设置信息uri
    private static final int MATCH_BACKUP_INFO_OF_RESET = 6;
    // 照片自动备份开关uri
    private static final int MATCH_PHOTO_BACKUP_TOGGLE = 7;
    // 云端照片概要信息uri
    private static final int MATCH_PHOTO_CLOUD_BRIEF = 8;
    /**
     * Codes only need to be distinct. query, getType, insert, delete and update all switch on
     * them, and a URI that matches none of them gets NO_MATCH and ends in an
     * IllegalArgumentException.
     */
    private static final int MATCH_CLOUD_SPACE = 9;

    /** uri type **/
    private static final String ITEM_TYPE_IS_USER_LOGIN = "vnd.android.cursor.item/vnd.cloud.sync.user.status";
    /**
     * MIME types returned by getType, one per match code; all are single-item types because every
     * cursor built here holds at most one row.
     */
    private static final String ITEM_TYPE_IS_CONTACT_SYNC_INFO = "vnd.android.cursor.item/vnd.cloud.sync.contact.info.status";
    private static final String ITEM_TYPE_IS_CONTACT_SYNC_TOGGLE = "vnd.android.cursor.item/vnd.cloud.sync.contact.toggle.status";
    private static final String ITEM_TYPE_APP_AUTO_BACKUP_TOGGLE = "vnd.android.cursor.item/vnd.cloud.app.auto.backup";
    private static final String ITEM_TYPE_APP_INTERNAL_BACKUP_TOGGLE = "vnd.android.cursor.item/vnd.cloud.sync.app.internal.backup";
    private static final String ITEM_TYPE_TASK_STATUS = "vnd.android.cursor.item/vnd.cloud.sync.task.status";
    private static final String ITEM_TYPE_BACKUP_INFO_OF_RESET = "vnd.android.cursor.item/vnd.cloud.sync.backup.info.of.reset";
    private static final String ITEM_TYPE_CLOUD_SPACE = "vnd.android.cursor.item/vnd.cloud.sync.cloud.space";
    private static final String ITEM_TYPE_PHOTO_AUTO_BACK_TOGGLE = "vnd.android.cursor.item/vnd.cloud.sync.photo.auto.backup";
    private static final String ITEM_TYPE_PHOTO_CLOUD_BRIEF = "vnd.android.cursor.item/vnd.cloud.sync.photo.cloud_brief";

    /**
     * Column name used in the one-row status cursors and also as the key read from callers'
     * ContentValues in the toggle writes.
     */
    private static final String COLUMN_STATUS = "status";

    /**
     * Column that holds the package name in the app toggle table; upserts and reads select on it
     * with a bound argument.
     */
    private static final String PARAM_PKGNAME = "pkgName";

    // 开关状态字段
    public static final String[] PROJECTION_DIALECT_TOGGLE = new String[] { "_id", PARAM_PKGNAME, COLUMN_STATUS };

    /**
     * Open helper for the contact sync info table. Only insertOrUpdateSyncInfo touches it; the
     * query path computes its row live and does not read this table.
     */
    private V61CloudSettings cloudSettings;

    /**
     * Built once when the class loads, so the patterns are in place before the first call reaches
     * query.
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    /**
     * Open helper whose database holds the per-app toggle table named by
     * URI_PATH_APP_BACKUP_TOGGLE; getAutoBackupToggle reads it and updateAppAutoBackupToggle
     * writes it.
     */
    private SelfBackupAppsOpenHelper mAppsOpenHelper;

    /**
     * Open helper for the task status table named by URI_PATH_TASK_STATUS, whose rows are keyed by
     * taskModuleId.
     */
    private TaskStatusOpenHelper mTaskOpenHelper;

    /**
     * Source of the cloud cover list, which updatePhotoCloudBrief requests through a callback.
     */
    private ImageQueryTask imageQueryTask;

    /**
     * Thumbnail folder: the largest storage root plus cloud_photos with a trailing slash, so new
     * File(rootPath) and new File(rootPath, name) resolve under the same folder.
     */
    private String rootPath;

    /**
     * Latest cloud photo row in the column order count, thumb0, thumb1, thumb2, hop_uri. It is
     * volatile so that a row written by the fetch callback is seen by the thread serving the next
     * query; null means no result is stored yet.
     */
    private volatile Object[] cloudPhotoRow;

    @Override
    public boolean onCreate() {
        // All fields are set before the observer is registered, and a failed registration is only
        // printed, so the provider still reports that it started.
        cloudSettings = new V61CloudSettings(getContext());
        mAppsOpenHelper = new SelfBackupAppsOpenHelper(getContext());
        mTaskOpenHelper = new TaskStatusOpenHelper(getContext());
        imageQueryTask = TaskFactory.getCloudImageQueryTask(getContext());
        rootPath = ExternalStorage.getBiggestStorageRootPath() + "/cloud_photos/";
        try {
            // Any change under the contacts Data URI, descendants included, triggers a change
            // notice on this provider's sync-info path so that watching clients query getSyncInfo
            // again.
            getContext().getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, true, new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    LogUtil.d(TAG, "on contact change");
                    getContext().getContentResolver().notifyChange(new Uri.Builder().authority(AUTHORITY)
                            .appendEncodedPath(URI_PATH_IS_CONTACT_SYNC_INFO).build(), null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Each match code maps to one builder method; the wildcard paths take their key from the
        // URI text after the last slash.
        switch (sURIMatcher.match(uri)) {
            case MATCH_IS_CONTACT_SYNC_INFO:
                String param = null;
                // getQueryParameter throws on opaque URIs, so the parameter is read only from
                // hierarchical ones; getSyncInfo only logs it.
                if (uri.isHierarchical()) {
                    param = uri.getQueryParameter("param");
                }
                return getSyncInfo(param);
            case MATCH_IS_CONTACT_SYNC_TOGGLE:
                return getSyncToggle();
            case MATCH_IS_USER_LOGIN:
                return getUserLogin();
            case MATCH_CODE_APP_AUTO_BACKUP_TOGGLE: {
                final String key = uri.toString();
                String pkgName = key.substring(key.lastIndexOf("/") + 1);
                return getAppAutoBackupToggleStatus(pkgName);
            }
            case MATCH_APP_INTERNAL_BACKUP_TOGGLE:
                return getAppInternalBackupToggleStatus(uri);
            case MATCH_TASK_STATUS: {// task moduleId等于最后一路径
                final String key = uri.toString();
                // Here there is no +1, so the module id keeps its leading slash:
                // .../task_status/photo gives /photo. insert and update cut the id the same way,
                // so the keys stored and the keys queried agree.
                String moduleId = key.substring(key.lastIndexOf("/"));
                return getTaskStatus(moduleId);
            }
            case MATCH_BACKUP_INFO_OF_RESET: {
                return getBackupInfoOfReset();
            }
            case MATCH_PHOTO_BACKUP_TOGGLE:
                return getPhotoAutoBackupToggleStatus();
            case MATCH_CLOUD_SPACE:
                return querySpace();
            case MATCH_PHOTO_CLOUD_BRIEF:
                return getPhotoCloudBrief();
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * The three fixed columns come first, then one column per storage detail id in list order;
     * querySpace adds values by name, so it must use exactly these names.
     */
    private String[] getColumns(UserSpace userSpace) {
        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.add("allSpaceSize");
        arrayList.add("usedSpaceSize");
        arrayList.add("spaceAddr");
        if (userSpace.getDeTails() != null) {
            for (UserStorageDeTail deTail : userSpace.getDeTails()) {
                arrayList.add(deTail.getId());
            }
        }
        return arrayList.toArray(new String[0]);
    }

    /**
     * 功能描述：获取云盘空间信息
     */
    private Cursor querySpace() {
        // Without network this returns a null cursor and makes no request, so callers must handle
        // null.
        if (!BackgroundDataTools.canConnectInternet()) {
            return null;
        }
        UserSpace userSpace = null;
        MatrixCursor spaceCursor = null;
        try {
            // If the request or the UserSpace parsing throws, the catch logs it and null is
            // returned, because the cursor has not been built yet.
            String space = UserSpaceUtil.queryCloudUserSpace();
            userSpace = new UserSpace(space);

            spaceCursor = new MatrixCursor(getColumns(userSpace), 0);
            MatrixCursor.RowBuilder rowBuilder = spaceCursor.newRow();
            // Values are added by column name, so their order need not follow getColumns; the link
            // wraps the URL-encoded space page address inside a lesync deep link.
            rowBuilder.add("spaceAddr", "lesync://ptn/web.do?targetUrl=" + URLEncoder.encode(Config.getSpaceUseUrl() + "?from=9"));
            rowBuilder.add("allSpaceSize", Long.valueOf(userSpace.getAllSpaceSize()));
            rowBuilder.add("usedSpaceSize", Long.valueOf(userSpace.getUsedSpaceSize()));

            // Each detail adds its space value under its own id, matching the extra columns that
            // getColumns created from the same list.
            if (userSpace.getDeTails() != null) {
                for (UserStorageDeTail deTail : userSpace.getDeTails()) {
                    rowBuilder.add(deTail.getId(), deTail.getSpace());
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "querySpace", e);
        }
        return spaceCursor;
    }

    /**
     * Status is -1 when logged out, 0 when logged in but the package fails the whitelist checks or
     * is disabled, and 1 when it is whitelisted and enabled; the package is the last path segment.
     */
    private Cursor getAppInternalBackupToggleStatus(Uri uri) {
        MatrixCursor backupCursor = new MatrixCursor(new String[] { COLUMN_STATUS }, 0);
        String pkgName = uri.getLastPathSegment();
        boolean isUserLogin = LsfWrapper.isUserLogin();
        int status = -1;
        if (isUserLogin) {
            status = 0;
            boolean containsInWhiteList = getAppInternalBackupContainInWhiteList(pkgName);
            if (containsInWhiteList) {
                boolean enableStatus = LeBackupHelper.getUserEnableStatus(pkgName, null, true);
                status = enableStatus ? 1 : 0;
            }
        }
        backupCursor.addRow(new Object[] { status });
        return backupCursor;
    }

    /**
     * 功能描述：改变机型应用备份的开关状态
     *
     * @param uri
     *            The uri to query.
     * @param values
     *            ContentValues 值
     * @return 改变的条数，0为失败
     */
    private int updateAppInternalBackupToggle(final Uri uri, ContentValues values) {
        int row = 0;
        String pkgName = uri.getLastPathSegment();
        boolean isDone = LsfWrapper.isUserLogin();
        if (isDone) {
            boolean containsInWhiteList = getAppInternalBackupContainInWhiteList(pkgName);
            // Writes only when logged in, when the package is whitelisted and when values carries
            // a status. Status 1 turns the switch on, any other integer turns it off, and row
            // becomes 1.
            if (containsInWhiteList && values != null) {
                Integer status = values.getAsInteger(COLUMN_STATUS);
                if (status != null) {
                    boolean toggle = (status.intValue() == 1);
                    LeBackupHelper.saveUserEnableStatus(pkgName, toggle, null, false);
                    row = 1;
                }
            }
        }
        // The change notice goes out even when nothing was written, so observers query again and
        // see the unchanged state.
        Context context = getContext();
        if (context != null) {
            // The notifyChange overload that takes flags exists from API 24; older releases fall
            // back to the plain call.
            if (Build.VERSION.SDK_INT >= 24) {
                // NOTIFY_SYNC_TO_NETWORK | NOTIFY_NO_DELAY
                context.getContentResolver().notifyChange(uri, null, 32769);
            } else {
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        return row;
    }

    /**
     * 判断指定应用的开关是否在账户推荐的白名单中
     */
    private boolean getAppInternalBackupContainInWhiteList(String pkgName) {
        // 屏蔽列表中的应用不需要备份
        if (LeBackupConstants.BLOCK_PN_SET.contains(pkgName)) {
            return false;
        }
        // A null support result counts as unsupported, the same as FALSE.
        Boolean isSupport = LeBackupHelper.getAppSupportStatus(getContext(), pkgName);
        if (isSupport == null || !isSupport) {
            return false;
        }
        // The stored setting is expected as an object with a whitelist array of items carrying
        // pkg. An empty setting gives false at once; a missing key or an item without pkg throws,
        // is logged and gives false, even if a later item would have matched.
        String array = LeBackupSettings.readString("lbs_whitelist_data", "");
        if (!TextUtils.isEmpty(array)) {
            try {
                JSONObject jsonObject = new JSONObject(array);
                JSONArray jsonArray = jsonObject.getJSONArray("whitelist");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject whiteListItem = jsonArray.getJSONObject(i);
                    String whiteListPkgName = whiteListItem.getString("pkg");
                    // Exact, case-sensitive match, and the first hit returns true.
                    if (pkgName.equals(whiteListPkgName)) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                LogUtil.w(e);
            }
        }
        return false;
    }

    /**
     * Builds one row of sync_info text, hop_uri deep link and a case code: 0 when logged out, 2
     * when auto sync is on with a baseline, 3 when it is on without one, and 1 when it is off.
     * Before choosing, it may turn the auto-sync switch off, so this read can change stored
     * settings, and every branch also records a trace event.
     */
    private Cursor getSyncInfo(String param) {
        LogUtil.d(TAG, "getSyncInfo param " + param);
        String[] projection = new String[] { "sync_info", "hop_uri", "case" };
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        if (getContext() != null) {
            // Clients holding this cursor are told to query again whenever the sync-info URI is
            // notified.
            cursor.setNotificationUri(getContext().getContentResolver(),
                    new Uri.Builder().scheme("content").authority(AUTHORITY).appendEncodedPath(URI_PATH_IS_CONTACT_SYNC_INFO).build());
        }
        boolean isDone = LsfWrapper.isUserLogin();
        // A logged-out result is checked once more after 500 ms, which blocks the calling thread
        // for that time; the same retry appears in the other status reads.
        if (!isDone) {
            try {
                Thread.sleep(500);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            isDone = LsfWrapper.isUserLogin();
        }
        if (!isDone) {
            LogUtil.d(TAG, "getSyncInfo is not login");
            String info = getContext() != null ? getContext().getString(R.string.v6_user_login) : "";
            String url = "lecloudsrv://ptn/user_login.do";
            cursor.addRow(new Object[] { info, url, 0 });
            V5TraceEx.INSTANCE.setStartUpOrigin(V5TraceEx.StartUpOrigin.from_addressbook_l);
            V5TraceEx.INSTANCE.traceExternalEvent("Return", "addressbook_Login", null,
                    "ZUIS_addressbook");
            return cursor;
        }
        // With a baseline and auto sync on, the switch is turned off when the local or the cloud
        // count is zero, or otherwise when either count from the delete check reaches 30. For
        // example {0, 120} closes it at once, while {100, 120} goes on to the delete check.
        if (V52BaseLineActivity.isBuildBaseLine(getContext()) && SyncSwitcherManager.readBoolean("CONTACT_IS_AUTO_SYNC", false)) {
            int[] chk = ContactUtil.getContactNums(getContext());
            if (chk.length == 2 && (chk[0] == 0 || chk[1] == 0)) {
                SyncSwitcherManager.saveBoolean("CONTACT_IS_AUTO_SYNC", false);
                LogUtil.d(TAG, "getSyncInfo close sync switch when local " + chk[0] + " cloud " + chk[1]);
            } else {
                chk = ContactUtil.syncContactCheckDelete(getContext());
                if (chk.length == 2 && (chk[0] >= 30 || chk[1] >= 30)) {
                    SyncSwitcherManager.saveBoolean("CONTACT_IS_AUTO_SYNC", false);

                    LogUtil.d(TAG, "getSyncInfo close sync switch when localBubble " + chk[0] + " cloudBubble " + chk[1]);
                }
            }
        }
        // The switch is read again here, so the checks above can move this same call from the
        // switch-on branches to the switch-off ones.
        if (SyncSwitcherManager.readBoolean("CONTACT_IS_AUTO_SYNC", false)) {
            if (V52BaseLineActivity.isBuildBaseLine(getContext())) {
                // Task 11 running or marked successful gives the running text; otherwise the done
                // text is used. Both use case 2 and an empty hop_uri.
                boolean doing = TaskHoldersManager.isTaskRunning(11, true);
                boolean isSuccess = TaskStatusManager.getTaskStatus(11);
                if (doing || isSuccess) {
                    LogUtil.d(TAG, "getSyncInfo contact sync is running");
                    String info = getContext() != null ? getContext().getString(R.string.v6_contact_sync_running) : "";
                    String url = "";
                    cursor.addRow(new Object[] { info, url, 2 });
                    V5TraceEx.INSTANCE.setStartUpOrigin(V5TraceEx.StartUpOrigin.from_addressbook_l);
                    V5TraceEx.INSTANCE.traceExternalEvent("Return", "addressbook_Status", "F",
                            "ZUIS_addressbook");
                } else {
                    LogUtil.d(TAG, "getSyncInfo contact sync is done");
                    String info = getContext() != null ? getContext().getString(R.string.v6_contact_sync_done) : "";
                    String url = "";
                    cursor.addRow(new Object[] { info, url, 2 });
                    V5TraceEx.INSTANCE.setStartUpOrigin(V5TraceEx.StartUpOrigin.from_addressbook_l);
                    V5TraceEx.INSTANCE.traceExternalEvent("Return", "addressbook_Status", "T",
                            "ZUIS_addressbook");
                }

            } else {
                LogUtil.d(TAG, "getSyncInfo do not build baseLine");
                cursor.addRow(new Object[] { "", "", 3 });
                V5TraceEx.INSTANCE.setStartUpOrigin(V5TraceEx.StartUpOrigin.from_addressbook_l);
                V5TraceEx.INSTANCE.traceExternalEvent("Return", "addressbook_Sync", "0",
                        "ZUIS_addressbook");
            }
        } else {
            if (V52BaseLineActivity.isBuildBaseLine(getContext())) {
                LogUtil.d(TAG, "getSyncInfo startContactCheck when sync switch closed");
                // With the switch off, the switch is also saved as off when the second count of
                // the full check reaches 30 or when the local contact number parses to 0. Because
                // of ||, the local number is queried only when the first test fails, so local
                // stays -1 in the log otherwise.
                int[] chk = ContactUtil.syncContactCheckAll(getContext());
                int local = -1;
                if ((chk != null && chk.length >= 2 && chk[1] >= 30) || (local = JavaTypeUtils.convertInteger(ContactUtil.doQueryLocalContactNumber(getContext()), -1)) == 0) {
                    SyncSwitcherManager.saveBoolean("CONTACT_IS_AUTO_SYNC", false);
                    LogUtil.d(TAG, "getSyncInfo close sync switch when c_del or local " + local);
                }
                // A total above zero gives the change-count message, and zero gives the prompt to
                // open the switch; both use case 1 and the contact deep link.
                int total = 0;
                for (int value : chk) {
                    total = total + value;
                }
                if (total > 0) {
                    String info = "";
                    if (getContext() != null) {
                        info = getContext().getString(R.string.v6_contact_change_local, String.valueOf(total));
                    }
                    LogUtil.d(TAG, "getSyncInfo startContactCheck result " + info);
                    String url = "lecloudsrv://ptn/contact.do";
                    cursor.addRow(new Object[] { info, url, 1 });

                    // The trace value lists the 1-based positions of nonzero counts: chk {2, 0, 5}
                    // gives total 7 in the message and 1;3 in the trace.
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < chk.length; i++) {
                        int value = chk[i];
                        if (value > 0) {
                            sb.append(sb.toString().isEmpty() ? String.valueOf(i+1) : ";" + (i+1));
                        }
                    }
                    V5TraceEx.INSTANCE.setStartUpOrigin(V5TraceEx.StartUpOrigin.from_addressbook_l);
                    V5TraceEx.INSTANCE.traceExternalEvent("Return", "addressbook_Sync", sb.toString(),
                            "ZUIS_addressbook");
                } else {
                    String info = "";
                    if (getContext() != null) {
                        info = getContext().getString(R.string.v6_need_user_open_sync_switch);
                    }
                    LogUtil.d(TAG, "getSyncInfo startContactCheck result " + info);
                    String url = "lecloudsrv://ptn/contact.do";
                    cursor.addRow(new Object[] { info, url, 1 });
                    V5TraceEx.INSTANCE.setStartUpOrigin(V5TraceEx.StartUpOrigin.from_addressbook_l);
                    V5TraceEx.INSTANCE.traceExternalEvent("Return", "addressbook_Sync", "0",
                            "ZUIS_addressbook");
                }
            } else {
                LogUtil.d(TAG, "getSyncInfo sync switch closeddo not build baseLine");
                String info = "";
                if (getContext() != null) {
                    info = getContext().getString(R.string.v6_need_user_open_sync_switch);
                }
                String url = "lecloudsrv://ptn/contact.do";
                cursor.addRow(new Object[] { info, url, 1 });
                V5TraceEx.INSTANCE.setStartUpOrigin(V5TraceEx.StartUpOrigin.from_addressbook_l);
                V5TraceEx.INSTANCE.traceExternalEvent("Return", "addressbook_Sync", "0",
                        "ZUIS_addressbook");
            }
        }

        return cursor;
    }

    /**
     * 更新或者插入通讯录同步信息，并发送更新通知
     */
    private Uri insertOrUpdateSyncInfo(ContentValues values) {
        // The table is treated as holding a single row. If any row exists, the rows whose
        // sync_info and hop_uri equal the first row's are updated; otherwise values are inserted.
        // The URI ends in the changed-row count after an update, or in the new row id (or -1)
        // after an insert, and update() passes that number back.
        SQLiteDatabase db = cloudSettings.getReadableDatabase();
        Cursor cursor = db.query(TABLE_OF_CONTACT_SYNC_INFO, null, null, null, null, null, null);
        Uri resultUri;
        Uri uri = new Uri.Builder().authority(AUTHORITY).appendEncodedPath(URI_PATH_IS_CONTACT_SYNC_INFO).build();
        if (cursor != null && cursor.moveToNext()) {
            LogUtil.d(TAG, "insertOrUpdateSyncInfo update " + values);
            long row = db.update(TABLE_OF_CONTACT_SYNC_INFO, values, "sync_info = ? and hop_uri = ?",
                    new String[] { cursor.getString(cursor.getColumnIndex("sync_info")), cursor.getString(cursor.getColumnIndex("hop_uri")) });
            resultUri = ContentUris.withAppendedId(uri, row);
        } else {
            LogUtil.d(TAG, "insertOrUpdateSyncInfo insert");
            long row = db.insert(TABLE_OF_CONTACT_SYNC_INFO, null, values);
            resultUri = ContentUris.withAppendedId(uri, row);
        }
        // The cursor is closed only after the update, because the where arguments are read from
        // it.
        if (cursor != null)
            cursor.close();
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(resultUri, null);
        }
        return resultUri;
    }

    /**
     * Status is 1 only when logged in, after the same 500 ms retry, and with the contact auto-sync
     * switch on; otherwise it is 0.
     */
    private Cursor getSyncToggle() {
        LogUtil.d(TAG, "getSyncToggle");
        MatrixCursor cursor = new MatrixCursor(new String[] { COLUMN_STATUS }, 1);
        boolean isDone = LsfWrapper.isUserLogin();
        if (!isDone) {
            try {
                Thread.sleep(500);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            isDone = LsfWrapper.isUserLogin();
        }
        int status = 0;
        if (isDone && SyncSwitcherManager.readBoolean("CONTACT_IS_AUTO_SYNC", false)) {
            status = 1;
        }
        cursor.addRow(new Object[] { status });
        return cursor;
    }

    /**
     * Returns the sync-toggle URI ending in 1 when the request took effect and 0 when it did not,
     * so update() reports 1 or 0. Turning on needs login, a built baseline and task 11 running or
     * successful; otherwise the switch keeps its value and an activity is started for the missing
     * step.
     */
    private Uri insertOrUpdateSyncToggle(ContentValues values) {
        Uri resultUri;
        boolean isDone = LsfWrapper.isUserLogin();
        if (!isDone) {
            try {
                Thread.sleep(500);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            isDone = LsfWrapper.isUserLogin();
        }
        int status = 0;
        Uri uri = new Uri.Builder().authority(AUTHORITY).appendEncodedPath(URI_PATH_IS_CONTACT_SYNC_TOGGLE).build();
        // A null values while logged in with a baseline also goes to the else branch, which starts
        // the loading activity.
        if (values != null && isDone && V52BaseLineActivity.isBuildBaseLine(getContext())) {
            Integer statusInt = values.getAsInteger(COLUMN_STATUS);
            if (statusInt != null) {
                LogUtil.d(TAG, "insertOrUpdateSyncToggle status " + (statusInt == 1));
                if (statusInt == 1) {
                    boolean doing = TaskHoldersManager.isTaskRunning(11, true);
                    boolean isSuccess = TaskStatusManager.getTaskStatus(11);
                    if (doing || isSuccess) {
                        LogUtil.d(TAG, "insertOrUpdateSyncToggle contact sync is running");
                        // Toast has to be shown on the main thread, while this method runs on the
                        // caller's thread, so the toast is posted.
                        ThreadUtil.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Context context = getContext();
                                Toast.makeText(context, R.string.v61_contact_sync_switch_open_success, Toast.LENGTH_SHORT).show();
                            }
                        });
                        SyncSwitcherManager.saveBoolean("CONTACT_IS_AUTO_SYNC", true);
                        status = 1;
                        resultUri = ContentUris.withAppendedId(uri, status);
                    } else {
                        // When the task is neither running nor successful, the switch is not
                        // saved; the loading activity is started and status 0 is reported.
                        goBuildBaseLineIfNeeded();
                        status = 0;
                        resultUri = ContentUris.withAppendedId(uri, status);
                    }
                } else {
                    // Any status other than 1 turns the switch off without further checks and
                    // counts as success.
                    SyncSwitcherManager.saveBoolean("CONTACT_IS_AUTO_SYNC", false);
                    status = 1;
                    resultUri = ContentUris.withAppendedId(uri, status);
                }
            } else {
                status = 0;
                LogUtil.d(TAG, "insertOrUpdateSyncToggle failed no values");
                resultUri = ContentUris.withAppendedId(uri, status);
            }
        } else {
            // failed
            if (!isDone) {
                LogUtil.d(TAG, "insertOrUpdateSyncToggle showAccountPage");
                // Started from the provider's context, which is not an activity, so
                // FLAG_ACTIVITY_NEW_TASK is required.
                Intent intent = new Intent(getContext(), ContactImportActivity.class);
                intent.putExtra("open", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (getContext() != null) {
                    getContext().startActivity(intent);
                }
            }
            else {
                goBuildBaseLineIfNeeded();
            }
            status = 0;
            LogUtil.d(TAG, "insertOrUpdateSyncToggle failed is not login or do not build baseLine");
            resultUri = ContentUris.withAppendedId(uri, status);
        }
        // Observers of the toggle are notified whatever the outcome.
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(resultUri, null);
        }
        return resultUri;
    }

    /**
     * 功能描述:当使用者修改同步开关时没有建基线,建基线
     */
    private void goBuildBaseLineIfNeeded() {
        // Starts the contact loading activity in a new task whenever a context exists; the callers
        // decide when that is needed.
        if (getContext() == null)
            return;
        Intent buildBaseLineIntent = new Intent(getContext(), ContactLoadingActivity.class);
        buildBaseLineIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(buildBaseLineIntent);
    }

    private Cursor getUserLogin() {
        // 返回值：0 未登录；1 已登录且进入过主页；-1 已登录但未进入过主页
        MatrixCursor cursor = new MatrixCursor(new String[] { COLUMN_STATUS }, 1);
        // The first-main flag defaults to true, so a logged-in user whose flag was never saved
        // gets -1.
        boolean firstStart = SettingTools.readBoolean(V5Conf.INSTANCE.getFIRST_MAIN(), true);
        boolean isDone = LsfWrapper.isUserLogin();
        int status = 0;
        if (isDone) {
            if (!firstStart) {
                status = 1;
            } else {
                status = -1;
            }
        }
        cursor.addRow(new Object[] { status });
        return cursor;
    }

    /**
     * 功能描述：获取指定APP的备份开关状态
     *
     * @param pkgName
     *            包名
     * @return 状态，-1:未登录,0:关闭,1:开启
     */
    private Cursor getAppAutoBackupToggleStatus(String pkgName) {
        LogUtil.d(TAG, "AutoBackupToggle-getAppAutoBackupToggleStatus pkgName = " + pkgName);
        MatrixCursor cursor = new MatrixCursor(new String[] { COLUMN_STATUS }, 0);
        boolean isDone = LsfWrapper.isUserLogin();
        if (!isDone) {
            try {
                Thread.sleep(500);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            isDone = LsfWrapper.isUserLogin();
        }
        boolean appAutoBackup = false;
        // The toggle lookup runs even when logged out, which can refresh the cached app list over
        // the network, but its result is then replaced by -1.
        if (!TextUtils.isEmpty(pkgName)) {
            appAutoBackup = queryAutoBackupToggle(pkgName);
        }
        int status = 0;
        if (!isDone) {
            LogUtil.d(TAG, " AutoBackupToggle-isUserLogin : " + false);
            status = -1;
        } else {
            if (appAutoBackup) {
                status = 1;
            }
        }
        LogUtil.d(TAG, " AutoBackupToggle-isUserLogin : " + isDone + ", appAutoBackup : " + appAutoBackup + ", status : " + status
                + ", pkgName : " + pkgName);
        cursor.addRow(new Object[] { status });
        return cursor;
    }

    /**
     * Refreshes the local toggle table from the remote list at most once per 24 hours
     * (1000*60*60*24 = 86,400,000 ms), and inside that window only reads the table. The value
     * returned always comes from the table; toggleStatus from the loop only feeds the log.
     */
    private boolean queryAutoBackupToggle(final String pkgName) {
        LogUtil.d(TAG, " AutoBackupToggle-queryAutoBackupToggle start.");
        boolean toggleStatus = false;
        long lastQueryTime = SettingTools.readLong("LAST_TIME_QUERY_SELF_BACKUP_APPS", 0L);
        if (System.currentTimeMillis() - lastQueryTime < 1000 * 60 * 60 * 24) {
            LogUtil.d(TAG, " AutoBackupToggle-queryAutoBackupToggle time limit.");
            return getAutoBackupToggle(pkgName);
        }
        List<String> pkgNames = new ArrayList<String>();
        try {
            pkgNames = QuerySelfBackupAppHelper.querySupportSelfBackupApps();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty or failed fetch returns false without saving the time, so the next call tries
        // the network again.
        if (pkgNames == null || pkgNames.isEmpty()) {
            LogUtil.d(TAG, " AutoBackupToggle-queryAutoBackupToggle-querySupportSelfBackupApps, appNames is empty.");
            return false;
        }
        List<AppSelfRegisterInfo> apps = CommonUtils.getSupportSelfRegisterAppInfo(pkgNames);
        for (AppSelfRegisterInfo app : apps) {
            if (pkgName.equals(app.getPackageName())) {
                toggleStatus = (app.isSelfRegister() && app.isBackupStatus());
            }
            if (getContext() != null) {
                // Each listed app is stored as 1 when self-registered with backup on, 0 when
                // registered with backup off, and -1 when not registered.
                SelfBackupAppsInfoManager.initAppSelfBackupToggleStatus(getContext(), app.getPackageName(), app.isSelfRegister() ? (app.isBackupStatus() ? 1 : 0) : -1);
            }
        }
        if (getContext() != null) {
            // The time is saved only after the loop, so a throw inside the loop leaves the next
            // call to fetch again.
            SettingTools.saveLong("LAST_TIME_QUERY_SELF_BACKUP_APPS", System.currentTimeMillis());
        }
        try {
            Thread.sleep(100);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        LogUtil.d(TAG, " AutoBackupToggle-queryAutoBackupToggle, pkgNames = " + pkgName + ", toggleStatus = " + toggleStatus);
        return getAutoBackupToggle(pkgName);
    }

    /**
     * Only the first row for the package counts. The result is true only when that row's status is
     * 1; no row, an empty name or a read error gives false.
     */
    private boolean getAutoBackupToggle(String pkgName) {
        LogUtil.d(TAG, "AutoBackupToggle-getAutoBackupToggle pkgName = " + pkgName);
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }
        SQLiteDatabase db = mAppsOpenHelper.getReadableDatabase();
        Cursor cursor = db.query(URI_PATH_APP_BACKUP_TOGGLE, null, PARAM_PKGNAME + " = ?",
                new String[] { pkgName }, null, null, null);
        boolean autoBackupToggleStatus = false;
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int status = cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
                    autoBackupToggleStatus = (status == 1);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "AutoBackupToggle-getAutoBackupToggle error " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return autoBackupToggleStatus;
    }

    /**
     * 功能描述：更改指定APP的备份开关状态
     *
     * @param toggleValues
     *            需要更改的 ContentValues 值
     * @param pkgName
     *            包名
     * @return 更新或插入后的Uri
     */
    private Uri updateAppAutoBackupToggle(ContentValues toggleValues, String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }
        SQLiteDatabase db = mAppsOpenHelper.getWritableDatabase();
        Cursor cursor = db.query(URI_PATH_APP_BACKUP_TOGGLE, null, PARAM_PKGNAME + " = ?",
                new String[] { pkgName }, null, null, null);
        Uri resultUri;
        long toggleId;
        Uri uri = new Uri.Builder().authority(AUTHORITY).appendEncodedPath(URI_PATH_APP_BACKUP_TOGGLE).build();
        // An existing package row is updated in place and the URI ends in the count of updated
        // rows. Otherwise pkgName is put into the caller's values, changing that object, and the
        // URI ends in the new row id or -1. For example a first insert with row id 3 gives
        // .../dialect_toggle/3, and a later update gives .../dialect_toggle/1.
        if (cursor != null && cursor.moveToNext()) {
            LogUtil.d(TAG, "AutoBackupToggle-updateAppAutoBackupToggle update " + toggleValues);
            toggleId = db.update(URI_PATH_APP_BACKUP_TOGGLE, toggleValues, PARAM_PKGNAME + " = ?",
                    new String[] { String.valueOf(pkgName) });
        } else {
            LogUtil.d(TAG, "AutoBackupToggle-updateAppAutoBackupToggle insert");
            toggleValues.put(PARAM_PKGNAME, pkgName);
            toggleId = db.insert(URI_PATH_APP_BACKUP_TOGGLE, null, toggleValues);
        }
        resultUri = ContentUris.withAppendedId(uri, toggleId);
        if (cursor != null)
            cursor.close();
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(resultUri, null);
        }
        return resultUri;
    }

    /**
     * The selection and its arguments come straight from the caller, and the module id in the URI
     * path is not used. A null selection deletes every task row, and the URI ends in the
     * deleted-row count, which delete() takes back out.
     */
    private Uri deleteTaskStatus(String whereString, String[] whereArgs) {
        SQLiteDatabase db = mTaskOpenHelper.getWritableDatabase();
        Uri uri = new Uri.Builder().authority(AUTHORITY).appendEncodedPath(URI_PATH_TASK_STATUS).build();
        LogUtil.d(TAG, " deleteTaskStatus whereClause : " + whereString + " whereArgs : " + whereArgs);
        long toggleId = db.delete(URI_PATH_TASK_STATUS, whereString, whereArgs);
        Uri resultUri = ContentUris.withAppendedId(uri, toggleId);
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(resultUri, null);
        }
        return resultUri;
    }

    /**
     * 功能描述：更新/插入 Task 状态
     */
    private Uri insertOrUpdateTaskStatus(ContentValues toggleValues, String moduleId) {
        // Same upsert shape as the app toggle, with rows keyed by taskModuleId, which keeps the
        // leading slash taken from the URI; on insert the caller's values gain taskModuleId.
        if (TextUtils.isEmpty(moduleId)) {
            return null;
        }
        SQLiteDatabase db = mTaskOpenHelper.getWritableDatabase();
        Cursor cursor = db.query(URI_PATH_TASK_STATUS, null, "taskModuleId = ?",
                new String[] { moduleId }, null, null, null);
        Uri resultUri;
        long toggleId;
        Uri uri = new Uri.Builder().authority(AUTHORITY).appendEncodedPath(URI_PATH_TASK_STATUS).build();
        if (cursor != null && cursor.moveToNext()) {
            LogUtil.d(TAG, " insertOrUpdateTaskStatus update : " + toggleValues);
            toggleId = db.update(URI_PATH_TASK_STATUS, toggleValues, "taskModuleId = ?",
                    new String[] { moduleId });
        } else {
            LogUtil.d(TAG, " insertOrUpdateTaskStatus insert : " + toggleValues);
            toggleValues.put("taskModuleId", moduleId);
            toggleId = db.insert(URI_PATH_TASK_STATUS, null, toggleValues);
        }
        resultUri = ContentUris.withAppendedId(uri, toggleId);
        if (cursor != null) {
            cursor.close();
        }
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(resultUri, null);
        }
        return resultUri;
    }

    /**
     * 功能描述：获取指定Task的状态，-1:未登录,0:未完成,1:已完成
     */
    private Cursor getTaskStatus(String moduleId) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "taskStatus" }, 0);
        boolean isDone = LsfWrapper.isUserLogin();
        if (!isDone) {
            try {
                Thread.sleep(500);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            isDone = LsfWrapper.isUserLogin();
        }
        // The table is read even when logged out, and in that case its result is dropped.
        boolean taskStatus = !TextUtils.isEmpty(moduleId) ? queryTaskStatus(moduleId) : false;
        int status = 0;
        if (!isDone) {
            LogUtil.d(TAG, " getTaskStatus isUserLogin : " + false);
            status = -1;
        } else {
            status = taskStatus ? 1 : 0;
        }
        cursor.addRow(new Object[] { status });
        return cursor;
    }

    /**
     * 功能描述：查询指定Task的状态
     */
    private boolean queryTaskStatus(String moduleId) {
        // The first matching row decides; no row, a read error or any value other than 1 gives
        // false.
        if (TextUtils.isEmpty(moduleId)) {
            return false;
        }
        SQLiteDatabase db = mTaskOpenHelper.getReadableDatabase();
        Cursor cursor = db.query(URI_PATH_TASK_STATUS, null, "taskModuleId = ?",
                new String[] { moduleId }, null, null, null);
        LogUtil.d(TAG, " queryTaskStatus cursor : " + (cursor != null ? Arrays.toString(cursor.getColumnNames()) : null));
        boolean autoBackupToggleStatus = false;
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int status = cursor.getInt(cursor.getColumnIndex("taskStatus"));
                    LogUtil.d(TAG, " queryTaskStatus autoBackupToggleStatus : " + status);
                    autoBackupToggleStatus = (status == 1);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, " queryTaskStatus error " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return autoBackupToggleStatus;
    }

    /**
     * When logged in, the stored values fill the row, with defaults 0, 0, 1 and empty text if
     * unset. When logged out, every field is -1 except lastdesc, which is null.
     */
    private Cursor getBackupInfoOfReset() {
        LogUtil.d(TAG, " getBackupInfoOfReset start");
        String cols[] = new String[] { "lasttime", "status", "lastresult", "lastdesc" };
        MatrixCursor cursor = new MatrixCursor(cols, 1);
        boolean isDone = LsfWrapper.isUserLogin();
        if (!isDone) {
            try {
                Thread.sleep(500);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            isDone = LsfWrapper.isUserLogin();
        }
        BackupInfoDbInfo info = new BackupInfoDbInfo()
                .setLastTime(isDone ? SyncSwitcherManager.getLongValue("last_reset_backup_time", 0L) : -1L)
                .setStatus(isDone ? SyncSwitcherManager.getIntValue("last_reset_backup_status", 0) : -1)
                .setLastResult(isDone ? SyncSwitcherManager.getIntValue("last_reset_backup_result", 1) : -1)
                .setLastDesc(isDone ? SyncSwitcherManager.getValue("last_reset_backup_desc", "") : null);

        LogUtil.d(TAG, " getBackupInfoOfReset() " + info.toString());
        // Values are added in the cols order: lasttime, status, lastresult, lastdesc.
        cursor.addRow(new Object[] { info.getLastTime(), info.getStatus(), info.getLastResult(), info.getLastDesc() });
        return cursor;
    }

    /**
     * Static, so code outside the provider can signal a change. It prefers ContextUtil's context,
     * falls back to the application object, and notifies the same backup_info_of_reset path that
     * clients query.
     */
    public static void notifyBackupInfoOfResetChange() {
        Context context = ContextUtil.getContext();
        if (context == null) {
            context = TheApp.getApp();
        }
        context.getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/" + URI_PATH_BACKUP_INFO_OF_RESET), null);
    }


    /**
     * The row holds the status (-1 when logged out, otherwise 1 when the photo auto-sync switch is
     * on and 0 when it is off) plus a fixed photo backup deep link.
     */
    private Cursor getPhotoAutoBackupToggleStatus() {
        MatrixCursor cursor = new MatrixCursor(new String[] {COLUMN_STATUS, "hop_uri"}, 1);
        boolean isDone = LsfWrapper.isUserLogin();
        if (!isDone) {
            try {
                Thread.sleep(500);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            isDone = LsfWrapper.isUserLogin();
        }

        boolean taskStatus = SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC", false);
        int status = 0;
        if (!isDone) {
            LogUtil.d(TAG, " isUserLogin : " + false);
            status = -1;
        } else {
            status = taskStatus ? 1 : 0;
        }
        cursor.addRow(new Object[] {status, "lecloudsrv://ptn/photo_backup.do"});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Mirrors the switch in query: every match code gets an item type, and anything else
        // throws.
        switch (sURIMatcher.match(uri)) {
            case MATCH_IS_CONTACT_SYNC_INFO:
                return ITEM_TYPE_IS_CONTACT_SYNC_INFO;
            case MATCH_IS_CONTACT_SYNC_TOGGLE:
                return ITEM_TYPE_IS_CONTACT_SYNC_TOGGLE;
            case MATCH_IS_USER_LOGIN:
                return ITEM_TYPE_IS_USER_LOGIN;
            case MATCH_CODE_APP_AUTO_BACKUP_TOGGLE:
                return ITEM_TYPE_APP_AUTO_BACKUP_TOGGLE;
            case MATCH_APP_INTERNAL_BACKUP_TOGGLE:
                return ITEM_TYPE_APP_INTERNAL_BACKUP_TOGGLE;
            case MATCH_TASK_STATUS:
                return ITEM_TYPE_TASK_STATUS;
            case MATCH_BACKUP_INFO_OF_RESET:
                return ITEM_TYPE_BACKUP_INFO_OF_RESET;
            case MATCH_PHOTO_BACKUP_TOGGLE:
                return ITEM_TYPE_PHOTO_AUTO_BACK_TOGGLE;
            case MATCH_CLOUD_SPACE:
                return ITEM_TYPE_CLOUD_SPACE;
            case MATCH_PHOTO_CLOUD_BRIEF:
                return ITEM_TYPE_PHOTO_CLOUD_BRIEF;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // 状态开关问题
        String key = "";
        // Only app toggle, sync info, sync toggle and task status accept inserts, each through the
        // same upsert used by update; other matched paths such as cloud_space fall through to
        // Unknown URI.
        switch (sURIMatcher.match(uri)) {
            case MATCH_CODE_APP_AUTO_BACKUP_TOGGLE:// updateAppBackupToggle
                key = uri.toString();
                // The +1 drops the slash from package names, while the task case below keeps it.
                return updateAppAutoBackupToggle(values, key.substring(key.lastIndexOf("/") + 1));
            case MATCH_IS_CONTACT_SYNC_INFO:
                return insertOrUpdateSyncInfo(values);
            case MATCH_IS_CONTACT_SYNC_TOGGLE:
                return insertOrUpdateSyncToggle(values);
            case MATCH_TASK_STATUS:// insertOrUpdateTaskStatus/deleteTaskStatus
                key = uri.toString();
                return insertOrUpdateTaskStatus(values, key.substring(key.lastIndexOf("/")));
            case MATCH_IS_USER_LOGIN:
                throw new IllegalArgumentException("Nonsupport URI " + uri);
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only task status rows can be deleted; the count encoded in the helper's URI is returned.
        switch (sURIMatcher.match(uri)) {
            case MATCH_TASK_STATUS:
                Uri resultUri = deleteTaskStatus(selection, selectionArgs);
                return (int) ContentUris.parseId(resultUri);
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // 状态开关问题
        String key = "";
        long toggleId = 0;
        // Most branches reuse the insert helpers and return the number at the end of their URI,
        // whose meaning differs by path: a changed-row count or row id for the database upserts,
        // and 1 or 0 for the sync toggle. App internal toggle and photo brief return their own
        // values directly.
        switch (sURIMatcher.match(uri)) {
            case MATCH_IS_CONTACT_SYNC_INFO:
                toggleId = ContentUris.parseId(insertOrUpdateSyncInfo(values));
                break;
            case MATCH_IS_CONTACT_SYNC_TOGGLE:
                toggleId = ContentUris.parseId(insertOrUpdateSyncToggle(values));
                break;
            case MATCH_CODE_APP_AUTO_BACKUP_TOGGLE:
                key = uri.toString();
                toggleId = ContentUris.parseId(updateAppAutoBackupToggle(values, key.substring(key.lastIndexOf("/") + 1)));
                break;
            case MATCH_APP_INTERNAL_BACKUP_TOGGLE:
                return updateAppInternalBackupToggle(uri, values);
            case MATCH_TASK_STATUS:
                key = uri.toString();
                toggleId = ContentUris.parseId(insertOrUpdateTaskStatus(values, key.substring(key.lastIndexOf("/"))));
                break;
            case MATCH_IS_USER_LOGIN:
                throw new IllegalArgumentException("Nonsupport URI " + uri);
            case MATCH_PHOTO_CLOUD_BRIEF:
                // Returns 1 at once; the row shows up later, after the fetch callback notifies the
                // URI.
                return updatePhotoCloudBrief(uri);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return (int) toggleId;
    }

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, URI_PATH_IS_USER_LOGIN, MATCH_IS_USER_LOGIN);

        matcher.addURI(AUTHORITY, URI_PATH_IS_CONTACT_SYNC_INFO, MATCH_IS_CONTACT_SYNC_INFO);
        matcher.addURI(AUTHORITY, URI_PATH_IS_CONTACT_SYNC_TOGGLE, MATCH_IS_CONTACT_SYNC_TOGGLE);

        matcher.addURI(AUTHORITY, URI_PATH_APP_BACKUP_TOGGLE + "/*", MATCH_CODE_APP_AUTO_BACKUP_TOGGLE);
        matcher.addURI(AUTHORITY, URI_APP_INTERNAL_BACKUP_TOGGLE + "/*", MATCH_APP_INTERNAL_BACKUP_TOGGLE);
        matcher.addURI(AUTHORITY, URI_PATH_TASK_STATUS + "/*", MATCH_TASK_STATUS);

        matcher.addURI(AUTHORITY, URI_PATH_BACKUP_INFO_OF_RESET, MATCH_BACKUP_INFO_OF_RESET);
        matcher.addURI(AUTHORITY, URI_PATH_PHOTO_BACKUP_TOGGLE, MATCH_PHOTO_BACKUP_TOGGLE);
        matcher.addURI(AUTHORITY, URI_PATH_PHOTO_CLOUD_BRIEF, MATCH_PHOTO_CLOUD_BRIEF);

        matcher.addURI(AUTHORITY, URI_PATH_SPACE, MATCH_CLOUD_SPACE);
        return matcher;
    }
    /**
     * Clears the stored row first, so a query before the callback returns an empty cursor. When
     * logged in it asks for cloud covers and the callback stores the count plus up to three local
     * thumbnail paths; a nonzero result stores count 0, and logged out stores -1, each followed by
     * a change notice on the caller's URI.
     */
    private int updatePhotoCloudBrief(Uri uri){
        cloudPhotoRow = null;
        final boolean isDone = LsfWrapper.isUserLogin();
        final Uri targetUri = uri;
        if(isDone){
            imageQueryTask.getCloudPhotoCovers(new ImageQueryTask.QueryCallBack() {
                @Override
                public void onCallBack(Map<String, Object> result) {
                    // The result map carries result, count and data keys, and result 0 is treated
                    // as success.
                    if((Integer)result.get("result") == 0){
                        int totalCount = (Integer)result.get("count");
                        List<ImageInfo>list = (List<ImageInfo>)result.get("data");
                        List<String> filePathList = new ArrayList<String>();
                        // Every listed image is resolved, downloading if needed, though only the
                        // first three paths are kept. Entries that fail give null and are skipped,
                        // so for images A, B, C, D with B failing, A, C and D are kept.
                        for (int i=0; i<list.size(); i++) {
                            String filePath = getImageFilePath(list.get(i).thumbnail,list.get(i));
                            if(!StringUtils.isEmptyOrNull(filePath)){
                                filePathList.add(filePath);
                            }
                            LogUtil.e(TAG, "filePath： "+ filePath);
                        }
                        // Missing slots stay null, so a list with one usable path gives thumb1 and
                        // thumb2 as null.
                        String thumb0 = filePathList.size() > 0 ? filePathList.get(0) : null;
                        String thumb1 = filePathList.size() > 1 ? filePathList.get(1) : null;
                        String thumb2 = filePathList.size() > 2 ? filePathList.get(2) : null;

                        cloudPhotoRow = new Object[]{totalCount,thumb0,thumb1,thumb2,"lecloudsrv://ptn/photo.do"};
                        Context context = getContext();
                        if (context != null) {
                            context.getContentResolver().notifyChange(targetUri, null);
                        }
                    }else{
                        cloudPhotoRow = new Object[]{0,null,null,null,"lecloudsrv://ptn/photo.do"};
                        Context context = getContext();
                        if (context != null) {
                            context.getContentResolver().notifyChange(targetUri, null);
                        }
                    }
                }
            });
        }else{
            cloudPhotoRow = new Object[]{-1,null,null,null,"lecloudsrv://ptn/photo.do"};
            Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(targetUri, null);
            }
        }
        return 1;
    }
    private Cursor getPhotoCloudBrief() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"count","thumb0","thumb1","thumb2","hop_uri"}, 1);
        // The volatile field is read once into a local, so the row checked for null is the same
        // row that gets added.
        Object[] row = cloudPhotoRow;
        if (row != null) {
            cursor.addRow(row);
        }
        return cursor;
    }
    private String getImageFilePath(String thumbUrl,ImageInfo imageInfo) {
        // Reuses a file already under rootPath. Otherwise it downloads thumbUrl only when space
        // allows and HTTP returns 200, writing the bytes to the same target name; any other
        // outcome, including an exception, gives null.
        if(checkLesyncDownloadFileExist(imageInfo)){
            File targetFile = getTargetFile(imageInfo,PhotoUtils.filterFileName(imageInfo.title));
            return targetFile.getAbsolutePath();
        }else {
            long leftSize = ExternalStorage.getSystemAvailableSize(new File(rootPath));
            if (hasAvailableSpace(imageInfo, leftSize)) {//去下载
                HttpGet httpGet = ImageRemoteLoader.prepareGetFromUrl(thumbUrl);
                if (httpGet != null) {
                    try {
                        HttpResult httpResult = HTTPRequest.cancelableGETImage(httpGet);
                        if (httpResult.code == HttpStatus.SC_OK) {
                            File file = createFileWithByte(httpResult.bytes,imageInfo);
                            LogUtil.e(TAG,"filepath : "+file.getAbsolutePath());
                            return file.getAbsolutePath();
                        }
                    } catch (Exception e) {
                        LogHelper.d(TAG, "loadImageFromUrl", e);
                    }
                }
            }
        }
        return null;
    }
    private File createFileWithByte(byte[] bytes,ImageInfo imageInfo) {
        File file = new File(rootPath);
        boolean exist = file.exists();
        FileOutputStream out = null;
        BufferedOutputStream writeBuffer = null;
        // Makes sure the folder exists, replaces any earlier file with the target name and writes
        // all bytes. On a write error the partial file is deleted and null is returned; null also
        // comes back when the folder cannot be created.
        if (exist || file.mkdirs()) {
            File targetFile = getTargetFile(imageInfo,PhotoUtils.filterFileName(imageInfo.title));
            try {
                if(targetFile.exists()){
                    targetFile.delete();
                }
                targetFile.createNewFile();
                out = new FileOutputStream(targetFile);
                writeBuffer = new BufferedOutputStream(out);
                writeBuffer.write(bytes);
                writeBuffer.flush();

            } catch (Exception e) {
                e.printStackTrace();
                targetFile.delete();
                return null;
            } finally {
                if (null != out) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (null != writeBuffer) {
                    try {
                        writeBuffer.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return targetFile;
        }else{
            LogUtil.e(TAG, "创建图片下载文件失败");
            return null;
        }
    }
    private File getTargetFile(ImageInfo imageInfo,String name){
        // The target name is the filtered title with the image id inserted before the extension,
        // so two images with the same title map to different files.
        String tempFileName = appendSuffix(name, String.valueOf(imageInfo._id));
        File targetFile = new File(new File(rootPath), tempFileName);
        return targetFile;
    }
    private String appendSuffix(String fileName, String suffix) {
        // Splits at the last dot: IMG.jpg with suffix 42 becomes IMG-42.jpg, a.b.png becomes
        // a.b-42.png, and IMG with no dot becomes IMG-42.
        int index = fileName.lastIndexOf('.');
        if (index >= 0) {
            fileName = fileName.substring(0, index) + '-' + suffix + fileName.substring(index);
        } else {
            fileName = fileName + '-' + suffix;
        }
        return fileName;
    }
    private boolean checkLesyncDownloadFileExist(ImageInfo imageInfo) {
        // Creates the folder as a side effect and returns false when that fails. Otherwise it
        // returns true when the target file exists, or when a second candidate file under rootPath
        // exists and is renamed onto the target.
        File folderFile = new File(rootPath + File.separator);
        File targetFile = getTargetFile(imageInfo,PhotoUtils.filterFileName(imageInfo.title));
        boolean exist = folderFile.exists();
        if (!exist) {
            if (folderFile.mkdirs()) {
                exist = true;
            } else {
                return false;
            }
        }
        if (targetFile.exists()) {
            return true;
        } else {
            File legacyFile = new File(rootPath,appendSuffix(PhotoUtils.filterFileName(imageInfo.title), String.valueOf(imageInfo._id)));
            return legacyFile.exists() && legacyFile.renameTo(targetFile);
        }
    }
    private boolean hasAvailableSpace(ImageInfo pic, long sysLeftSize) {
        // Strict comparison of sysLeftSize times 1024 against the image size: leftSize 2 against
        // size 2048 gives false, and against 2047 gives true.
        return (sysLeftSize * 1024) > pic.size;
    }
    private void scanFile(Context context, String path) {
        // Hands one path to a MediaScanner that is created fresh for each call.
        MediaScanner mediaScanner = new MediaScanner(context);
        mediaScanner.scan(new File(path));
    }

}
